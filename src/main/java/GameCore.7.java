import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
    private Image image;
    private int offset;
    private int drawFlags;

    private static boolean[] flags = new boolean[3];

    private static int frameCounter = 0;
    private static boolean firstRun = true;
    public static int screenHeight;
    public static int screenWidth;

    private static int centerY;

    private static String demoUpgradePrompt;
    private static String demoTimeExpPrompt;

    private static boolean enabled = true;
    private static boolean visible = true;

    private static int phase;
    private static boolean dialogVisible;
    private static GameCore[] subScreens;
    private static String currentText;
    private static char[][] titleLines;
    private static char[][] cacheTable;
    private static char[][] glyphRowsD;
    private static int contentTop;
    private static int scrollOffset;
    private static int animStep;
    private static int contentWidth;
    private static int contentHeight;
    private static int scrollOffset2;

    private static Font2 font;

    private static int lastIndexH;
    private static int lastIndexI;
    private static int lastIndexJ;
    private static int lastIndexK;
    private static int lastIndexL;
    private static int lastIndexM;

    private static boolean scrollable;
    public static int[] tfValues;
    public static int[] hfValues;
    public static int[][] grid;
    public static int[][] costValues;
    private static int[][] counters;
    private static int comboCount;

    private static int lastLevel;

    public static boolean canAfford;
    private static Command backCommand;
    private static Board fontHolder;
    public static CursorController hero;
    public static Player2 dialogPanel;
    private static GameCore accessorySprite;
    public static GameCore instance;
    private static GameCore moodSprite;
    private static GameCore happyIcon;
    private static GameCore helpSprite;
    private static GameCore coinSprite;
    private static GameCore moneyIcon;
    private static GameCore gameOverSprite;
    private static GameCore costIcon;
    private static GameCore coinSprite2;
    public static GameCore cursorSprite;
    private static GameCore arrowSprite;
    private static GameCore bubbleSprite;
    private static GameCore bannerSprite;
    private static GameCore floorSprite;
    public static GameCore logoSprite;
    private static GameCore badgeSprite;
    private static GameCore rightArrow;
    public static GameCore[] sprites;
    public static int cameraX;
    public static int cameraY;
    private static int baseX2;
    private static int cash;
    private static int bank;
    private static int bounceOffset;
    public static int costA;
    private static boolean animationsEnabled;
    public static Font2 scene;
    public static Font2 labelRenderer;
    public static int gameMode;
    private static int levelNum;
    private static int goalLimit;
    private static int altTarget;
    private static int maxLives;
    private static int lives;
    private static int bgColor;
    private static int ammo;
    private static int shotCount;
    private static boolean exitRequested;
    private static GameCore labelIcon;
    private static String[] slotNames;
    private static int comboTimeout;
    private static int statusY;
    private static int gamesPlayed;
    private static int highScore;

    private static int panelOffset;
    private static boolean initializing;

    public static int state;
    private static Font2 defaultRenderer;

    /**
     * Runs every init step for the current state in one call: state 101 runs steps 0 to 14, state
     * 102 runs steps 0 to 4, and any other state runs only step 0, which does nothing. The step
     * counter is kept in lives, so lives is always overwritten here.
     */
    public static void initGame() {
        lives = 0;
        int lastStep = 0;
        // The last step is inclusive because the loop below tests with <=. For state 101, steps 2
        // to 5 and 14 hit the default case and do nothing.
        if (state == 101) {
            lastStep = 14;
        } else if (state == 102) {
            lastStep = 4;
        }

        //inits variables, one step per pass
        while (lives <= lastStep) {
            // A fresh table is built each time step 0 runs, so keys from an earlier load never
            // carry over.
            Hashtable config;

            if (state == 101) {
                switch (lives) {
                    case 0: //loads gameconfig
                        //init arrays if null
                        if (tfValues == null) {
                            // The arrays are allocated once. After that they are zeroed in place,
                            // so any code holding a reference to them keeps a live array.
                            tfValues = new int[10];
                            hfValues = new int[10];
                            grid = new int[6][4];
                            costValues = new int[6][4];
                            counters = new int[6][4];
                        } else {
                            //reinit arrays
                            for (int i = 0; i < tfValues.length; ++i) {
                                // Only the first four columns of each row are cleared. This
                                // matches the fixed width of 4 used when the arrays are allocated.
                                tfValues[i] = hfValues[i] = 0;
                            }
                            for (int row = 0; row < grid.length; ++row) {
                                for (int col = 0; col < 4; ++col) {
                                    grid[row][col] =  (costValues[row][col] = counters[row][col] = 0);
                                }
                            }
                        }
                        //Now load the config file

                        config = new Hashtable();
                        // Every key read below must be present and numeric. A missing key gives
                        // null and a bad value fails Integer.parseInt, and either one aborts init
                        // at this step.
                        loadProperties(config, "/gameconfig.txt");
                        tfValues[0] = Integer.parseInt((String) config.get("york_tf"));
                        tfValues[1] = Integer.parseInt((String) config.get("shitzu_tf"));
                        tfValues[2] = Integer.parseInt((String) config.get("german_tf"));
                        tfValues[3] = Integer.parseInt((String) config.get("beagle_tf"));
                        tfValues[4] = Integer.parseInt((String) config.get("poodle_tf"));
                        tfValues[5] = Integer.parseInt((String) config.get("siam_tf"));
                        tfValues[6] = Integer.parseInt((String) config.get("shorthair_tf"));
                        tfValues[7] = Integer.parseInt((String) config.get("manx_tf"));
                        tfValues[8] = Integer.parseInt((String) config.get("persian_tf"));
                        tfValues[9] = Integer.parseInt((String) config.get("abyssinian_tf"));
                        hfValues[0] = Integer.parseInt((String) config.get("york_hf"));
                        hfValues[1] = Integer.parseInt((String) config.get("shitzu_hf"));
                        hfValues[2] = Integer.parseInt((String) config.get("german_hf"));
                        hfValues[3] = Integer.parseInt((String) config.get("beagle_hf"));
                        hfValues[4] = Integer.parseInt((String) config.get("poodle_hf"));
                        hfValues[5] = Integer.parseInt((String) config.get("siam_hf"));
                        hfValues[6] = Integer.parseInt((String) config.get("shorthair_hf"));
                        hfValues[7] = Integer.parseInt((String) config.get("manx_hf"));
                        hfValues[8] = Integer.parseInt((String) config.get("persian_hf"));
                        hfValues[9] = Integer.parseInt((String) config.get("abyssinian_hf"));
                        grid[0][0] = Integer.parseInt((String) config.get("bath_time_1"));
                        grid[0][1] = Integer.parseInt((String) config.get("bath_time_2"));
                        grid[0][2] = Integer.parseInt((String) config.get("bath_time_3"));
                        grid[0][3] = Integer.parseInt((String) config.get("bath_time_4"));
                        grid[1][0] = Integer.parseInt((String) config.get("groom_time_1"));
                        grid[1][1] = Integer.parseInt((String) config.get("groom_time_2"));
                        grid[1][2] = Integer.parseInt((String) config.get("groom_time_3"));
                        grid[1][3] = Integer.parseInt((String) config.get("groom_time_4"));
                        grid[2][0] = Integer.parseInt((String) config.get("acc_time_1"));
                        grid[2][1] = Integer.parseInt((String) config.get("acc_time_2"));
                        grid[2][2] = Integer.parseInt((String) config.get("acc_time_3"));
                        grid[2][3] = Integer.parseInt((String) config.get("acc_time_4"));
                        // Rows 3 to 5 have only one tier, so only column 0 is loaded for them.
                        // Their columns 1 to 3 stay 0 from the allocation or the reset above.
                        grid[3][0] = Integer.parseInt((String) config.get("play_time"));
                        grid[4][0] = Integer.parseInt((String) config.get("massage_time"));
                        grid[5][0] = Integer.parseInt((String) config.get("jukebox_time"));
                        costValues[0][0] = Integer.parseInt((String) config.get("bath_cost_1"));
                        costValues[0][1] = Integer.parseInt((String) config.get("bath_cost_2"));
                        costValues[0][2] = Integer.parseInt((String) config.get("bath_cost_3"));
                        costValues[0][3] = Integer.parseInt((String) config.get("bath_cost_4"));
                        costValues[1][0] = Integer.parseInt((String) config.get("groom_cost_1"));
                        costValues[1][1] = Integer.parseInt((String) config.get("groom_cost_2"));
                        costValues[1][2] = Integer.parseInt((String) config.get("groom_cost_3"));
                        costValues[1][3] = Integer.parseInt((String) config.get("groom_cost_4"));
                        costValues[2][0] = Integer.parseInt((String) config.get("acc_cost_1"));
                        costValues[2][1] = Integer.parseInt((String) config.get("acc_cost_2"));
                        costValues[2][2] = Integer.parseInt((String) config.get("acc_cost_3"));
                        costValues[2][3] = Integer.parseInt((String) config.get("acc_cost_4"));
                        costValues[3][0] = Integer.parseInt((String) config.get("play_cost"));
                        costValues[4][0] = Integer.parseInt((String) config.get("massage_cost"));
                        costValues[5][0] = Integer.parseInt((String) config.get("jukebox_cost"));
                        comboCount = Integer.parseInt((String) config.get("service_bonus"));
                        // This runs after the time and cost tables are filled, so initTables sees
                        // the loaded values.
                        initTables();
                        break;
                    case 1:
                        initMenus();
                        Unit.loadSprites();
                        slotNames = new String[10];
                        for (int slot = 0; slot < 10; ++slot) {
                            // The resource ids are consecutive, so slot n reads id base + 220 + n.
                            // Each string is dropped from the cache as soon as it is copied into
                            // slotNames.
                            slotNames[slot] = loadString(220 + slot + 570360024);
                            removeCached(220 + slot + 570360024);
                        }
                        break;
                    case 6:
                        bounceOffset = 0;
                        costA = 0;
                        cash = 0;
                        bank = 0;
                        baseX2 = 0;
                        cameraY = 0;
                        cameraX = 0;
                        // The board gets the height left between the floor sprite and the bottom
                        // bar. For example, a 320 px screen with a 40 px floor and a 30 px bar
                        // gives 250. The floor sprite and instance must already be loaded, which
                        // earlier steps take care of.
                        int boardHeight = screenHeight - floorSprite.getHeight2() - instance.getHeight2();
                        // The board is created and laid out only on the first pass. Later passes
                        // only restart the round, so the board keeps its first size even if the
                        // screen changes.
                        if (fontHolder == null) {
                            fontHolder = new Board();
                            Board.initLevel(screenWidth, boardHeight);
                        } else {
                            Board.restartRound();
                        }
                        break;
                    case 7:
                        processState(0);
                        break;
                    case 8:
                        processState(1);
                        break;
                    case 9:
                        processState(2);
                        break;
                    case 10:
                        processState(3);
                        break;
                    case 11:
                        if (hero == null) {
                            hero = new CursorController();
                        }
                        if (dialogPanel == null) {
                            dialogPanel = new Player2();
                        }
                        CursorController.clearItem();
                        Player2.clearItem();
                        // Bonus and level progress are reset only in mode 1 or on level 1.
                        // Otherwise they carry over between levels, while the held items are
                        // always cleared.
                        if (gameMode == 1 || levelNum == 1) {
                            CursorController.resetBonus();
                            Player2.resetLevel();
                        }
                        break;



                    case 12:
                        // The flag is raised only while these two sprites are being built. The
                        // constructors may read it.
                        initializing = true;
                        if (logoSprite == null) {
                            logoSprite = new GameCore(loadBytes(570819047), 15);
                        }

                        if (accessorySprite == null) {
                            accessorySprite = new GameCore(loadBytes(570819129));
                        }
                        initializing = false;
                        break;
                    case 13:
                        // The renderers are filled only if still unset, so a renderer set
                        // elsewhere before this step is kept.
                        if (scene == null) {
                            scene = defaultRenderer;
                            labelRenderer = defaultRenderer;
                        }
                        break;
                    default:
                        break;
                }
                // A collection is requested after each step of state 101 to free loading garbage
                // before the next step.
                System.gc();
            } else if (state == 102) {
                processState(lives);
            }
            ++lives;
        }

    }


    /**
     * Events are single bits. Each bit is recorded in bgColor for good, so a message shows at most
     * once per session. A message also waits until ammo is 0, meaning no other message is on
     * screen. The 3000 stored in shotCount is counted down by tickState.
     */
    public static void enterState(int event) {
        // each message shows only once and only when none is pending; event 65536 always passes
        if ((bgColor & event) == 0 && ammo == 0 || event == 65536) {
            bgColor |= event;
            ammo = event;
            shotCount = 3000;
            switch (ammo) {
                case 1: {
                    // This formatted result is discarded, and the raw template is what gets shown.
                    formatMessage(loadString(570360220),
                            new String[] {loadString(570360243)});
                    String message = loadString(570360220);
                    showMessage(message);
                    break;
                }
                case 2: {
                    String message = formatMessage(loadString(570360221), new String[] {loadString(570360243)});
                    showMessage(message);
                    break;
                }
                case 4:
                    showMessage(loadString(570360222));
                    break;
                case 8: {
                    String message = formatMessage(loadString(570360223), new String[] {loadString(570360243)});
                    showMessage(message);
                    break;
                }
                case 16:
                    showMessage(loadString(570360224));
                    break;
                case 32:
                    showMessage(loadString(570360225));
                    break;
                case 64:
                    showMessage(loadString(570360226));
                    break;
                case 128:
                    showMessage(loadString(570360227));
                    break;
                case 256:
                    showMessage(loadString(570360228));
                    break;
                case 512:
                    showMessage(loadString(570360229));
                    break;
                case 1024:
                    showMessage(loadString(570360230));
                    break;
                case 2048:
                    showMessage(loadString(570360231));
                    break;
                case 4096:
                    showMessage(loadString(570360232));
                    break;
                case 8192:
                    exitRequested = true;
                    showMessage(loadString(570360233));
                    break;
                case 16384:
                    showMessage(loadString(570360234));
                    break;
                case 32768:
                    showMessage(loadString(570360235));
                    break;
                case 65536:
                    // A value of -1 means there is no level to describe. In that case only the
                    // redraw flag is set.
                    if (lastLevel != -1) {
                        int textId = Unit.resourceFor(lastLevel);
                        int titleId = 570360211;

                        lastIndexH = 0;
                        // -1 marks the scroll fields as unused until the overflow check below sets
                        // them.
                        lastIndexI = lastIndexJ = lastIndexK = lastIndexL = -1;
                        scrollable = false;
                        lastIndexM = 0;
                        setTopStep(1);
                        phase = 7;
                        dialogVisible = true;
                        scrollOffset2 = 0;
                        currentText = null;

                        scrollOffset = 0;

                        contentWidth = screenWidth;
                        // The text is wrapped 18 px narrower than the screen. Row 2 of the wrap
                        // result holds the lines, so line count times line height gives the block
                        // height.
                        titleLines = font.wrapText(loadString(titleId), contentWidth - 18);
                        int titleHeight = titleLines[2].length * font.getLineHeight();
                        cacheTable = font.wrapText(loadString(textId), contentWidth - 18);
                        // The total height is the title, the body, one spare line and 3 px of
                        // padding.
                        lastIndexI =
                                titleHeight + (cacheTable[2].length * font.getLineHeight()) + font.getLineHeight() + 3;
                        contentHeight = screenHeight;
                        animStep = 0;
                        contentTop = 4;
                        // text taller than the screen: set up scrolling
                        if (contentHeight <= (lastIndexI + 10)) {
                            scrollable = true;
                            lastIndexH = 0;
                            int trackHeight = screenHeight - 19;
                            lastIndexK = trackHeight;
                            lastIndexJ = (trackHeight * trackHeight) / lastIndexI;
                            lastIndexL = 0;
                        }
                        // Both strings are released once they are wrapped, because only the
                        // wrapped copies are used from here on.
                        unloadAll(new int[] {titleId, textId});
                        setTopStep(0);
                    }
                    animationsEnabled = true;
                    break;
                case 131072: {
                    String message = formatMessage(loadString(570360236),
                            new String[] {slotNames[0], slotNames[1], slotNames[1], slotNames[4]});
                    showMessage(message);
                    break;
                }
                case 262144:
                    showMessage(loadString(570360237));
                    break;
                default:
                    break;
            }
        }
        // A redraw is always requested, even when the event was rejected.
        animationsEnabled = true;
    }

    /**
     * Returns false when no message is pending, so the caller can run normal play. While a message
     * is up, this consumes input and counts down its time by delta.
     */
    private static boolean tickState(int delta) {
        if (ammo != 0) {
            int result = handleInput();
            shotCount -= delta;
            if (result == 0) {
                animationsEnabled = true;
                int old = ammo;
                ammo = 0;
                // some messages are followed by another one
                if (old == 8192) {
                    enterState(131072);
                } else if (old == 131072) {
                    enterState(262144);
                } else if (old == 262144) {
                    comboTimeout = 3000;
                } else if (old == 1) {
                    enterState(2);
                }
            }
            // A result of -1 means input was not handled. Any other result resets the top step: to
            // 24 in mode 1 or states 109 to 116, and to 8 otherwise.
            if (result != -1) {
                if (gameMode != 0 || (state >= 109 && state <= 116)) {
                    setTopStep(24);
                } else {
                    setTopStep(8);
                }
            }
            if (gameMode == 0 && dialogVisible && phase == 5) {
                setTopStep(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs pushFlags as if in newState, then puts the real state back. Nothing else is changed for
     * good.
     */
    private static void runAsScreen(int newState) {
        int old = state;
        state = newState;
        pushFlags();
        state = old;
    }

    private static void drawIndicator(Graphics graphics) {
        Creature whichCell;
        // Slot 0 is skipped here and is drawn by drawBottomBar. Slots with a null unit or kind -1
        // are skipped.
        for (int i = 1; i <= 9; ++i) {
            if ((whichCell = Board.units[i]) != null && whichCell.kind != -1) {
                // This offset is half of sprite 1's size and is used for every slot. It shifts the
                // label to the cell's top-left.
                int centerX = sprites[1].getWidth2() / 2;
                int centerY = sprites[1].getHeight2() / 2;
                if (whichCell.kind == 0) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                } else if (whichCell.kind == 1) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                } else if (whichCell.kind == 2) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                } else if (whichCell.kind == 5) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                    if (Creature.ultimateReady) {
                        accessorySprite.drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                    }
                } else if (whichCell.kind == 4) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                } else if (whichCell.kind == 3) {
                    sprites[i].drawAnchored(graphics, Board.slotPos[i][0], Board.slotPos[i][1], 3);
                }
                if (exitRequested) {
                    labelIcon.drawAnchored(graphics, Board.slotPos[i][0] - centerX,
                            (Board.slotPos[i][1] - centerY), 3);
                    labelRenderer.drawText(graphics, slotNames[i],
                                    (Board.slotPos[i][0] - centerX + 1),
                                    (Board.slotPos[i][1] - centerY + 2), 3);
                }
            }
        }
        Board.paint(graphics);
    }

    /**
     * The value is computed once and cached, with 0 meaning not yet computed. It will not follow a
     * later change in screen size.
     */
    private static int getStatusY() {
        if (statusY == 0) {
            statusY = screenHeight - instance.getHeight2() - (instance.getHeight2() / 2);
        }
        return statusY;
    }

    private static void drawBottomBar(Graphics graphics) {
        // The floor is hidden in states 109 to 116.
        if (state < 109 || state > 116) {
            floorSprite.drawAnchored(graphics, screenWidth / 2,
                    screenHeight - instance.getHeight2(), 33);
        }
        if (exitRequested) {
            labelIcon.drawAnchored(graphics, labelIcon.getWidth2(),
                    Board.slotPos[0][1], 3);

            labelRenderer.drawText(graphics, slotNames[0],
                                    labelIcon.getWidth2() + 1,
                                    Board.slotPos[0][1] + 2, 3);
        }
    }

    private static void paintScreen2(Graphics graphics) {
        if ((state < 109 || state > 116) && gameMode == 1) {
            badgeSprite.drawAnchored(graphics, 0,
                    screenHeight - instance.getHeight2(), 36);
            for (int i = 0; i < (maxLives - bounceOffset); ++i) {
                    rightArrow.drawAnchored(graphics, 6 + (i * 10),
                            screenHeight - instance.getHeight2(), 36);
            }
        }

        // Only the life markers are drawn every call. The panel below is drawn only after a redraw
        // request, and the flag is cleared so later calls skip it.
        if (!animationsEnabled) {
            return;
        }

        animationsEnabled = false;
        drawBody(graphics);
        // -1 means the offset is not set yet. It is fixed on the first draw from canAfford and is
        // not recomputed if canAfford later flips.
        if (panelOffset == -1) {
            if (canAfford) {
                panelOffset = 0;
            } else {
                panelOffset = arrowSprite.getWidth2() - bubbleSprite.getWidth2();

            }
        }
        if (canAfford) {
            arrowSprite.drawAnchored(graphics, screenWidth,
                    screenHeight, 40);
            arrowSprite.drawAnchored(graphics, 0,
                    screenHeight, 36);

            // The clip limits this third arrow to the part right of the bubble's midpoint. The
            // clip is then set back to the full screen.
            graphics.setClip((bubbleSprite.getWidth2() -
                            (bubbleSprite.getWidth2() / 2)), 0, screenWidth,
                            screenHeight);

            arrowSprite.drawAnchored(graphics, bubbleSprite.getWidth2(),
                    screenHeight, 40);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            arrowSprite.drawAnchored(graphics, 0,
                    screenHeight, 36);
            arrowSprite.drawAnchored(graphics, screenWidth,
                    screenHeight, 40);

            graphics.setClip((screenWidth - bubbleSprite.getWidth2()), 0,
                            (screenWidth - bubbleSprite.getWidth2()) + bubbleSprite.getWidth2() / 2,
                            screenHeight);

            arrowSprite.drawAnchored(graphics, (screenWidth - bubbleSprite.getWidth2()),
                    screenHeight, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (state == 106 || state == 117 || state == 105) {
            drawSpriteAt(graphics, cursorSprite, true, false);
        } else if (state < 109) {
            if (!dialogVisible || phase != 5 && phase != 3 && phase != 7) {
                drawSpriteAt(graphics, bubbleSprite, false, false);
            }
        } else if (!dialogVisible || phase != 5) {
            drawSpriteAt(graphics, coinSprite2, false, false);
        }
        if (canAfford) {
            if (gameMode == 0) {
                instance.drawAnchored(graphics, bubbleSprite.getWidth2(),
                        screenHeight, 36);
            } else {
                moodSprite.drawAnchored(graphics, bubbleSprite.getWidth2(),
                        screenHeight, 36);

                drawSpriteAt(graphics, bannerSprite, true, true);
            }
        } else if (gameMode == 0) {
            instance.drawAnchored(graphics, arrowSprite.getWidth2(), screenHeight, 36);
        } else {
            moodSprite.drawAnchored(graphics, arrowSprite.getWidth2(), screenHeight, 36);
            drawSpriteAt(graphics, bannerSprite, true, true);
        }

        // The 48, 82 and 116 x positions are the slots for the counters, all shifted by
        // panelOffset.
        if (gameMode == 0) {
            moneyIcon.drawAnchored(graphics, (48 + panelOffset),
                    screenHeight - instance.getHeight2() + 4, 17);
            scene.drawText(graphics,
                            String.valueOf(highScore) + "-" + String.valueOf(gamesPlayed),
                            (48 + panelOffset),
                            (screenHeight - 5), 3);
        }
        if (gameMode == 1) {
            costIcon.drawAnchored(graphics, (82 + panelOffset),
                    screenHeight - instance.getHeight2() + 4, 17);

            scene.drawText(graphics,
                            new StringBuffer().append("").append(bank).toString(),
                            (82 + panelOffset),
                        (screenHeight - 5), 3);

            gameOverSprite.drawAnchored(graphics, (116 + panelOffset),
                    screenHeight - instance.getHeight2() + 4, 17);
            scene.drawText(graphics,
                            new StringBuffer().append("").append(cash).toString(),
                            (116 + panelOffset),
                        (screenHeight - 5), 3);
        } else if (state < 109) {
            gameOverSprite.drawAnchored(graphics, (82 + panelOffset),
                    screenHeight - instance.getHeight2() + 4, 17);
            scene.drawText(graphics,
                            new StringBuffer().append("").append(baseX2).toString(),
                            (82 + panelOffset), (screenHeight - 5), 3);
            int target = goalLimit;
            // Once the goal is reached, the display switches to the second target and a different
            // icon.
            if (baseX2 >= goalLimit) {
                target = altTarget;
                helpSprite.drawAnchored(graphics, (116 + panelOffset),
                        screenHeight - instance.getHeight2() + 4, 17);

            } else {
                happyIcon.drawAnchored(graphics, (116 + panelOffset),
                        screenHeight - instance.getHeight2() + 4, 17);
            }
            scene.drawText(graphics,
                            new StringBuffer().append("").append(target).toString(),
                            (116 + panelOffset),
                        (screenHeight - 5), 3);
        } else {
            gameOverSprite.drawAnchored(graphics, (82 + panelOffset),
                    screenHeight - instance.getHeight2() + 4, 17);
            scene.drawText(graphics,
                            new StringBuffer().append("").append(cash).toString(),
                            (82 + panelOffset),
                        (screenHeight - 5), 3);
        }
        if (state == 109) {
            if (!dialogVisible || phase != 5) {
                drawSpriteAt(graphics, coinSprite2, false, false);
                drawSpriteAt(graphics, coinSprite, true, true);
            }
        } else if (state >= 114) {
            if (state == 117 && phase == 8) {
                drawSpriteAt(graphics, cursorSprite, true, false);
            } else {
                drawSpriteAt(graphics, coinSprite2, false, false);
                drawSpriteAt(graphics, coinSprite, true, true);
            }
        } else if (state >= 110
                ) {
            drawSpriteAt(graphics, coinSprite2, false, false);
            drawSpriteAt(graphics, cursorSprite, true, false);
        }

        if (dialogVisible && phase == 3) {
            drawSpriteAt(graphics, cursorSprite, true, false);
        }
        if (gameMode == 1 && state == 105 && phase == 4) {
            drawSpriteAt(graphics, cursorSprite, true, false);
        }
    }

    /**
     * Anchor 36 is bottom-left and anchor 40 is bottom-right. When withBanner is set, the sprite
     * is centred (anchor 3) on the banner drawn under it.
     */
    private static void drawSpriteAt(Graphics graphics, GameCore sprite, boolean mirrored, boolean withBanner) {
        int centerX = screenWidth;
        // mirrored sprites go to the left edge, unless canAfford swaps the sides
        if ((!canAfford && mirrored) || (canAfford && !mirrored)) {
            if (withBanner) {   //banner at the bottom-left, sprite centred on it
                arrowSprite.drawAnchored(graphics, 0,
                        screenHeight, 36);
                sprite.drawAnchored(graphics, (0 + (arrowSprite.getWidth2()
                        / 2)),
                        (screenHeight - (arrowSprite.getHeight2() / 2)),
                        3);
            } else {    //sprite anchored bottom-left
                sprite.drawAnchored(graphics, 0, screenHeight, 36);
            }
        } else {
            if (withBanner) {   //draw right aligned banner and sprite
                arrowSprite.drawAnchored(graphics, centerX, screenHeight,
                        40);
                sprite.drawAnchored(graphics, (centerX - (arrowSprite.getWidth2()
                        / 2)),
                        (screenHeight - (arrowSprite.getHeight2() / 2)),
                        3);
            } else {
                sprite.drawAnchored(graphics, centerX, screenHeight, 40);
            }
        }
    }
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
    private Image image;
    private static boolean[] flags = new boolean[3];
    private static GameCanvas canvas;
    private static int frameCounter = 0;
    private static boolean firstRun = true;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int centerY;
    private static int arrowX;
    private static Graphics graphics = null;
    private static String lastError = null;
    private static long startTime;
    public static int frameIndex = 0;
    private static String demoUrl;
    private static String demoUpgradePrompt;
    private static String demoPlayExpText;
    private static String demoTimeExpPrompt;
    private static int demoPlayLimit;
    private static int demoCounter;
    private static int demoTimeLimit;
    private static int demoGameLimit;
    private static String choiceKey;
    private static String choiceText;
    private static boolean enabled = true;
    private static String midletVersion;
    private static boolean visible = true;
    private static boolean soundOn;
    private static boolean gameOver;
    private static int phase;
    private static boolean dialogVisible;
    private static GameCore[] subScreens;
    private static String currentText;
    private static int[] classIds;
    private static char[][] titleLines;
    private static char[][] glyphRowsC;
    private static char[][] glyphRowsD;
    private static GameCore headerPart;
    private static GameCore footerPart;
    private static int contentTop;
    private static int scrollOffset;
    private static int animStep;
    private static int contentWidth;
    private static int contentHeight;
    private static int scrollOffset2;
    private static int gapSize;
    private static Font2 font;
    public static int[][] costValues;
    private static int[] difficultyScores;
    public static int maxPoints;
    private static int[] rowHeights;
    private static int bestScore;
    public static boolean canAfford;
    private static Command backCommand;
    private static boolean redrawNeeded;
    private static int barHeight;
    public static int activeMusicId;
    private static int pendingCost;
    private static String statusText;
    private static int nextState;
    private static int[] highScores;
    private static boolean backRequested;
    private static boolean busyFlag;
    private static boolean[] checkedOptions;
    private static String highScoreName;
    private static GameCore dogSprite;
    private static int baseX2;
    private static int cash;
    private static int bank;
    private static int bounceOffset;
    public static int costA;
    private static boolean animationsEnabled;
    public static int gameMode;
    private static int worldNum;
    private static int levelNum;
    private static int cursorRow;
    private static int cursorColumn;
    private static int lives;
    private static boolean[] itemChecked;
    private static boolean endOfDemo;
    public static int activeIndex;
    public static int frameDelay;
    private static boolean initializing;
    private static int[] menuOptions;
    private static int[] menuIds;
    private static int[] musicVolumes;
    private static String[] menuLabels2;
    private static String[] soundPaths;
    private static Object[] layoutCache;
    private static String[] dialogTexts;
    private static boolean reopenFlag;
    private static boolean dialogAnswered;
    public static int state;
    private static Font2 defaultRenderer;
    private static int coinsCollected;
    private static int dialogFallbackState;
    private static int dialogNextState;
    private static String msgText;
    private static String deferredUrl;
    private static int[] stateStack;
    private static int stackDepth;
    private static int animX;
    private static int animY;
    private static int baseX;
    private static int amplitude;
    private static int animSpeed;
    private static int gemCount;
    private static int alignedX;
    private static GameCore headerScreen;
    private static GameCore activeChild;
    private static GameCore bannerMenu;
    private static GameCore[] childScreens;
    private static int effectTimer;
    private static int columnSelection;
    private static int childIndex;
    private static boolean confirmed;
    private static boolean challengeMode;
    private static Font2 rngMain;
    private static Font2 gameplayScene;
    private static GameCore contentView;
    private static GameCore currentChild;
    private static int hudX;
    private static int progress;
    private static boolean actionPending;
    private static boolean doubleStep;
    private static boolean dirty;
    private static int currentSaveSlot;
    private static int anchorMode;
    private static Font2 activeMenu;

    // Leaves the current state and sets up the screen of the given one.
    private static void processState2(int pState) {
        // Every state change forces a full repaint, whatever state is entered.
        redrawNeeded = true;
        // Memory held by the high-score screen is dropped once a back request is pending, and the
        // collector is asked to run so the next screen can allocate on a small heap.
        if (backRequested) {
            highScores = null;
            highScoreName = null;
            backRequested = false;
            System.gc();
        }

        int dx = 0;
        // This first switch is exit work for the state being left, run before the target state is
        // chosen.
        switch(state) {
            case 33:
                // Leaving state 33 writes the settings out, so changes made there outlast the
                // screen.
                saveSettings();
                break;
            case 40:
                // Leaving the dialog state 40 clears its text and resets its answer targets, so
                // the next dialog never shows stale text or jumps to an old state.
                dialogTexts[0] = null;
                coinsCollected = 0;
                dialogFallbackState = 1;
                break;
            default:
                break;
        }

        // newState starts as the request but may be redirected below; state is only assigned once,
        // at the end.
        int newState = pState;
        int topStep = 0;
        switch(pState) {
            case 1:
                // Returning from states 21 or 22 also tears down their dialog before the stack is
                // popped.
                if (state == 22 || state == 21) {
                    clearDialog();
                }

                if (stackDepth > 0) {
                    // stack entries hold the state in the low 16 bits and the selection above them
                    int state2 = stateStack[--stackDepth];
                    // For example an entry of 0x00030012 pops back to state 18 (0x12) with
                    // selection 3 restored through dx.
                    newState = state2 & '\uffff';
                    dx = state2 >>> 16;
                }
                break;
            case 6:
                // State 6 becomes a generic dialog in state 40, with 7 as the answer target and 8
                // as the fallback.
                coinsCollected = 7;
                dialogFallbackState = 8;
                dialogTexts[0] = loadString(570360305);
                newState = 40;
                challengeMode = true;
                break;
            case 14:
                // Each pass through state 14 shows the next child screen; after the last one the
                // list is dropped and the flow moves on to state 17.
                if (childIndex < childScreens.length) {
                    activeChild = childScreens[childIndex];
                    ++childIndex;
                } else {
                    childScreens = null;
                    childIndex = 0;
                    activeChild = null;
                    newState = 17;
                    actionPending = false;
                }
                break;
            case 34:
                // Resetting a game clears steps 0 to 3, the meta data and the level cursor back to
                // the first column and row.
                for(int i = 0; i < 4; ++i) {
                    setStep(i);
                }

                resetMeta();
                cursorColumn = 1;
                cursorRow = 1;
                columnSelection = 1;
                effectTimer = 1;
                // Dropping itemChecked makes state 100 or the save reader build a fresh 25-entry
                // table.
                itemChecked = null;
                newState = 1;
                break;
            case 37:
                // State 37 is only redirected when flags[2] is set; otherwise it stays 37 and
                // shows its own message below.
                if (flags[2]) {
                    // A play limit of zero means unlimited; with a limit set and no plays left,
                    // the expiry message in state 43 is shown instead of the demo info in state
                    // 41.
                    if (demoPlayLimit != 0 && demoCounter <= 0) {
                        msgText = demoPlayExpText;
                        newState = 43;
                    } else {
                        newState = 41;
                    }
                }
                break;
            case 42:
                deferredUrl = demoUrl;
                dialogTexts[0] = demoUpgradePrompt;
                coinsCollected = 46;
                dialogFallbackState = dialogNextState;
                newState = 40;
                // A depth of 1 lets the dialog count as having a way back, which decides the
                // topStep bit 2 further down.
                stackDepth = 1;
                break;
            case 44:
                // Only the choice key "2" leads to the link dialog; any other value goes straight
                // to state 45.
                if ("2".equals(choiceKey)) {
                    deferredUrl = choiceText;
                    dialogTexts[0] = loadString(570360242);
                    coinsCollected = 46;
                    newState = 40;
                } else {
                    newState = 45;
                }
                break;
            default:
                break;
        }

        // States of 100 and above are in-game screens: they clear the back stack and never take
        // the menu layout path below.
        if (newState >= 100) {
            stackDepth = 0;
            busyFlag = false;
            animationsEnabled = true;
            switch(newState) {
                case 100:
                    highScores = new int[10];
                    // Slots 6 and 7 of highScores keep the screen size; they are halved later to
                    // center the high-score message.
                    highScores[6] = screenWidth;
                    highScores[7] = screenHeight;
                    checkedOptions = new boolean[2];
                    if (itemChecked == null) {
                        // 25 entries hold the 5 by 5 grid of world and level flags read in state
                        // 19.
                        itemChecked = new boolean[25];
                    }
                    break;
                case 101:
                    lives = 0;
                    clearIndex(4);
                    setTopStep(0);
                    setBounds(arrowX, centerY, 2 * screenWidth / 3, 10, 16);
                    showText(loadString(570360173));
                    progress = 0;
                    actionPending = true;
                    break;
                case 102:
                    lives = 0;
                    // State 102 differs from 101 only by resetting the game state first.
                    resetState();
                    clearIndex(4);
                    setTopStep(0);
                    setBounds(arrowX, centerY, 2 * screenWidth / 3, 10, 16);
                    showText(loadString(570360173));
                    progress = 0;
                    actionPending = true;
                    break;
                case 103:
                    bestScore = 0;
                    highScoreName = loadString(570360320);
                    // Game mode 0 follows with state 107, any other mode with state 104.
                    if (gameMode == 0) {
                        nextState = 107;
                    } else {
                        nextState = 104;
                    }

                    setTopStep(1);
                    break;
                case 104:
                    actionPending = false;
                    if (endOfDemo) {
                        // A pending end-of-demo restarts the level at index 0 once, then the flag
                        // is cleared so it does not repeat.
                        restartLevel(0);
                        endOfDemo = false;
                    }

                    if (gameMode == 0) {
                        setTopStep(8);
                    } else {
                        setTopStep(24);
                    }

                    barHeight = -20;
                    animationsEnabled = true;
                    enterState(1);
                    // World 1 level 2 enters the extra state bit 8192 on top of state 1.
                    if (worldNum == 1 && levelNum == 2) {
                        enterState(8192);
                    }

                    // In dialog phases 5 and 7 the top step goes back to 0, overriding the value
                    // set above.
                    if (dialogVisible && phase == 5 || dialogVisible && phase == 7) {
                        setTopStep(0);
                    }
                    break;
                case 105:
                    actionPending = false;
                    setTopStep(1);
                    barHeight = -20;
                    animationsEnabled = true;
                    insertEntry(worldNum, levelNum, baseX2, bank, costA, bounceOffset);
                    if (gameMode == 1) {
                        // Only mode 1 checks the score against the table; a qualifying score leads
                        // to state 38, anything else back to the menu in state 18.
                        if (isAboveThreshold(pendingCost, gameMode)) {
                            if (activeMusicId == 0) {
                                statusText = loadString(570360350);
                            } else {
                                statusText = loadString(570360310);
                            }

                            nextState = 38;
                        } else {
                            nextState = 18;
                            confirmed = false;
                        }
                    } else {
                        nextState = 18;
                        confirmed = false;
                    }
                    break;
                case 106: {
                    actionPending = false;
                    restartLevel(-1);
                    // The leading space keeps the text a string even when pendingCost is 0.
                    statusText = " " + pendingCost;
                    // The level values are copied before the checks, and the entry is added with
                    // these copies after the score has been saved.
                    int w = worldNum;
                    int l = levelNum;
                    int c = baseX2;
                    int co = bank;
                    if (gameMode == 1) {
                        if (isAboveThreshold(pendingCost, gameMode)) {
                            insertScore(pendingCost, statusText, gameMode);
                            saveSettings();
                            nextState = 38;
                        } else {
                            nextState = 18;
                            confirmed = false;
                        }
                    } else {
                        // Outside mode 1 a lost level leads to state 102, which resets the game
                        // and restarts.
                        nextState = 102;
                    }

                    insertEntry(w, l, c, co, costA, bounceOffset);
                    break;
                }
                case 107: {
                    actionPending = false;
                    setTopStep(3);
                    barHeight = -20;
                    animationsEnabled = true;
                    // Five levels per world, both 1-based: world 2 level 3 gives index 7.
                    int textIndex = (worldNum - 1) * 5 + levelNum - 1;
                    // Text ids step by 2 per level, so world 2 level 3 shows id 570360078.
                    int textId = 570360064 + textIndex * 2;
                    showYesNoDialog(textId);
                    break;
                }
                case 108: {
                    actionPending = false;
                    setTopStep(3);
                    barHeight = -20;
                    animationsEnabled = true;
                    int textIndex2 = (worldNum - 1) * 5 + levelNum - 1;
                    // This uses the same per-level indexing as state 107 on its own base, so world
                    // 1 level 1 shows id 570360114.
                    int textId2 = 570360114 + textIndex2 * 2;
                    showYesNoDialog(textId2);
                    break;
                }
                case 109:
                    actionPending = false;
                    setTopStep(3);
                    barHeight = -20;
                    animationsEnabled = true;
                    frameDelay = 0;
                    // An index of 0 is replaced by 8 so the screen opens on a valid entry.
                    if (activeIndex == 0) {
                        activeIndex = 8;
                    }
                    break;
                case 110: {
                    actionPending = false;
                    setTopStep(3);
                    barHeight = -20;
                    animationsEnabled = true;
                    int[] choiceIds = new int[]{570360292, 570360304, 570360318};
                    String message = loadString(570360336);
                    showChoiceDialog(message, choiceIds);
                    break;
                }
                case 111: {
                    actionPending = false;
                    setTopStep(3);
                    barHeight = -20;
                    animationsEnabled = true;
                    int[] choiceIds2 = new int[]{570360308, 570360271};
                    String message2 = loadString(570360336);
                    showChoiceDialog(message2, choiceIds2);
                    break;
                }
                case 112: {
                    actionPending = false;
                    setTopStep(6);
                    barHeight = -20;
                    animationsEnabled = true;
                    int[] choiceIds3 = new int[]{570360350, 570360310};
                    String message3 = loadString(570360336);
                    showChoiceDialog(message3, choiceIds3);
                    break;
                }
                case 113:
                    actionPending = false;
                    break;
                case 114: {
                    actionPending = false;
                    setTopStep(3);
                    barHeight = -20;
                    animationsEnabled = true;
                    String def = "";
                    // The extra prefix text is only added when the unit on this path slot has kind
                    // 0, 1 or 2, exists and has a kind other than -1.
                    if ((Board.pathOrder[activeIndex] == 0 || Board.pathOrder[activeIndex] == 2 || Board.pathOrder[activeIndex] == 1) && Board.units[activeIndex] != null && ((Creature)Board.units[activeIndex]).kind != -1) {
                        def = loadString(570360338);
                    }

                    showMenuDialog(dogSprite, loadString(Board.waveIds[Board.pathOrder[activeIndex]]), def + loadString(570360342) + "$" + getTileIndex(activeIndex));
                    break;
                }
                case 115:
                    actionPending = false;
                    if (activeMusicId == 0) {
                        String msg = null;
                        // A bonus at or beyond the end of the cost table has no next price, so the
                        // other text is shown instead.
                        if (CursorController.getBonus() < difficultyScores.length) {
                            int op;
                            // The status text depends on whether cash covers the next price.
                            if (cash >= difficultyScores[CursorController.getBonus()]) {
                                op = 570360361;
                            } else {
                                op = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + difficultyScores[CursorController.getBonus()] + "\n" + loadString(op);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog((GameCore)null, loadString(570360350), msg);
                    } else if (activeMusicId == 1) {
                        String msg = null;
                        if (Player2.getLevel() < difficultyScores.length) {
                            int op;
                            if (cash >= difficultyScores[Player2.getLevel()]) {
                                op = 570360361;
                            } else {
                                op = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + difficultyScores[Player2.getLevel()] + "\n" + loadString(op);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog((GameCore)null, loadString(570360350), msg);
                    }
                    break;
                case 116:
                    actionPending = false;
                    if (activeMusicId == 1) {
                        String msg = null;
                        if (CursorController.getBonus() < difficultyScores.length) {
                            int op;
                            if (cash >= difficultyScores[CursorController.getBonus()]) {
                                op = 570360361;
                            } else {
                                op = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + difficultyScores[CursorController.getBonus()] + "\n" + loadString(op);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog((GameCore)null, loadString(570360310), msg);
                    } else if (activeMusicId == 0) {
                        String msg = null;
                        if (Player2.getLevel() < difficultyScores.length) {
                            int op;
                            if (cash >= difficultyScores[Player2.getLevel()]) {
                                op = 570360361;
                            } else {
                                op = 570360341;
                            }

                            msg = loadString(570360338) + loadString(570360342) + "$" + difficultyScores[Player2.getLevel()] + "\n" + loadString(op);
                        } else {
                            msg = "\n\n" + loadString(570360276);
                        }

                        showMenuDialog((GameCore)null, loadString(570360310), msg);
                    }
                    break;
                case 117: {
                    actionPending = false;
                    nextState = 18;
                    confirmed = false;
                    int key = 570360312;
                    setTopStep(1);
                    phase = 8;
                    dialogVisible = true;
                    scrollOffset2 = 0;
                    currentText = null;
                    scrollOffset = 15;
                    contentWidth = screenWidth - 30;
                    int widthA2 = contentWidth - 20;
                    titleLines = font.wrapText(loadString(key), widthA2);
                    // The height adds the wrapped lines of row 2 to the header and footer heights
                    // and a margin of 18.
                    contentHeight = titleLines[2].length * font.getHeight() + headerPart.getHeight2() + footerPart.getHeight2() + 18;
                    // This centers the panel vertically, less the gap.
                    animStep = screenHeight / 2 - contentHeight / 2 - gapSize;
                    showItemsKeys(new int[]{key});
                    break;
                }
                default:
                    break;
            }

            // highScoreName is only set by state 103 or the high-score screen, so this overlay
            // runs only while it is set.
            if (highScoreName != null) {
                actionPending = true;
                // Halving the stored width and height places the message at the screen center.
                setBounds(highScores[6] >>> 1, highScores[7] >>> 1, 0, 0, 432);
                showMessage(highScoreName, (String)null);
                setTopStep(0);
                checkedOptions[0] = true;
            }
        } else {
            activeMenu = gameplayScene;
            // States 7 and 8 use the rngMain renderer; every other menu state uses gameplayScene.
            if (newState == 8 || newState == 7) {
                activeMenu = rngMain;
            }

            switch(newState) {
                case 4:
                    setMenuBounds(arrowX, centerY, 0, 240);
                    // dx puts back the selection popped from the stack, so the menu reopens on the
                    // row it was left on.
                    layoutCache = layoutPanels(0, 0, new Object[]{menuOptions, new int[]{countItems(menuOptions.length), countItems(menuOptions.length), -1, dx}, null}, null);
                    topStep = 1;
                    break;
                case 9: {
                    actionPending = false;
                    int h = headerScreen.getHeight2();
                    childScreens = new GameCore[3];
                    // The first two children are new copies of the header at 36 and 48; the last
                    // is the header itself.
                    childScreens[0] = new GameCore(headerScreen, 36, h);
                    childScreens[1] = new GameCore(headerScreen, 48, h);
                    childScreens[2] = headerScreen;
                    animSpeed = 0;
                    // For example a screen width of 240 and a header 100 wide give a baseX of 170
                    // and a gemCount of 70.
                    baseX = screenWidth + headerScreen.getWidth2() >> 1;
                    amplitude = (screenHeight - h) / 2;
                    gemCount = (screenWidth - headerScreen.getWidth2()) / 2;
                    alignedX = amplitude;
                    playSound(721551921, false);
                    break;
                }
                case 10:
                    animSpeed = 0;
                    animX = gemCount;
                    animY = alignedX;
                    scheduleState(1, 250);
                    // The 250 ms stored here matches the delay just scheduled.
                    rowHeights[1] = 250;
                    break;
                case 11:
                    activeChild = headerScreen;
                    scheduleState(1, 800);
                    break;
                case 12:
                    setBounds(arrowX, alignedX + headerScreen.getHeight2() + defaultRenderer.getHeight() + 10 - 10, headerScreen.getWidth2(), 10, 16);
                    showText(loadString(570360173));
                    clearIndex(0);
                    break;
                case 13:
                    animSpeed = 0;
                    actionPending = false;
                    scheduleState(1, 1000);
                    resetState();
                    playSound(721551914, false);
                    break;
                case 14:
                    if (activeChild != null) {
                        setBounds(arrowX, centerY, 0, 0, 816);
                        GameCore child = activeChild;
                        setMode(4);
                        contentView = child;
                        // anchorMode is counted up each time a child is shown in this state.
                        anchorMode++;
                        hudX = 3000;
                        refresh();
                    }
                    break;
                case 18: {
                    if (bannerMenu == null) {
                        // The initializing flag is held only while the banner loads, and the
                        // banner is built once and then reused.
                        initializing = true;
                        bannerMenu = new GameCore(loadResource(587137500));
                        initializing = false;
                    }

                    GameCore child = bannerMenu;
                    currentChild = child;
                    setMenuBounds(arrowX, centerY, 0, 464);
                    // The first and third columns appear only when flags[2] or flags[0] is set.
                    int itemWidth = measureColumns(new boolean[]{flags[2], true, flags[0], true, true, true, true, true});
                    int titleKey;
                    if (flags[2]) {
                        titleKey = 570360340;
                    } else {
                        titleKey = 570360166;
                    }

                    layoutCache = layoutPanels(0, 0, new Object[]{new int[]{-3, titleKey, 570360240, 570360167, 570360180, 570360181, 570360182, 570360183}, new int[]{itemWidth, itemWidth, -2, dx}, new int[]{32767, 32767}}, null);
                    deferredUrl = null;
                    topStep = 3;
                    stackDepth = 0;
                    // The sound plays only on the first real entry to the menu with sound on.
                    // Reopening just clears reopenFlag and marks the menu as confirmed.
                    if (!reopenFlag && !confirmed && soundOn) {
                        playSound(721551914, false);
                        confirmed = true;
                    } else if (reopenFlag) {
                        reopenFlag = false;
                        confirmed = true;
                    }
                    break;
                }
                case 19: {
                    if (hasSaveSlot(1)) {
                        byte[] data = loadBlock(1, 1);
                        int offset = 0;
                        // Save layout: a flag int, 8 skipped bytes, effectTimer, columnSelection,
                        // then 25 ints for the 5 by 5 grid (4 bytes each).
                        int saveFlag = readInt2(data, offset);
                        if (saveFlag == 1) {
                            offset += 12;
                            effectTimer = readInt2(data, offset);
                            offset += 4;
                            columnSelection = readInt2(data, offset);
                            offset += 4;
                            if (itemChecked == null) {
                                itemChecked = new boolean[25];
                            }

                            for(int row = 0; row < 5; ++row) {
                                int rowStart = row * 5;

                                for(int col = 0; col < 5; ++col) {
                                    int value = readInt2(data, offset);
                                    // Any positive value marks the entry as checked.
                                    itemChecked[rowStart + col] = value > 0;
                                    offset += 4;
                                }
                            }
                        } else {
                            // A missing or unflagged save falls back to world 1, level 1.
                            effectTimer = 1;
                            columnSelection = 1;
                        }
                    } else {
                        effectTimer = 1;
                        columnSelection = 1;
                    }

                    setMenuBounds(arrowX, screenHeight - 2 * barHeight, 0, 408);
                    int itemWidth = measureColumns(new boolean[]{true, true});
                    layoutCache = layoutPanels(0, 0, new Object[]{new int[]{570360190, 570360191}, new int[]{itemWidth, itemWidth, -2, dx}, new int[]{570360166, 32767}}, null);
                    topStep = 1;
                    currentSaveSlot = 0;
                    break;
                }
                case 20: {
                    // effectTimer is 1-based and the list offset is 0-based.
                    int offset = effectTimer - 1;
                    setBounds(0, screenHeight - 2 * barHeight + 15, 0, 0, 393);
                    showItems(new String[]{loadString(570360200), loadString(570360201), loadString(570360202), loadString(570360203), loadString(570360204)}, measureColumns(new boolean[]{true, true, true, true, true}), loadString(570360192), offset);
                    doubleStep = false;
                    topStep = 1;
                    actionPending = true;
                    break;
                }
                case 21:
                    actionPending = false;
                    clearMode();
                    showAlert(loadString(570360210));
                    topStep = 1;
                    break;
                case 22: {
                    actionPending = false;
                    clearMode();
                    String text = loadString(570360197);
                    int[] ids = new int[]{570360198, 570360199};
                    setTopStep(3);
                    phase = 6;
                    dialogVisible = true;
                    scrollOffset2 = 0;
                    currentText = text;
                    classIds = ids;
                    contentHeight = screenHeight;
                    scrollOffset = 0;
                    animStep = 0;
                    contentWidth = screenWidth;
                    // Each column is wrapped to two fifths of the content width, so a width of 240
                    // gives 96.
                    glyphRowsC = font.wrapText(loadString(ids[0]), contentWidth / 5 << 1);
                    glyphRowsD = font.wrapText(loadString(ids[1]), contentWidth / 5 << 1);
                    contentTop = scrollOffset + contentWidth / 3 - 12;
                    showItemsKeys(new int[]{ids[0], ids[1]});
                    topStep = 3;
                    break;
                }
                case 23: {
                    setMenuBounds(arrowX, screenHeight - 2 * barHeight + 15, 0, 408);
                    int itemWidth = measureColumns(new boolean[]{true, true, true});
                    layoutCache = layoutPanels(0, 0, new Object[]{new int[]{570360194, 570360195, 570360196}, new int[]{itemWidth, itemWidth, -2, dx}, new int[]{570360193, 32767}}, null);
                    topStep = 3;
                    break;
                }
                case 24: {
                    // Six entries per world (a header and five levels): world 2 level 3 gives
                    // offset 9.
                    int offset = (effectTimer - 1) * 6 + columnSelection;
                    setBounds(0, screenHeight - defaultRenderer.getHeight() - 5, 0, screenHeight - 2 * barHeight - 2, 264);
                    showItems(new String[]{loadString(570360200), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360201), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360202), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360203), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209), loadString(570360204), loadString(570360205), loadString(570360206), loadString(570360207), loadString(570360208), loadString(570360209)}, measureColumns(new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true}), loadString(570360192), offset);
                    doubleStep = true;
                    topStep = 1;
                    actionPending = true;
                    break;
                }
                case 30: {
                    setMenuBounds(arrowX, screenHeight - 2 * barHeight, 0, 408);
                    int itemWidth = measureColumns(new boolean[]{true, true});
                    layoutCache = layoutPanels(0, 0, new Object[]{new int[]{570360187, 570360188}, new int[]{itemWidth, itemWidth, -2, dx}, new int[]{570360186, 32767}}, null);
                    topStep = 1;
                    break;
                }
                case 31:
                    setBounds(arrowX, screenHeight - defaultRenderer.getHeight(), 3 * screenWidth / 4, 0, 152);
                    showNumberedList(menuLabels2, menuIds, loadString(570360167));
                    // When coming from state 38, the list clears the back stack so back does not
                    // go to the score screen.
                    if (state == 38) {
                        stackDepth = 0;
                        topStep = 1;
                    }
                    break;
                case 32:
                    setBounds(arrowX, screenHeight - defaultRenderer.getHeight(), 3 * screenWidth / 4, 0, 152);
                    showNumberedList(soundPaths, musicVolumes, loadString(570360167));
                    if (state == 38) {
                        stackDepth = 0;
                        topStep = 1;
                    }
                    break;
                case 33:
                    buildMenu(-5, dx);
                    topStep = 4;
                    break;
                case 35: {
                    setBounds(0, screenHeight - gameplayScene.getHeight(), 0, screenHeight - gameplayScene.getHeight() * 3, 264);
                    String text = formatArgs(loadString(570360179), new String[]{loadString(570360238)});
                    showMessage(text, loadString(570360181));
                    break;
                }
                case 36: {
                    String text = formatArgs(loadString(570360393), new String[]{loadString(570360400), midletVersion, loadString(570360352), loadString(570360169), loadString(570360170), ""});
                    setBounds(0, screenHeight - gameplayScene.getHeight(), 0, screenHeight - gameplayScene.getHeight() * 3, 264);
                    showMessage(text, loadString(570360182));
                    break;
                }
                case 37:
                    showMessage(loadString(570360173), (String)null);
                    setBounds(arrowX, centerY + 20, 0, 0, 240);
                    stackDepth = 0;
                    bestScore = 0;
                    break;
                case 39: {
                    setMenuBounds(arrowX, centerY + 10, 0, 464);
                    int itemWidth = measureColumns(new boolean[]{true, true, true, true});
                    layoutCache = layoutPanels(0, 0, new Object[]{new int[]{570360184, 570360180, 570360181, 570360171}, new int[]{itemWidth, itemWidth, -3, dx}, new int[]{570360172, 32767}}, null);
                    topStep = 1;
                    break;
                }
                case 40: {
                    // the dialog text may hold a title and a body split by '|'
                    String temp = dialogTexts[0];
                    String title = temp;
                    String text = null;
                    if (temp != null) {
                        // 124 is the '|' character.
                        int index = temp.indexOf(124);
                        if (index != -1) {
                            title = temp.substring(0, index);
                            text = temp.substring(index + 1);
                        }
                    }

                    dialogTexts[1] = title;
                    dialogTexts[2] = text;
                    if (dialogTexts[1] != null && dialogTexts[1].length() != 0) {
                        dialogTexts[1].toCharArray();
                    }

                    if (dialogTexts[2] != null && dialogTexts[2].length() != 0) {
                        dialogTexts[2].toCharArray();
                    }

                    activeMenu = rngMain;
                    int key = 570360354;
                    int key2 = 570360346;
                    if (challengeMode) {
                        setMenuBounds(arrowX, centerY, screenWidth, 408);
                    } else {
                        setMenuBounds(arrowX, screenHeight - 2 * barHeight, 0, 408);
                    }

                    int[] ids = new int[]{key, key2};
                    int[] widthTwo = new int[]{3, 3, -6, dx};
                    int[] heightTwo = new int[]{-1, -2};
                    layoutCache = layoutPanels(0, 0, new Object[]{ids, widthTwo, heightTwo}, null);
                    // temp is the dialog text before the split. It must not be null here, since
                    // equals is called on it.
                    if (!temp.equals("Upgrade Options") && !temp.equals(loadString(570360176))) {
                        topStep = 1;
                    } else {
                        topStep = 3;
                    }
                    break;
                }
                case 41: {
                    String text = "";
                    // Each demo limit that is set adds a line; the time limit is stored in
                    // milliseconds and shown in seconds.
                    if (demoPlayLimit > 0) {
                        text = text + "\n" + replaceToken(loadString(570360406), "%U", "" + demoCounter);
                    }

                    if (demoTimeLimit > 0) {
                        text = text + "\n" + replaceToken(loadString(570360360), "%U", "" + demoTimeLimit / 1000);
                    }

                    if (demoGameLimit > 0) {
                        text = text + "\n" + replaceToken(loadString(570360353), "%U", "" + demoGameLimit);
                    }

                    setBounds(arrowX, centerY, 0, 0, 240);
                    showMessage(text, loadString(570360355));
                    stackDepth = 1;
                    topStep = 3;
                    break;
                }
                case 43: {
                    String text = replaceToken(msgText, "|", "\n");
                    setBounds(arrowX, centerY, 0, 0, 240);
                    showMessage(text, loadString(570360367));
                    // The time-expiry message clears the stack so no back route remains; other
                    // messages keep one level to go back to.
                    if (demoTimeExpPrompt.equals(msgText)) {
                        stackDepth = 0;
                        topStep = 3;
                    } else {
                        stackDepth = 1;
                        topStep = 3;
                    }
                    break;
                }
                case 45: {
                    String text = replaceToken(loadString(570360241), "|", "\n");
                    text = replaceToken(text, "%0s", deferredUrl);
                    setBounds(arrowX, centerY, 0, 0, 240);
                    showMessage(text, (String)null);
                    break;
                }
                case 46:
                case 48:
                    actionPending = false;
                    stackDepth = 0;
                    break;
                default:
                    break;
            }

            // Bit 2 of topStep only shows when there is a state to go back to and no dialog answer
            // is pending.
            if (!dialogAnswered && stackDepth > 0) {
                topStep |= 2;
            }

            setTopStep(topStep);
            dirty = true;
            visible = true;
        }

        // State 1 means go back. processState2 runs again with it so the popped state goes through
        // the full setup, and the return keeps state from being overwritten with 1.
        if (newState == 1) {
            processState2(newState);
            return;
        }

        state = newState;
    }

}

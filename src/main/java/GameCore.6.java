import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameCore {
    private Image image;
    private static boolean[] flags = new boolean[3];
    private static GameCanvas canvas;
    public static Display display;
    private static String lastError = null;
    private static long startTime;
    private static long lastTime;
    private static long elapsedTime;
    private static String demoUrl;
    private static String demoPlayExpText;
    private static boolean enabled = true;
    private static boolean soundOn;
    private static boolean gameOver;

    private static boolean dialogVisible;
    private static GameCore currentSprite;
    public static int[][] grid;
    public static int[][] costValues;
    private static int[] comboTimes;
    private static int[] comboValues;
    private static int difficultyIndex;
    private static int[][] difficultyTableA;
    private static int[][] difficultyTableB;
    private static int[][] difficultyTableC;
    public static char levelType;
    private static int lastLevel;
    public static CursorController hero;
    public static int activeMusicId;
    public static Player2 dialogPanel;
    private static boolean busyFlag;
    private static int colorTop;
    private static int accentColor;
    public static GameCore[] sprites;
    private static GameCore[][] animationFrames;
    public static int cameraX;
    public static int cameraY;
    private static int baseX2;
    private static int cash;
    private static int bank;
    private static int lastScrollX;
    private static int bounceTimer;
    private static int bounceOffset;
    public static int costA;
    private static boolean animationsEnabled;
    public static int gameMode;
    private static int worldNum;
    private static int levelNum;
    private static int cursorRow;
    private static int cursorColumn;
    private static int goalLimit;
    private static int altTarget;
    private static int bgColor;
    private static int ammo;
    private static boolean exitRequested;
    private static boolean[] itemChecked;
    private static boolean reloadPending;
    private static boolean endOfDemo;
    private static int difficultyLevel;
    private static byte[] saveBuffer;
    public static int activeIndex;
    public static int frameDelay;
    private static boolean fastFlag;
    private static int comboTimeout;
    private static int gamesPlayed;
    private static int highScore;

    private static void processState(int state) {
        gamesPlayed = levelNum;
        highScore = worldNum;

        switch(state) {
            case 0:
                Board.resetGame();
                ammo = 0;
                if (gameMode == 1) {
                    loadLevel(worldNum, true);
                    if (difficultyIndex == 0) {
                        Board.routePoints = difficultyTableA;
                    } else {
                        if (difficultyIndex == 1) {
                            Board.routePoints = difficultyTableB;
                        } else {
                            Board.routePoints = difficultyTableC;
                        }
                    }

                    accentColor = comboValues[0];
                    colorTop = comboTimes[0];
                    bgColor = 16777215;
                } else {
                    if (hasRecord(1)) {
                        byte[] data = readRecord(1, 1);
                        // Save layout, version 1: 4-byte ints for cash, bank, cursor row and
                        // column, then 25 item flags, then bgColor, music id, bonus and player
                        // level, then one spare byte and nine unit stage bytes. This read order
                        // must match saveState exactly.
                        int pos = 0;
                        int version = readInt2(data, 0);
                        pos += 4;
                        if (version == 1) {
                            cash = readInt2(data, 4);
                            pos += 4;
                            bank = readInt2(data, 8);
                            pos += 4;
                            cursorRow = readInt2(data, 12);
                            pos += 4;
                            cursorColumn = readInt2(data, 16);
                            pos += 4;

                            for(int row = 0; row < 5; row++) {
                                for(int col = 0; col < 5; col++) {
                                    int cell = readInt2(data, pos);
                                    itemChecked[row * 5 + col] = cell > 0;
                                    pos += 4;
                                }
                            }

                            bgColor = readInt2(data, pos);
                            pos += 4;
                            activeMusicId = readInt2(data, pos);
                            pos += 4;
                            CursorController.setBonus(readInt2(data, pos));
                            pos += 4;
                            Player2.setLevel(readInt2(data, pos));
                            pos += 4;
                            // Skips the spare byte that saveState writes as 0 before the unit
                            // stages.
                            pos++;
                            // Progress is flattened to one index, five levels per world; world 2
                            // level 3 gives (2-1)*5+3-1 = 7.
                            int savedIdx = (worldNum - 1) * 5 + levelNum - 1;
                            int cursorIdx = (cursorRow - 1) * 5 + cursorColumn - 1;
                            // Saved units are used only past the first level of a world and when
                            // the current level is at most one beyond the stored cursor; otherwise
                            // the level is loaded fresh.
                            if (levelNum != 1 && savedIdx <= cursorIdx + 1) {
                                loadLevel(worldNum, false);
                                if (savedIdx >= cursorIdx) {
                                    for(int slot = 0; slot < 9; ++slot) {
                                        byte value;
                                        // A stored byte of -1 marks an empty slot; any other value
                                        // is the stage the unit is restored at. Slots start at 1,
                                        // so byte slot maps to unit slot+1.
                                        if ((value = data[pos + slot]) != -1) {
                                            Board.units[slot + 1].spawn(Board.pathOrder[slot + 1], slot + 1, value);
                                        } else {
                                            Board.units[slot + 1].resetState();
                                        }

                                        ++pos;
                                    }
                                } else {
                                    loadLevel(worldNum, true);
                                }

                                CreatureHand.clearQueue();
                            } else {
                                loadLevel(worldNum, true);
                            }
                        } else {
                            // An unknown save version is not read further; play restarts at world
                            // 1, level 1.
                            levelNum = 1;
                            worldNum = 1;
                            loadLevel(1, true);
                        }
                    } else {
                        levelNum = 1;
                        worldNum = 1;
                        bgColor = 0;
                        loadLevel(worldNum, true);
                    }

                    int world = worldNum;
                    int levelNo = levelNum;
                    int worldNo = world;
                    Hashtable props = new Hashtable();
                    StringBuffer path;
                    (path = new StringBuffer("/loc")).append(String.valueOf(worldNo));
                    path.append("_lev");
                    path.append(String.valueOf(levelNo));
                    path.append(".txt");
                    loadProperties(props, path.toString());
                    // parseInt and charAt throw if the keys gl, ex, ui, pnum or a numbered t, p or
                    // s key is missing from the level file.
                    goalLimit = Integer.parseInt((String)props.get("gl"));
                    altTarget = Integer.parseInt((String)props.get("ex"));
                    levelType = ((String)props.get("ui")).charAt(0);
                    int lnbIndex = mapNameToIndex((String)props.get("lnb"), true);

                    for(int idx = 0; idx < Unit.slotOrder.length; ++idx) {
                        if (Unit.slotOrder[idx] == lnbIndex) {
                            Unit.turnCount = idx;
                        }
                    }

                    // turnCount is capped at 4, and levelType becomes '-' when the cap applies.
                    if (Unit.turnCount > 4) {
                        Unit.turnCount = 4;
                        levelType = '-';
                    }

                    int count;
                    Board.waveType = new int[count = Integer.parseInt((String)props.get("pnum"))];
                    Board.waveDelay = new int[count];
                    Board.waveCount = new int[count];
                    // health starts at 1000 and grows by every wave delay in milliseconds, so two
                    // waves of 5 and 10 seconds give 1000+5000+10000 = 16000.
                    Board.health = 1000;
                    Object placeholder = null;

                    for(int idx = 0; idx < count; ++idx) {
                        // Wave keys are numbered from 1 (t1, p1, s1) while the arrays are indexed
                        // from 0.
                        Board.waveDelay[idx] = Integer.parseInt((String)props.get(new StringBuffer().append("t").append(idx + 1).toString())) * 1000;
                        Board.health += Board.waveDelay[idx];
                        String pathText = (String)props.get(new StringBuffer().append("p").append(idx + 1).toString());
                        Board.waveType[idx] = mapNameToIndex(pathText, false);
                        String sideCode = (String)props.get(new StringBuffer().append("s").append(idx + 1).toString());
                        int[] waveCountArr = Board.waveCount;
                        int slotIdx = idx;
                        int typeCode = -1;
                        // Side codes map to type codes 0 to 6; "bga" and "***" both give 6, "*"
                        // and "**" are rolled with Unit.rollValue, and any other code leaves -1.
                        if (sideCode.equals("b")) {
                            typeCode = 0;
                        } else if (sideCode.equals("g")) {
                            typeCode = 1;
                        } else if (sideCode.equals("a")) {
                            typeCode = 2;
                        } else if (sideCode.equals("bg")) {
                            typeCode = 3;
                        } else if (sideCode.equals("ba")) {
                            typeCode = 4;
                        } else if (sideCode.equals("ga")) {
                            typeCode = 5;
                        } else if (!sideCode.equals("bga") && !sideCode.equals("***")) {
                            if (sideCode.equals("*")) {
                                typeCode = Unit.rollValue(1);
                            } else if (sideCode.equals("**")) {
                                typeCode = Unit.rollValue(2);
                            }
                        } else {
                            typeCode = 6;
                        }

                        waveCountArr[slotIdx] = typeCode;
                    }

                    if (levelType == 'p') {
                        lastLevel = Board.waveType[0];
                    } else {
                        lastLevel = -1;
                    }

                    // The first level of a world clears cash, offsets, bonus and player level;
                    // bank is cleared only at the very start of world 1.
                    if (levelNum == 1) {
                        cash = 0;
                        baseX2 = 0;
                        cameraY = 0;
                        cameraX = 0;
                        CursorController.resetBonus();
                        Player2.resetLevel();
                        if (worldNum == 1) {
                            bank = 0;
                        }
                    }

                    bounceOffset = 0;
                    costA = 0;
                    bounceTimer = bank;
                    lastScrollX = cash;
                    // The combo colors are reset on a world change, on a first level, or when a
                    // reload was requested; otherwise they carry over between levels.
                    if (difficultyLevel != worldNum || levelNum == 1 || reloadPending) {
                        reloadPending = false;
                        accentColor = comboValues[0];
                        colorTop = comboTimes[0];
                    }

                    difficultyLevel = worldNum;
                }
                break;
            case 1:
                loadSprites();
                break;
            case 2:
            default:
                break;
            case 3:
                endOfDemo = true;
        }

        System.gc();
    }

    /**
     * Writes the layout that processState reads for version 1. Buffer size 160 covers 4 + 16 + 100
     * + 16 + 1 + 9 = 146 bytes used; a reused buffer is zeroed first so no old bytes remain.
     */
    private static void saveState() {
        if (saveBuffer == null) {
            saveBuffer = new byte[160];
        } else {
            for(int idx = 0; idx < saveBuffer.length; ++idx) {
                saveBuffer[idx] = 0;
            }
        }

        int pos = 0;
        writeInt(saveBuffer, 0, 1);
        pos += 4;
        writeInt(saveBuffer, 4, cash);
        pos += 4;
        writeInt(saveBuffer, 8, bank);
        pos += 4;
        int cur = (worldNum - 1) * 5 + levelNum - 1;
        int cursorIdx = (cursorRow - 1) * 5 + cursorColumn - 1;
        // Stores whichever is further, the current level or the saved cursor, so progress never
        // moves backward.
        if (cur > cursorIdx) {
            writeInt(saveBuffer, 12, worldNum);
        } else {
            writeInt(saveBuffer, 12, cursorRow);
        }

        pos += 4;
        if (cur > cursorIdx) {
            writeInt(saveBuffer, 16, levelNum);
        } else {
            writeInt(saveBuffer, 16, cursorColumn);
        }

        pos += 4;

        int r;
        int c;
        for(r = 0; r < 5; ++r) {
            int rowBase = r * 5;

            for(c = 0; c < 5; ++c) {
                int flag;
                if (itemChecked[rowBase + c]) {
                    flag = 1;
                } else {
                    flag = 0;
                }

                writeInt(saveBuffer, pos, flag);
                pos += 4;
            }
        }

        writeInt(saveBuffer, pos, bgColor);
        pos += 4;
        writeInt(saveBuffer, pos, activeMusicId);
        pos += 4;
        writeInt(saveBuffer, pos, CursorController.getBonus());
        pos += 4;
        writeInt(saveBuffer, pos, Player2.getLevel());
        pos += 4;
        // Spare byte is always 0; processState skips it.
        r = 0;
        saveBuffer[pos] = (byte)r;
        ++pos;

        // A unit slot with no unit or kind -1 is written as -1, which processState restores as an
        // empty slot.
        for(c = 0; c < 9; ++c) {
            if (Board.units[c + 1] != null && ((Creature)Board.units[c + 1]).kind != -1) {
                saveBuffer[c + pos] = (byte)Board.units[c + 1].getStage();
            } else {
                saveBuffer[c + pos] = -1;
            }

            ++pos;
        }

        storeRecord(1, 1, saveBuffer);
    }

    private static void loadSprites() {
        if (sprites == null) {
            sprites = new GameCore[11];
        } else {
            for(int idx = 0; idx < sprites.length; ++idx) {
                sprites[idx] = null;
            }
        }

        for(int idx = 0; idx < 11; ++idx) {
            loadSprite(idx);
        }

    }

    private static void loadSprite(int slot) {
        GameCore lastSprite;
        if ((lastSprite = getSprite(slot)) != null) {
            sprites[slot] = lastSprite;
        }

    }

    /**
     * Frame for the next stage: index 1 for an empty slot, stage+2 for a live unit, null once the
     * unit is at its max stage.
     */
    private static GameCore getSecondarySprite(int slot) {
        if (slot > Board.units.length - 1) {
            return null;
        } else if (Board.pathOrder[slot] == -1) {
            return null;
        } else if (Board.units[slot] == null || ((Creature)Board.units[slot]).kind == -1) {
            return animationFrames[Board.pathOrder[slot]][1];
        } else {
            return Board.units[slot].getStage() >= Board.units[slot].getMaxStage() ? null : animationFrames[Board.pathOrder[slot]][Board.units[slot].getStage() + 2];
        }
    }

    /**
     * Frame for the current stage: index 0 for an empty slot, stage+1 for a live unit, null only
     * when the stage is beyond max. Slots past the units array or with pathOrder -1 have no
     * sprite.
     */
    public static GameCore getSprite(int slot) {
        if (slot > Board.units.length - 1) {
            return null;
        } else if (Board.pathOrder[slot] == -1) {
            return null;
        } else if (Board.units[slot] == null || ((Creature)Board.units[slot]).kind == -1) {
            return animationFrames[Board.pathOrder[slot]][0];
        } else {
            return Board.units[slot].getStage() > Board.units[slot].getMaxStage() ? null : animationFrames[Board.pathOrder[slot]][Board.units[slot].getStage() + 1];
        }
    }

    /**
     * Only slots 1 to 9 have a cost; -1 means no cost. A live unit reports its next upgrade cost,
     * an empty slot the base cost for its path.
     */
    private static int getTileIndex(int slot) {
        if (slot <= 9 && slot >= 1) {
            if (Board.pathOrder[slot] == -1) {
                return -1;
            } else {
                if (Board.units[slot] != null && ((Creature)Board.units[slot]).kind != -1) {
                    return Board.units[slot].getNextCost();
                }

                return costValues[Board.pathOrder[slot]][0];
            }
        } else {
            return -1;
        }
    }

    /**
     * Keeps baseX2, cash and bank moving by the same delta and marks animations for refresh.
     */
    public static void shiftScroll(int delta) {
        baseX2 += delta;
        cash += delta;
        bank += delta;
        animationsEnabled = true;
    }

    public static int currentIndex() {
        return bank;
    }

    public static void incrementTurn() {
        ++bounceOffset;
        animationsEnabled = true;
    }

    private static void setDifficulty(int mode) {
        if (mode == 0) {
            Unit.turnCount = 1;
        } else {
            Unit.turnCount = 4;
        }

        gameMode = mode;
    }

    private static void restartLevel(int sound) {
        resetState();
        if (sound >= 0) {
            playSound(sound, false);
        }
    }

    private static void handleKeys(int dt) {
        if (!busyFlag) {
            int key = -1;
            fastFlag = false;
            // Keys are checked as bit flags, one per keypad digit 1 to 9, with the first match
            // taking priority; only digit 8 sets fastFlag.
            if (isKeyDown(524288)) {
                activeIndex = 1;
                key = 1;
                clearModeFlag();
            } else if (isKeyDown(262144)) {
                activeIndex = 2;
                key = 2;
                clearModeFlag();
            } else if (isKeyDown(131072)) {
                activeIndex = 3;
                key = 3;
                clearModeFlag();
            } else if (isKeyDown(65536)) {
                activeIndex = 4;
                key = 4;
                clearModeFlag();
            } else if (isKeyDown(32768)) {
                activeIndex = 5;
                key = 5;
                clearModeFlag();
            } else if (isKeyDown(16384)) {
                activeIndex = 6;
                key = 6;
                clearModeFlag();
            } else if (isKeyDown(8192)) {
                activeIndex = 7;
                key = 7;
                clearModeFlag();
            } else if (isKeyDown(4096)) {
                activeIndex = 8;
                key = 8;
                clearModeFlag();
                fastFlag = true;
            } else if (isKeyDown(2048)) {
                activeIndex = 9;
                key = 9;
                clearModeFlag();
            } else if (isKeyDown(1048576)) {
                // Pressing this key while already on index 0 advances the hand selection before
                // index 0 is selected again.
                if (activeIndex == 0) {
                    CreatureHand.moveSelection(1, true);
                }

                activeIndex = 0;
                key = 0;
                frameDelay = 1;
            }

            // Directional keys move the selection over the 3x3 keypad, stopping at its edges
            if ((activeIndex != 1 && activeIndex != 4 && activeIndex != 7 || !isKeyDown(64)) && (activeIndex != 1 && activeIndex != 2 && activeIndex != 3 || !isKeyDown(256)) && (activeIndex != 3 && activeIndex != 6 && activeIndex != 9 || !isKeyDown(32))) {
                // Moving down from the bottom row (7, 8, 9) leaves the keypad for index 0, unless
                // digit 8 was pressed this frame.
                if (activeIndex != 7 && activeIndex != 8 && activeIndex != 9 || !isKeyDown(128)) {
                    if (activeIndex == 0) {
                        // At index 0 up jumps to the keypad's 8, and left and right step the hand
                        // selection instead.
                        if (isKeyDown(256)) {
                            activeIndex = 8;
                            frameDelay = 0;
                        } else if (isKeyDown(32)) {
                            CreatureHand.selectNext(0);
                        } else if (isKeyDown(64)) {
                            CreatureHand.selectNext(1);
                        }
                    } else if (isKeyDown(64)) {
                        --activeIndex;
                    } else if (isKeyDown(32)) {
                        ++activeIndex;
                    } else if (isKeyDown(256)) {
                        activeIndex -= 3;
                    } else if (isKeyDown(128)) {
                        activeIndex += 3;
                    }
                } else if (!fastFlag) {
                    activeIndex = 0;
                    frameDelay = 1;
                }
            }

            // This key fires whichever index is selected, overriding any digit pressed this frame.
            if (isKeyDown(16777216)) {
                key = activeIndex;
            }

            if (key != -1) {
                CursorController.pushKey(key);
            }

            hero.update(dt);
            dialogPanel.update(dt);
            Board.update(dt);

            // update runs on slots 1 to 10 only, while tick below covers every slot including 0.
            for(int slot = 1; slot < 11; ++slot) {
                if (Board.units[slot] != null && ((Creature)Board.units[slot]).kind != -1) {
                    Board.units[slot].update(dt);
                }
            }

            int delta = dt;
            hero.tick(delta);
            dialogPanel.tick(delta);

            for(int index = 0; index < Board.units.length; ++index) {
                if (Board.units[index] != null && ((Creature)Board.units[index]).kind != -1) {
                    Board.units[index].tick(delta);
                }
            }

            // Out-of-range timeouts (zero, negative, or above 3000 ms) clear the exit request;
            // otherwise the timeout counts down by dt.
            if (comboTimeout <= 0 || comboTimeout > 3000) {
                exitRequested = false;
            } else {
                comboTimeout -= dt;
            }
        }
    }

    /**
     * frameDelay 1 marks the selection as being on index 0; a digit key takes it off.
     */
    private static void clearModeFlag() {
        if (frameDelay == 1) {
            frameDelay = 0;
        }

    }
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {

	private Image image;

    public static int activeThread;

    private static boolean firstRun = true;

    public static Display display;

    public static int screenHeight;

    public static int screenWidth;

    private static int arrowX;

    private static Graphics graphics = null;

    private static long elapsedTime;

    private static boolean enabled = true;

    private static int phase = 0;

    private static GameCore[] subScreens;

    private static GameCore currentSprite;

    private static String currentText;

    private static int[] classIds;

    private static char[][] titleLines;

    private static char[][] cacheTable;

    private static char[][] glyphRowsC;

    private static char[][] glyphRowsD;

    private static GameCore headerPart;

    private static GameCore footerPart;

    private static int contentTop;

    private static int scrollOffset = 0;

    private static int animStep = 0;

    private static int contentWidth;

    private static int contentHeight;

    private static int scrollOffset2 = 0;

    private static Font2 font;

    private static int lastIndexH = 0;

    private static int lastIndexI = 0;

    private static int lastIndexJ = 0;

    private static int lastIndexK = 0;

    private static int lastIndexL = 0;

    private static int lastIndexM;

    private static boolean scrollable;

    private static String[] dialogRows;

    private static int drawX;

    private static int drawY;

    private static boolean inputLocked;

    private static boolean keySelect;

    private static boolean keyUp;

    private static boolean keyDown;

    private static boolean keyLeft;

    private static boolean keyRight;

    private static int optionCount;

    public static int levelBaseY;

    private static int comboCount;

    private static int[] comboTimes;

    private static int[] comboValues;

    private static int[] paletteA;

    private static int[] paletteB;

    private static int[] paletteC;

    private static int[] paletteD;

    private static int[] paletteE;

    private static int[] paletteF;

    private static int[] paletteG;

    private static int[] paletteH;

    private static int[] paletteI;

    private static int[] paletteJ;

    private static Random random;

    private static int bestScore;

    private static Command backCommand;

    private static final int bgBlueDark = 3754669;

    private static final int bgBlueMid = 2854116;

    private static int colorTop;

    private static int accentColor;

    public static int gameMode;

    private static int[] indexMap;

    public static int state;

    private static Font2 highlightFont;

    private static Font2 gameplayScene;

    private static void drawHeader(Graphics graphics) {
        graphics.setColor(bgBlueDark);
        graphics.fillRect(scrollOffset, animStep, contentWidth, contentHeight);
        graphics.setColor(bgBlueMid);
        graphics.fillRect(scrollOffset + 3, animStep + 3, contentWidth - 6, contentHeight - 6);
        switch (phase) {
            case 0: {
                font.drawString(graphics, currentText, scrollOffset + contentWidth / 2, animStep + 12, 17);
                int y = animStep + 16 + (font.getHeight() << 1);
                for (int i = 0; i < classIds.length; i++) {
                    if (i == scrollOffset2) {
                        graphics.setColor(0);
                        graphics.drawLine(scrollOffset + contentWidth / 4, y + font.getHeight(), scrollOffset + contentWidth / 4 * 3, y + font.getHeight());
                    }
                    font.drawString(graphics, loadString(classIds[i]), scrollOffset + contentWidth / 2, y, 17);
                    y += font.getHeight() + 4;
                }
                return;
            }
            case 1: {
                int centerX = screenWidth / 2;
                int centerY = animStep + contentHeight / 2;
                int lineHeight = font.getHeight();
                int halfSprite = 0;
                if (currentSprite != null) {
                    halfSprite = currentSprite.getHeight2() / 2;
                } else {
                    centerY -= lineHeight;
                }
                font.drawString(graphics, currentText, centerX, centerY - halfSprite - font.getHeight() / 2, 33);
                if (currentSprite != null) {
                    currentSprite.drawAnchored(graphics, centerX, centerY, 3);
                }
                int y = centerY + halfSprite;
                for (int i = 0; i < titleLines[1].length; i++) {
                    drawX = titleLines[1][i];
                    drawY = titleLines[2][i];
                    font.drawChars(graphics, titleLines[0], drawX, drawY, centerX, y, 0, 0, screenWidth, screenHeight, 17);
                    y += lineHeight;
                }
                return;
            }
            case 2: {
                // Unlike the other phases, this title is centred without scrollOffset.
                font.drawString(graphics, currentText, contentWidth / 2, animStep + 12, 17);
                // Swatches are 32 pixels apart and centred as a row. The selected one gets a black
                // 33x33 frame behind its 30x30 fill.
                int x = scrollOffset + contentWidth / 2 - 32 * classIds.length / 2;
                int y = animStep + 16 + font.getHeight();
                for (int i = 0; i < classIds.length; i++) {
                    if (i == scrollOffset2) {
                        graphics.setColor(0);
                        graphics.fillRect(x - 2, y - 2, 33, 33);
                    }
                    graphics.setColor(classIds[i]);
                    graphics.fillRect(x + 1, y + 1, 30, 30);
                    x += 32;
                }
                subScreens[5].drawAnchored(graphics, scrollOffset + contentWidth / 2, animStep + contentHeight, 33);
                return;
            }
            case 3: {
                subScreens[5].drawAnchored(graphics, scrollOffset + contentWidth / 2, animStep + contentHeight, 33);
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                int top = lastIndexH + 4;
                // The clip leaves out the top 4 pixels and the bottom sprite so scrolled text
                // cannot draw over them. The clip saved above is put back after both sections.
                graphics.setClip(0, 4, screenWidth, contentHeight - 4 - subScreens[5].getHeight2());
                headerPart.draw(graphics, 5, top);
                int lineHeight = font.getHeight();
                int line = 0;
                // Lines start at the scroll offset and are only drawn once they are at least 4
                // pixels down. The loop stops at the last line or at the top of the bottom sprite
                // minus 6, whichever comes first.
                for (int lineY = top; line < titleLines[1].length && lineY < contentHeight - subScreens[5].getHeight2() - 6; lineY += lineHeight, line++) {
                    if (lineY >= 4) {
                        drawX = titleLines[1][line];
                        drawY = titleLines[2][line];
                        font.drawChars(graphics, titleLines[0], drawX, drawY, 10 + headerPart.getWidth2(), lineY, 0, 0, screenWidth, screenHeight, 20);
                    }
                }
                // The second section starts below the header block.
                int sectionY = top + (lastIndexM + 3);
                footerPart.drawAnchored(graphics, scrollOffset + contentWidth - 18 + 8, sectionY, 24);
                int row = 0;
                for (; row < cacheTable[1].length && sectionY < contentHeight - subScreens[5].getHeight2() - 6; sectionY += lineHeight, row++) {
                    if (sectionY >= 4) {
                        drawX = cacheTable[1][row];
                        drawY = cacheTable[2][row];
                        font.drawChars(graphics, cacheTable[0], drawX, drawY, 5, sectionY, 0, 0, screenWidth, screenHeight, 20);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (scrollable) {
                    // Thumb position in proportion to the scroll: lastIndexH is zero or below, so
                    // the result is zero or above. lastIndexI must not be zero.
                    lastIndexL = -lastIndexH * lastIndexJ / lastIndexI;
                    graphics.setColor(16777215);
                    graphics.drawRect(screenWidth - 9, 4, 4, lastIndexK);
                    graphics.fillRect(screenWidth - 7, 6 + lastIndexL, 1, lastIndexJ);
                }
                return;
            }
            case 4: {
                int y = animStep + 15;
                int leftX = scrollOffset + 5;
                int rightX = scrollOffset + contentWidth - 5;
                int lineHeight = font.getHeight();
                for (int i = 0; i < dialogRows.length; i++) {
                    font.drawString(graphics, dialogRows[i], arrowX, y, 17);
                    y += lineHeight;
                }
                if (gameMode == 0) {
                    font.drawString(graphics,
                            new StringBuffer().append(loadString(570360343)).append(": ").append(classIds[4]).append("-")
                            .append(classIds[5]).toString(), arrowX, y, 17);
                }
                y += lineHeight;
                font.drawString(graphics, loadString(570360283), leftX, y, 20);
                font.drawString(graphics, new StringBuffer().append("").append(classIds[0]).toString(), rightX, y, 24);
                y += lineHeight;
                font.drawString(graphics, loadString(570360303), leftX, y, 20);
                font.drawString(graphics, new StringBuffer().append("").append(classIds[1]).toString(), rightX, y, 24);
                y += lineHeight;
                font.drawString(graphics, loadString(570360387), leftX, y, 20);
                font.drawString(graphics, new StringBuffer().append("").append(classIds[2]).toString(), rightX, y, 24);
                y += lineHeight;
                if (gameMode == 0) {
                    font.drawString(graphics, loadString(570360398), leftX, y, 20);
                    font.drawString(graphics, new StringBuffer().append("").append(classIds[3]).toString(), rightX, y, 24);
                }
                subScreens[5].drawAnchored(graphics, scrollOffset + contentWidth / 2, animStep + contentHeight, 33);
                return;
            }
            case 5:
                drawScrollText(graphics);
                return;
            case 6: {
                gameplayScene.drawString(graphics, currentText, scrollOffset + contentWidth / 2, animStep + 12, 17);
                // This y is built from scrollOffset and not animStep, unlike the other rows of
                // this dialog.
                int y = scrollOffset + contentHeight / 4 * 3;
                if (scrollOffset2 == 0) {
                    gameplayScene.drawString(graphics, loadString(570360350), contentWidth / 4, y, 17);
                    highlightFont.drawString(graphics, loadString(570360310), contentWidth / 4 * 3, y, 17);
                } else {
                    highlightFont.drawString(graphics, loadString(570360350), contentWidth / 4, y, 17);
                    gameplayScene.drawString(graphics, loadString(570360310), contentWidth / 4 * 3, y, 17);
                }
                graphics.setColor(16777215);
                // The white frame fits the highlighted label with 2 pixels of padding on each
                // side.
                int boxWidth = highlightFont.stringWidth(scrollOffset2 == 0 ? loadString(570360350) : loadString(570360310)) + 4;
                int boxHeight = highlightFont.getHeight() + 4;
                graphics.drawRect((scrollOffset2 == 0 ? contentWidth / 4 : contentWidth / 4 * 3) - (boxWidth >> 1), y - 2, boxWidth, boxHeight);
                int leftY = contentTop;
                int lineHeight = font.getHeight();
                for (int i = 0; i < glyphRowsC[1].length; i++) {
                    drawX = glyphRowsC[1][i];
                    drawY = glyphRowsC[2][i];
                    font.drawChars(graphics, glyphRowsC[0], drawX, drawY, contentWidth / 4, leftY, 0, 0, screenWidth, screenHeight, 17);
                    leftY += lineHeight;
                }
                int rightY = contentTop;
                for (int i = 0; i < glyphRowsD[1].length; i++) {
                    drawX = glyphRowsD[1][i];
                    drawY = glyphRowsD[2][i];
                    font.drawChars(graphics, glyphRowsD[0], drawX, drawY, contentWidth / 4 * 3, rightY, 0, 0, screenWidth, screenHeight, 17);
                    rightY += lineHeight;
                }
                return;
            }
            case 7:
                drawScrollTwoSections(graphics);
                return;
            case 8:
                drawPictureDialog(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawPictureDialog(Graphics graphics) {
        int top = animStep + 15;
        headerPart.draw(graphics, scrollOffset + 5, top);
        int lineY = top + headerPart.getHeight2();
        int lineHeight = font.getHeight();
        for (int i = 0; i < titleLines[1].length; i++) {
            drawX = titleLines[1][i];
            drawY = titleLines[2][i];
            font.drawChars(graphics, titleLines[0], drawX, drawY, screenWidth / 2, lineY, 0, 0, screenWidth, screenHeight, 17);
            lineY += lineHeight;
        }
        footerPart.drawAnchored(graphics, scrollOffset + contentWidth - 5, animStep + contentHeight - 15 + 9, 40);
        subScreens[5].drawAnchored(graphics, scrollOffset + contentWidth / 2, animStep + contentHeight, 33);
    }

    private static void drawScrollText(Graphics graphics) {
        int lineY = lastIndexH + contentTop;
        int lineHeight = font.getHeight();
        int line = 0;
        // A line is skipped while lineY is under 2 but still advances the count, so text scrolled
        // above the top keeps its place in the list.
        for (; line < titleLines[1].length && lineY < contentHeight - subScreens[5].getHeight2() - 6; lineY += lineHeight, line++) {
            if (lineY >= 2) {
                drawX = titleLines[1][line];
                drawY = titleLines[2][line];
                font.drawChars(graphics, titleLines[0], drawX, drawY, 5, lineY, 0, 0, screenWidth, screenHeight, 20);
            }
        }
        subScreens[5].drawAnchored(graphics, scrollOffset + contentWidth / 2, animStep + contentHeight, 33);
        if (scrollable) {
            lastIndexL = -lastIndexH * lastIndexJ / lastIndexI;
            graphics.setColor(16777215);
            graphics.drawRect(screenWidth - 9, 4, 4, lastIndexK);
            graphics.fillRect(screenWidth - 7, 6 + lastIndexL, 1, lastIndexJ);
        }
    }

    private static void drawScrollTwoSections(Graphics graphics) {
        int lineY = lastIndexH + contentTop;
        int lineHeight = font.getHeight();
        int line = 0;
        for (; line < titleLines[1].length && lineY < contentHeight - subScreens[5].getHeight2() - 6; lineY += lineHeight, line++) {
            if (lineY >= 4) {
                drawX = titleLines[1][line];
                drawY = titleLines[2][line];
                font.drawChars(graphics, titleLines[0], drawX, drawY, 5, lineY, 0, 0, screenWidth, screenHeight, 20);
            }
        }
        // The second section follows the first after one blank line.
        int sectionY = lineY + font.getHeight();
        int row = 0;
        for (; row < cacheTable[1].length && sectionY < contentHeight - subScreens[5].getHeight2() - 6; sectionY += lineHeight, row++) {
            if (sectionY >= 4) {
                drawX = cacheTable[1][row];
                drawY = cacheTable[2][row];
                font.drawChars(graphics, cacheTable[0], drawX, drawY, 5, sectionY, 0, 0, screenWidth, screenHeight, 20);
            }
        }
        subScreens[5].drawAnchored(graphics, scrollOffset + contentWidth / 2, animStep + contentHeight, 33);
        if (scrollable) {
            lastIndexL = -lastIndexH * lastIndexJ / lastIndexI;
            graphics.setColor(16777215);
            graphics.drawRect(screenWidth - 9, 4, 4, lastIndexK);
            graphics.fillRect(screenWidth - 7, 6 + lastIndexL, 1, lastIndexJ);
        }
    }

    private static int handleInput() {
        if (phase == 1) {
            inputLocked = isPressed(2097152);
            keySelect = isPressed(4194304) || isPressed(16809984);
            if (inputLocked) {
                clearDialog();
                return 0;
            }
            if (keySelect) {
                clearDialog();
                return 1;
            }
        } else if (phase != 0 && phase != 6) {
            if (phase == 2) {
                inputLocked = isPressed(2097152);
                keySelect = isPressed(4194304) || isPressed(16809984);
                keyUp = isPressed(65600);
                keyDown = isPressed(16416);
                bestScore = 0;
                if (inputLocked) {
                    clearDialog();
                    return 0;
                }
                if (keySelect) {
                    // The stored value is read before clearDialog runs, in case clearing changes
                    // classIds or the selection.
                    int selected = classIds[scrollOffset2];
                    clearDialog();
                    return selected;
                }
                if (keyUp) {
                    if (--scrollOffset2 < 0) {
                        scrollOffset2 = classIds.length - 1;
                    }
                } else if (keyDown && ++scrollOffset2 == classIds.length) {
                    scrollOffset2 = 0;
                }
            } else if (phase == 3 || phase == 4 || phase == 5 || phase == 7 || phase == 8) {
                if ((phase == 3 || phase == 5 || phase == 7) && scrollable) {
                    if (isPressed(262400)) {
                        // Scrolling moves 2 pixels per press. The offset can go no higher than 0
                        // and no lower than lastIndexK - lastIndexI, so the end of the content
                        // stops at the visible height.
                        if ((lastIndexH += 2) > 0) {
                            lastIndexH = 0;
                        }
                    } else if (isPressed(4224)) {
                        lastIndexH -= 2;
                        if (lastIndexK - lastIndexH > lastIndexI) {
                            lastIndexH = lastIndexK - lastIndexI;
                        }
                    }
                }
                keySelect = isPressed(16809984);
                // In phase 5, key 4194304 does not close the dialog unless state is 21; only
                // 16809984 counts here.
                if (phase == 5 && state != 21 && isPressed(4194304)) {
                    keySelect = false;
                }
                bestScore = 0;
                if (keySelect) {
                    clearDialog();
                    return 0;
                }
            }
        } else {
            inputLocked = isPressed(2097152);
            keySelect = isPressed(4194304) || isPressed(16809984);
            keyLeft = isPressed(262400);
            keyRight = isPressed(4224);
            bestScore = 0;
            if (phase == 0) {
                optionCount = classIds.length;
            } else {
                optionCount = 2;
            }
            // Phase 6 moves with up and down instead of left and right, overwriting the values
            // read above.
            if (phase == 6) {
                keyLeft = isPressed(65600);
                keyRight = isPressed(16416);
            }
            if (inputLocked) {
                clearDialog();
                return 0;
            }
            if (keySelect) {
                if (phase == 0) {
                    int selected = classIds[scrollOffset2];
                    clearDialog();
                    return selected;
                }
                clearDialog();
                // Choices with no id list return 1-based positions, so 0 is left free to mean
                // cancel and -1 to mean no input this frame.
                return scrollOffset2 + 1;
            }
            if (keyLeft) {
                if (--scrollOffset2 < 0) {
                    scrollOffset2 = optionCount - 1;
                }
            } else if (keyRight && ++scrollOffset2 == optionCount) {
                scrollOffset2 = 0;
            }
        }
        return -1;
    }

    public static int getMode() {
        return phase;
    }

    private static void loadLevel(int level, boolean placeUnits) {
        // Each level is 20 apart from the previous one, starting from comboCount at level 1.
        levelBaseY = comboCount + (level - 1) * 20;
        Hashtable hashtable;
        loadProperties(hashtable = new Hashtable(), "/stations.txt");
        final String stationKeyPrefix = new StringBuffer().append('l').append(level).append("_s").toString();
        final String startKeyPrefix = new StringBuffer().append('l').append(level).append("_start_s").toString();
        final String upKeyPrefix = new StringBuffer().append('l').append(level).append("_up_s").toString();
        // Levels have stations 1 to 9. Every key must be present in the table, otherwise equals or
        // parseInt is called on null and throws.
        for (int i = 1; i <= 9; ++i) {
            final String s = (String)hashtable.get(new StringBuffer().append(stationKeyPrefix).append(i).toString());
            // Station letters other than b, g, a, j, p and m leave the kind at -1. Note that j
            // maps to 5 and p to 3.
            int kind = -1;
            if (s.equals("b")) {
                kind = 0;
            }
            else if (s.equals("g")) {
                kind = 1;
            }
            else if (s.equals("a")) {
                kind = 2;
            }
            else if (s.equals("j")) {
                kind = 5;
            }
            else if (s.equals("p")) {
                kind = 3;
            }
            else if (s.equals("m")) {
                kind = 4;
            }
            Board.pathOrder[i] = kind;
            Board.pathKind[i] = Integer.parseInt((String)hashtable.get(upKeyPrefix + i));
            if (placeUnits) {
                // A unit is restarted only when its start flag is exactly "y" and its station has
                // a known kind.
                if (((String)hashtable.get(new StringBuffer().append(startKeyPrefix).append(i).toString())).equals("y") && Board.pathOrder[i] != -1) {
                    Board.units[i].restart(kind, i, 0);
                }
                else {
                    Board.units[i].getCount();
                }
            }
        }
        CreatureHand.clearQueue();
        // Only levels 1 to 5 choose palettes. For any other level the previous comboTimes and
        // comboValues stay, and on first use they are null, so the reads below would throw.
        switch (level) {
            case 1: {
                comboTimes = paletteA;
                comboValues = paletteF;
                break;
            }
            case 2: {
                comboTimes = paletteB;
                comboValues = paletteG;
                break;
            }
            case 3: {
                comboTimes = paletteC;
                comboValues = paletteH;
                break;
            }
            case 4: {
                comboTimes = paletteD;
                comboValues = paletteI;
                break;
            }
            case 5: {
                comboTimes = paletteE;
                comboValues = paletteJ;
                break;
            }
            default:
                break;
        }
        colorTop = comboTimes[0];
        accentColor = comboValues[0];
    }

    /**
     * The flag changes the result only for york, shitzu, german, manx and persian. Any other name
     * that is not listed returns -1.
     */
    private static int mapNameToIndex(final String s, final boolean b) {
        int n = -1;
        if (s.equals("york")) {
            if (!b) {
                n = 3;
            }
            else {
                n = 0;
            }
        }
        else if (s.equals("shitzu")) {
            if (!b) {
                n = 4;
            }
            else {
                n = 1;
            }
        }
        else if (s.equals("german")) {
            if (!b) {
                n = 3;
            }
            else {
                n = 2;
            }
        }
        else if (s.equals("beagle")) {
            n = 3;
        }
        else if (s.equals("poodle")) {
            n = 4;
        }
        else if (s.equals("siam")) {
            n = 5;
        }
        else if (s.equals("shorthair")) {
            n = 6;
        }
        else if (s.equals("manx")) {
            if (!b) {
                n = 9;
            }
            else {
                n = 7;
            }
        }
        else if (s.equals("persian")) {
            if (!b) {
                n = 6;
            }
            else {
                n = 8;
            }
        }
        else if (s.equals("abyssinian")) {
            n = 9;
        }
        else if (s.equals("cat") || s.equals("c")) {
            n = Unit.nextSlot(1);
        }
        else if (s.equals("dog") || s.equals("d")) {
            n = Unit.nextSlot(0);
        }
        else if (s.equals("-")) {
            n = Unit.nextSlot(2);
        }
        return n;
    }

    static int min(final int n, final int n2) {
        int n3;
        if (n > n2) {
            n3 = n2;
        }
        else {
            n3 = n;
        }
        return n3;
    }

    private static int max(final int n, final int n2) {
        int n3;
        if (n < n2) {
            n3 = n2;
        }
        else {
            n3 = n;
        }
        return n3;
    }

    private static byte[] readBytes(final DataInputStream dataInputStream, final int n) throws IOException {
        final byte[] array = new byte[n];
        dataInputStream.readFully(array);
        return array;
    }

    /**
     * Big-endian read of four bytes starting at n; each byte is masked after shifting so sign
     * extension of a negative byte cannot spill into higher bits. Needs n + 3 < array.length.
     */
    private static int readInt2(final byte[] array, final int n) {
        return (array[n] << 24 & 0xFF000000) | (array[n + 1] << 16 & 0xFF0000) | (array[n + 2] << 8 & 0xFF00) | (array[n + 3] & 0xFF);
    }

    /**
     * Big-endian write of the low 32 bits of n2 into array[n..n+3]; returns n2 unchanged so the
     * call can be used inline.
     */
    private static int writeInt(final byte[] array, final int n, final int n2) {
        array[n] = (byte)(n2 >> 24);
        array[n + 1] = (byte)(n2 >> 16);
        array[n + 2] = (byte)(n2 >> 8);
        array[n + 3] = (byte)n2;
        return n2;
    }

    /**
     * Big-endian write of value into array[offset] and array[offset + 1]; returns value unchanged.
     */
    private static short writeShort(final byte[] array, final int offset, final short value) {
        array[offset] = (byte)(value >> 8);
        array[offset + 1] = (byte)value;
        return value;
    }

    /**
     * Fills the table from a resource of "key:value" lines. A missing resource leaves the table
     * unchanged.
     */
    private static void loadProperties(final Hashtable hashtable, final String s) {
        InputStream resourceAsStream;
        if ((resourceAsStream = hashtable.getClass().getResourceAsStream(s)) == null) {
            return;
        }
        final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
        final StringBuffer sb = new StringBuffer();
        // Reading is resumed after a read error.
        while (true) {
            // An IOException goes back into the outer loop and reading continues from the same
            // reader. The loop ends only at end of stream, so a stream that keeps failing never
            // returns.
            try {
                int read;
                while ((read = inputStreamReader.read()) != -1) {
                    // Only a newline (10) ends an entry, so a last line without one is dropped.
                    // Each stored line must contain a colon; an empty or colon-less line makes
                    // substring throw.
                    if (read == 10) {
                        final String string;
                        final int colon = (string = sb.toString().trim()).indexOf(':');
                        // The key and value are split at the first colon and the line is trimmed
                        // as a whole, so spaces next to the colon stay in both parts. A repeated
                        // key replaces the earlier value.
                        hashtable.put(string.substring(0, colon), string.substring(colon + 1));
                        sb.setLength(0);
                        continue;
                    }
                    sb.append((char)read);
                }
                return;
            }
            catch (IOException ex) {}
        }
    }

    public static byte[] loadResource(int index) {
        // Only indices whose bits under 0x1F000000 equal 0x6000000 and whose bits under 0xFF0000
        // are zero are merged; every other index goes straight to loadBytes.
        if ((index & 0x1F000000) == 0x6000000) {
            int entry = index & 0x7FFF;
            if ((index & 0xFF0000) == 0) {
                // A base resource with an overlay copied in at offset 41.
                int baseIndex = indexMap[entry];
                // indexMap must hold at least entry + 3 elements, since the overlay index is read
                // two slots after the base index.
                int overlayIndex = indexMap[entry + 2];
                byte[] base = loadResource(baseIndex);
                byte[] overlay = loadBytes(overlayIndex);
                // With no overlay the base is returned as loaded, with no copy.
                if (overlay == null) {
                    return base;
                }
                // The merged array keeps the base length, so the overlay must fit in base.length -
                // 41 bytes or arraycopy throws.
                byte[] merged = new byte[base.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                System.arraycopy(overlay, 0, merged, 41, overlay.length);
                return merged;
            }
        }
        return loadBytes(index);
    }

    public static int combineSpan(final int n, final int n2) {
        // Picks a value in the closed range n..n2 by integer-dividing a non-negative random number
        // into n2 - n + 1 buckets. Example: n = 3, n2 = 5 gives a divisor of MAX_VALUE / 3 + 1, so
        // the quotient is 0, 1 or 2 and the result 3, 4 or 5. Math.abs of Integer.MIN_VALUE stays
        // negative, which can give n - 1. n2 must be at least n or the divisor goes to zero or
        // below.
        return n + Math.abs(random.nextInt()) / (Integer.MAX_VALUE / (n2 - n + 1) + 1);
    }

}

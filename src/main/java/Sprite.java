import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    private int offset;
    private Image image;

    private static boolean[] flags = new boolean[3];
    public static int screenHeight;
    public static int screenWidth;
    private static int demoPlayLimit;
    private static int arrowX;
    private static Graphics bufferGraphics = null;
    private static int timer;
    private static String choiceKey;
    private static boolean enabled = true;
    private static boolean visible = true;
    private static boolean soundOn;
    private static boolean gameOver;
    public static int[] tableValues;
    public static int maxPoints;
    private static Command command;
    private static char[] charBuffer;
    private static Sprite okSprite;
    public static Sprite currentSprite;
    public static Sprite[] sprites;
    public static int gameMode;
    private static boolean[] itemChecked;
    private static boolean cheatsEnabled;
    private static boolean hasMarker;
    private static boolean loadingSprites;
    private static String[] itemLabels;
    private static Object[] layoutCache;
    private static String[] dialogTexts;
    public static int state;
    private static int[] stateStack;
    private static int stackDepth;
    private static Sprite[] iconSprites;
    private static int effectIndex;
    private static int progressLimit;
    private static boolean challengeMode;
    private static boolean hasFooter;
    private static Font2 rngMain;
    private static Font2 highlightFont;
    private static Font2 gameplayScene;
    private static Sprite contentView;
    private static Sprite currentChild;
    private static Object[] contentItems;
    private static int[] contentOffsets;
    private static int[] frameCounts;
    private static int textOffset;
    private static int hudY;
    private static int progress;
    private static int blinkTick;
    private static char[] labelA;
    private static char[] footerChars;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int bound;
    private static int alignFlags;
    private static boolean actionPending;
    private static int[] alignResult;
    private static int cursor;
    private static char[][] textRows;
    private static int textX;
    private static int maxCursor;
    private static int scrollOffset3;
    private static boolean dirty;
    private static boolean autoSaveOn;
    private static int lastItem;
    private static int currentSaveSlot;
    private static int anchorMode;
    private static Font2 activeMenu;

    // --- Resource management ---

    public static void initialize() {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
        }
        int[] sizeTable = decodeInts(621609409);
        int[] resourceIds = {570819034, 587137500};
        progressLimit = 59;
        progressLimit = 89;
        effectIndex = 0;
        decodeTable(sizeTable);
        loadingSprites = true;
        iconSprites = new Sprite[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++) {
            iconSprites[i] = new Sprite(loadBytes(resourceIds[i]));
            effectIndex++;
        }
        loadingSprites = false;
        decodeInts(0);
        effectIndex += 5;
        loadString(570360337);
        initMenus();
        effectIndex += 5;
        setHeightStep(1);
        effectIndex += 5;
        setHeightStep(2);
        effectIndex += 5;
        setHeightStep(3);
    }

    private static Object[] buildLabels(int mode, int kind, Object[] layout) {
        String[] result;
        int[] ids;
        if (kind == 0) {
            int special = ((int[]) layout[1])[2];
            ids = (int[]) layout[0];
            result = new String[ids.length];
            for (int i = 0; i < result.length; i++) {
                String s1;
                if (special == -1) {
                    s1 = itemLabels[i];
                } else if (special == -5) {
                    if (i == 0) {
                        s1 = loadString(570360168) + " " + (soundOn ? loadString(570360164) : loadString(570360165));
                    } else if (i == 1) {
                        s1 = loadString(570360174) + " " + (gameOver ? loadString(570360164) : loadString(570360165));
                    } else {
                        s1 = null;
                    }
                } else {
                    s1 = null;
                }

                if (s1 == null) {
                    int id = ids[i];
                    s1 = id >= 0 ? loadString(id) : dialogTexts[-id];
                }
                result[i] = s1;
            }
            return result;
        }
        if (kind == 1) {
            ids = (int[]) layout[5];
            if (ids == null) return null;
            String[] resources = new String[]{ids[0] >= 0 ? loadString(ids[0]) : dialogTexts[-ids[0]], ids[1] >= 0 ? loadString(ids[1]) : dialogTexts[-ids[1]]};
            return resources;
        }
        return null;
    }

    private static Object[] makeMenuData(int total, int boxWidth, int boxHeight, int digitImagesId) {
        return buildLayout(0, 1, new Object[]{new int[]{total, boxWidth, boxHeight, 0, digitImagesId}}, layoutCache);
    }

    private static void buildMenu(int max, int max2) {
        int top = stateStack[stackDepth - 1] & 0xffff;
        boolean isActive = true;
        if (top == 39 || flags[2]) {
            isActive = false;
        }
        int selectedIdx = packFlags(new boolean[]{true, !enabled, isActive});
        int bottomY = screenHeight - 2 * okSprite.getHeight2();
        makeMenuData(0, bottomY, 0, 392);
        layoutCache = buildLayout(0, 0, new Object[]{new int[]{570360168, 570360174, 570360175}, new int[]{selectedIdx, selectedIdx, -5, max2}, new int[]{570360180, 32767}}, null);
    }

    private static void setMode(int mode) {
        actionPending = false;
        hudY = mode;
        if (autoSaveOn) {
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            bound = screenHeight;
            alignFlags = 0;
        } else {
            autoSaveOn = true;
        }
        contentView = null;
        contentItems = null;
        textRows = null;
        progress = 0;
        setTexts(null, null);
        currentSaveSlot = -1;
    }

    private static void showItems(String[] items, int labelKind, String title, int sel) {
        setMode(7);
        Object[] result = layoutItems(items, labelKind);
        contentItems = (Object[]) items;
        contentOffsets = (int[]) result[1];
        setTexts(title, null);
        lastItem = sel;
        refresh();
        maxCursor = items.length * rngMain.getHeight();
        cursor = lastItem;
        scrollToItem(cursor);
    }

    private static void setTexts(String label, String footer) {
        labelA = null;
        footerChars = null;
        if (label != null) {
            labelA = label.toCharArray();
        }
        if (footer != null) {
            footerChars = footer.toCharArray();
        }
    }

    private static void showMessage(String body, String title) {
        setMode(2);
        contentItems = new String[]{body};
        setTexts(title, null);
        refresh();
    }

    private static void showText(String title) {
        setMode(3);
        textOffset = 0;
        setTexts(title, null);
        refresh();
    }

    private static void showNumberedList(String[] items, int[] counts, String title) {
        setMode(5);
        contentItems = items;
        frameCounts = counts;
        setTexts(title, null);
        refresh();
    }

    private static void refresh() {
        String text = null;
        switch (hudY) {
            case 3:
                placeRegion(clipWidth, bound);
                break;
            case 1:
            case 7:
                StringBuffer buffer = new StringBuffer(200);
                for (int i = 0; i < contentItems.length; i++) {
                    buffer.append('\u000b').append(contentItems[i]).append('\n');
                }
                text = buffer.toString();
                break;
            case 5:
                text = formatNumbered();
                break;
            case 2:
                text = (String) contentItems[0];
                break;
            case 4:
                placeRegion(contentView.getWidth2(), contentView.getHeight2());
                break;
        }
        if (text != null) {
            layoutText(text);
        }
        actionPending = true;
    }

    private static String formatNumbered() {
        int spaceW = rngMain.charWidth(' ');
        StringBuffer buffer = new StringBuffer(200);
        String[] prefixes = new String[frameCounts.length];
        int maxPrefixW = 0;
        for (int i = 0; i < prefixes.length; i++) {
            prefixes[i] = String.valueOf(i + 1);
            maxPrefixW = Math.max(maxPrefixW, rngMain.stringWidth(prefixes[i]));
        }
        int totalPrefixW = maxPrefixW + rngMain.stringWidth(". ");
        for (int i = 0; i < frameCounts.length; i++) {
            String frame_str = String.valueOf(frameCounts[i]);
            int availWidth = clipWidth - 4 - 4 - 1 - totalPrefixW - rngMain.stringWidth((String) contentItems[i]) - rngMain.stringWidth(frame_str);
            int padCount = maxPrefixW - rngMain.stringWidth(prefixes[i]);
            // '\u0002' pads by single pixels, ' ' by a whole space width
            while (--padCount >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(prefixes[i]).append(". ").append(contentItems[i]);
            int spaces = availWidth / spaceW;
            int halfPixels = availWidth - spaces * spaceW;
            while (--spaces >= 0) {
                buffer.append(' ');
            }
            while (--halfPixels >= 0) {
                buffer.append('\u0002');
            }
            buffer.append(frame_str).append('\n');
        }
        return buffer.toString();
    }

    private static void layoutText(String text) {
        if (text != null) {
            textRows = rngMain.wrapText(text, clipWidth - 4 - 4);
            int length = textRows[1].length;
            textX = Math.min(length, (bound - 4) / highlightFont.getHeight());
            maxCursor = length * highlightFont.getHeight();
            scrollOffset3 = 0;
            int maxLineWidth = 0;
            if ((alignFlags & 64) != 0) {
                for (int i = 0; i < textRows[3].length; i++) {
                    maxLineWidth = Math.max(textRows[3][i], maxLineWidth);
                }
            } else {
                maxLineWidth = clipWidth;
            }
            placeRegion(maxLineWidth + 4 + 4, textX * highlightFont.getHeight() + 4);
        }
    }

    private static void scrollToItem(int index) {
        Font2 f = highlightFont;
        if (hudY == 7) {
            f = highlightFont;
        }
        if (hudY == 1 || hudY == 7) {
            cursor = (index + contentItems.length) % contentItems.length;
            if (maxCursor > bound - 4) {
                int sh = f.getHeight();
                int i = scrollOffset3 % sh;
                int j = scrollOffset3 / sh + (i > 0 ? 1 : 0);
                int k = j + (textX - ((sh - i) % sh > (bound - 4) % sh ? 2 : 1));
                if (cursor < j) {
                    scrollOffset3 = cursor * sh;
                } else if (cursor > k) {
                    scrollOffset3 = (cursor + 1) * sh - (bound - 4);
                }
            }
        }
    }

    private static void paint(Graphics g) {
        if (!actionPending) {
            return;
        }
        if (!dirty) {
            try {
                Thread.sleep(85L);
            } catch (InterruptedException e) {
            }
            return;
        }
        int imgX = clipX;
        int imgY = clipY;
        int imgW = clipWidth;
        int imgH = bound;
        if (hudY != 3) {
            fillBackground(g, 0);
        }
        if (challengeMode) {
            fillBackground(g, 2854116);
        }
        if (currentChild != null) {
            fillBackground(g, 2854116);
            if (hudY == 1 || hudY == 5 || (hudY == 7 && state == 20)) {
                currentChild.drawAnchored(g, arrowX, 0, 17);
            }
        }
        if ((hudY != 3 || hasMarker) && (labelA != null || footerChars != null)) {
            int lineH = highlightFont.getHeight() + 2;
            int cx = imgX + (imgW >> 1);
            int lineY = imgY;
            if (footerChars != null) {
                lineY -= lineH;
                activeMenu.drawChars(g, footerChars, cx, lineY);
            }
            if (labelA != null) {
                activeMenu.drawChars(g, labelA, cx, lineY - lineH);
            }
        }
        if (hudY != 4 && hudY != 3) {
            g.setColor(15906560);
            g.setColor(16777215);
            imgY += 2;
            imgH -= 4;
            imgX += 2;
            imgW -= 4;
        }
        switch (hudY) {
            case 1:
            case 7: {
                int w = imgW - (maxCursor > imgH ? 4 : 0);
                g.setColor(15906560);
                g.fillRect(imgX, imgY + cursor * highlightFont.getHeight() - scrollOffset3, w, highlightFont.getHeight());
                break;
            }
            case 2:
            case 5:
                break;
            case 3: {
                g.setClip(imgX, imgY, imgW, imgH);
                g.setColor(0);
                g.fillRect(imgX, imgY, imgW - 1, imgH - 1);
                g.setColor(15906560);
                g.drawRect(imgX, imgY, imgW - 1, imgH - 1);
                if (progress > 100) {
                    progress = 100;
                }
                g.fillRect(imgX + 2, imgY + 2, (imgW - 4) * progress / 100, imgH - 4);
                dirty = true;
                return;
            }
            case 4: {
                g.setClip(imgX, imgY, imgW, imgH);
                if (anchorMode == 1) {
                    fillBackground(g, 0);
                } else {
                    fillBackground(g, 2854116);
                }
                contentView.drawAnchored(g, imgW / 2, imgH / 2, 3);
                return;
            }
            default:
                return;
        }
        g.setClip(imgX, imgY, imgW, imgH);
        if (textRows != null) {
            if (maxCursor > imgH) {
                int barH = Math.max(10, (imgH << 10) / maxCursor * imgH >> 10);
                g.fillRect(imgX + imgW - 4 + 1, imgY + ((scrollOffset3 << 10) / (maxCursor - imgH) * (imgH - barH) >> 10), 3, barH);
            } else {
                imgX += 2;
            }
            int sh = highlightFont.getHeight();
            int o = scrollOffset3 % sh;
            int y = imgY - o;
            int startRow = scrollOffset3 / sh;
            int rowCount = startRow + textX;
            if (o > 0) {
                ++rowCount;
            }
            if (textRows[1].length > textX && (sh - o) % sh < imgH % sh) {
                ++rowCount;
            }
            for (int row = startRow; row < rowCount; row++) {
                int x = imgX;
                int j = 1;
                int anchor = 20;
                int k = 0;
                char[] texts = textRows[0];
                char[] offsets = textRows[1];
                char[] lengths = textRows[2];
                // leading control characters: blink, center, right-align
                while (true) {
                    boolean shouldStop = false;
                    char control = texts[offsets[row] + k];
                    switch (control) {
                        case '\u0003': {
                            j = blinkTick % 500 < 250 ? 1 : 0;
                            break;
                        }
                        case '\u000b': {
                            anchor = 17;
                            x = imgX + (imgW >> 1) - (imgW % 2 << 1);
                            break;
                        }
                        case '\f': {
                            anchor = 24;
                            x += clipWidth - 4 - 4;
                            break;
                        }
                        default: {
                            shouldStop = true;
                            break;
                        }
                    }
                    if (shouldStop) break;
                    ++k;
                }
                if (j != 0) {
                    if (state == 18 || state == 19 || state == 23 || state == 33 || state == 34 || state == 39 || state == 40 || state == 30 || state == 7 || state == 8 || state == 4 || state == 5 || state == 20 || state == 24) {
                        int m = 0;
                        if (state == 4 || state == 5) {
                            m = 15;
                        }
                        if (row == cursor) {
                            gameplayScene.drawCharsClipped(g, texts, offsets[row] + k, lengths[row] - k, x, y, imgX - m, imgY, imgW + (m << 1), imgH, anchor);
                        } else {
                            highlightFont.drawCharsClipped(g, texts, offsets[row] + k, lengths[row] - k, x, y, imgX - m, imgY, imgW + (m << 1), imgH, anchor);
                        }
                        if (flags[2] && state == 19 && row > currentSaveSlot) {
                            rngMain.drawString(g, "~", imgX, y);
                        }
                    } else {
                        rngMain.drawCharsClipped(g, texts, offsets[row] + k, lengths[row] - k, x, y, imgX, imgY, imgW, imgH + 3, anchor);
                    }
                    if (hudY == 7) {
                        if (row > lastItem) {
                            if (!cheatsEnabled || !hasFooter || gameMode != 0) {
                                rngMain.drawString(g, "~", imgX, y);
                            }
                        } else if (state == 24 && row > 0) {
                            if (row == 1 || row % 6 != 0) {
                                if (itemChecked[row - row / 6 - 1]) {
                                    rngMain.drawString(g, "*", imgX, y);
                                }
                            }
                        }
                    }
                }
                y += sh;
            }
        }
    }

    // --- Layout helpers ---

    private static void setBounds(int x, int y, int width, int height, int anchor) {
        actionPending = false;
        clipX = x;
        clipY = y;
        clipWidth = width;
        bound = height;
        alignFlags = anchor;
        alignAxis(clipX, clipWidth, screenWidth, (alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 256) != 0, (alignFlags & 64) != 0);
        clipX = alignResult[0];
        clipWidth = alignResult[1];
        alignAxis(clipY, bound, screenHeight, (alignFlags & 32) != 0, (alignFlags & 8) != 0, (alignFlags & 512) != 0, (alignFlags & 128) != 0);
        clipY = alignResult[0];
        bound = alignResult[1];
        autoSaveOn = false;
    }

    private static void placeRegion(int w, int h) {
        alignAxisSimple(clipX, clipWidth, w, (alignFlags & 16) != 0, (alignFlags & 2) != 0, (alignFlags & 64) != 0);
        clipX = alignResult[0];
        clipWidth = alignResult[1];
        alignAxisSimple(clipY, bound, h, (alignFlags & 32) != 0, (alignFlags & 8) != 0, (alignFlags & 128) != 0);
        clipY = alignResult[0];
        bound = alignResult[1];
        alignFlags = 0;
    }

    private static void alignAxis(int pos, int size, int screen, boolean hasSpan, boolean end, boolean keepStart, boolean keepEnd) {
        if (keepStart || keepEnd) {
            if (hasSpan) {
                size = screen;
            } else if (end) {
                size = pos;
            } else {
                size = screen - pos;
            }
        }
        if (hasSpan) {
            pos -= size >> 1;
        } else if (end) {
            pos -= size;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }

    private static void alignAxisSimple(int pos, int size, int screen, boolean hasSpan, boolean end, boolean keepRight) {
        if (keepRight) {
            if (hasSpan) {
                pos += size - screen >> 1;
            } else if (end) {
                pos = size - screen;
            }
            size = screen;
        }
        alignResult[0] = pos;
        alignResult[1] = size;
    }

    // stores the current state together with the menu's fourth layout value in the upper half
    private static void pushFlags() {
        stateStack[stackDepth++] = state | ((int[]) layoutCache[1])[3] << 16;
    }

}

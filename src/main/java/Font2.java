import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text renderer. Its glyph image and metrics (the two resource ids packed in the
 * constructor's argument) are not part of this project, so it measures and draws with the device
 * font that GameCore's static block asks for, in white with a black shadow. '\u0002' is one pixel
 * of space; '\u0003', '\u000b' and '\f' are layout marks that take no room and draw nothing.
 */
public final class Font2 {
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Font2(long resourceIds) {
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int charWidth(char c) {
        switch (c) {
            case '\u0002':
                return 1;
            case '\u0003':
            case '\u000b':
            case '\f':
            case '\n':
                return 0;
            default:
                return font.charWidth(c);
        }
    }

    public int stringWidth(String text) {
        return measure(text.toCharArray());
    }

    public int measure(char[] chars) {
        return width(chars, 0, chars.length);
    }

    private int width(char[] chars, int offset, int length) {
        int total = 0;
        for (int i = offset; i < offset + length; i++) {
            total += charWidth(chars[i]);
        }
        return total;
    }

    /**
     * Row 0 holds the characters; rows 1, 2 and 3 hold each line's offset, length and width. Lines
     * end at '\n', or at the last space that keeps them within maxWidth (a longer word is cut).
     */
    public char[][] wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lineWidth = 0;
            int space = -1;
            while (end < chars.length && chars[end] != '\n') {
                int w = charWidth(chars[end]);
                if (lineWidth + w > maxWidth && end > start) {
                    break;
                }
                if (chars[end] == ' ') {
                    space = end;
                }
                lineWidth += w;
                end++;
            }
            if (end < chars.length && chars[end] != '\n' && space > start) {
                end = space;
            }
            lines.addElement(new int[]{start, end - start, width(chars, start, end - start)});
            start = end;
            if (start < chars.length && (chars[start] == '\n' || chars[start] == ' ')) {
                start++;
            }
        }
        char[][] result = new char[4][lines.size()];
        result[0] = chars;
        for (int i = 0; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            for (int row = 1; row < 4; row++) {
                result[row][i] = (char) line[row - 1];
            }
        }
        return result;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text != null) {
            char[] chars = text.toCharArray();
            drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
        }
    }

    public void drawString(Graphics g, String text, int x, int y) {
        drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawChars(Graphics g, char[] chars, int x, int y) {
        drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws chars[offset .. offset + length) placed by anchor at (x, y), inside the given clip.
     */
    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(chars, offset, length) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(chars, offset, length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        int savedColor = g.getColor();
        g.clipRect(clipX, clipY, clipW, clipH);
        g.setFont(font);
        drawRuns(g, chars, offset, length, x + 1, y + 1, 0);
        drawRuns(g, chars, offset, length, x, y, 0xFFFFFF);
        g.setColor(savedColor);
        g.setClip(savedX, savedY, savedW, savedH);
    }

    private void drawRuns(Graphics g, char[] chars, int offset, int length, int x, int y, int color) {
        g.setColor(color);
        int run = offset;
        for (int i = offset; i <= offset + length; i++) {
            if (i == offset + length || chars[i] < ' ') {
                if (i > run) {
                    g.drawChars(chars, run, i - run, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.charsWidth(chars, run, i - run);
                }
                if (i < offset + length) {
                    x += charWidth(chars[i]);
                }
                run = i + 1;
            }
        }
    }
}

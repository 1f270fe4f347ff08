package ObdaRel;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text in a BitmapFont: single lines, centred lines and wrapped paragraphs.
 */
public final class TextRenderer {
    /** Wrapped text is drawn only between these two screen rows. */
    public static int clipTop = 0;
    public static int clipBottom = 320;
    /** Wrapped lines keep this far from the screen's edges. */
    private static final int SCREEN_WIDTH = 240;
    private static final int EDGE = 4;
    public BitmapFont font;
    public final int lineHeight;
    /** Width of the widest line drawWrapped drew last. */
    public int lastWidth;

    /** glyphHeight is the font's own; its glyphs are drawn at the height its table gives. */
    public TextRenderer(int glyphHeight, int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            width += font.charWidth(text.charAt(index));
        }
        return width;
    }

    public void drawString(Graphics graphics, int x, int y, String text) {
        for (int index = 0; index < text.length(); index++) {
            x += font.drawChar(graphics, text.charAt(index), x, y);
        }
    }

    public void drawCentered(Graphics graphics, int x, int y, String text) {
        drawString(graphics, x - stringWidth(text) / 2, y, text);
    }

    /**
     * Draws text broken into lines no wider than width, nor than the screen allows around x; '|'
     * breaks the line. With wrap false the text stays on one line. leftAligned draws the lines
     * from x, otherwise they are centred on x. Returns the y below the last line.
     */
    public int drawWrapped(Graphics graphics, int x, int y, String text, int width, boolean wrap,
            boolean leftAligned) {
        // Left-aligned room runs from x to the right edge; centred room is twice the distance to
        // the nearer edge. Left-aligned x 40 gives 196; centred x 120 gives 232.
        int room = leftAligned ? SCREEN_WIDTH - EDGE - x : 2 * (Math.min(x, SCREEN_WIDTH - x) - EDGE);
        if (width > room) {
            width = room;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect only narrows the current clip, so the old clip is saved above and restored
        // below.
        graphics.clipRect(0, clipTop, SCREEN_WIDTH, clipBottom - clipTop);
        lastWidth = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int index = 0;
        while (index <= text.length()) {
            // The end of the text acts as '|', so the last line is drawn.
            char character = index < text.length() ? text.charAt(index) : '|';
            if (character == ' ' || character == '|') {
                // A word ends here: break before it when it does not fit.
                if (wrap && lineEnd > lineStart && stringWidth(text.substring(lineStart, index)) > width) {
                    y = drawLine(graphics, x, y, text.substring(lineStart, lineEnd), leftAligned);
                    // Skips the space the line broke at.
                    lineStart = lineEnd + 1;
                }
                lineEnd = index;
                if (character == '|') {
                    // Empty text draws nothing and returns y unchanged; "||" inside text still
                    // moves down by one empty line.
                    if (text.length() > 0) {
                        y = drawLine(graphics, x, y, text.substring(lineStart, index), leftAligned);
                    }
                    lineStart = index + 1;
                }
            }
            index++;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return y;
    }

    private int drawLine(Graphics graphics, int x, int y, String line, boolean leftAligned) {
        int width = stringWidth(line);
        if (width > lastWidth) {
            lastWidth = width;
        }
        drawString(graphics, leftAligned ? x : x - width / 2, y, line);
        return y + lineHeight;
    }
}

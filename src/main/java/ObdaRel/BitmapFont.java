package ObdaRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a glyph strip image.
 *
 * Table layout (big-endian shorts in NAME.bin): [0] code of the first character, [1] number of
 * characters, [2] glyph height, then an (x, width) pair per character: where its glyph starts in
 * the strip and how wide it is. Characters outside the table are drawn as a space.
 */
public final class BitmapFont {
    private final Image strip;
    private final short[] table;
    final int height;

    public BitmapFont(Image strip, short[] table) {
        this.strip = strip;
        this.table = table;
        this.height = table[2];
    }

    /**
     * Index of a character's strip x, with its width after it. With first code 32, 'A' (65) is
     * character 33 at entry 69. The table must hold the space, which stands in for anything out of
     * range.
     */
    private int entry(char character) {
        int index = character - table[0];
        if (index < 0 || index >= table[1]) {
            index = ' ' - table[0];
        }
        return 3 + index * 2;
    }

    int charWidth(char character) {
        return table[entry(character) + 1];
    }

    /** Draws one glyph top-left at x, y and returns its width. */
    int drawChar(Graphics graphics, char character, int x, int y) {
        int entry = entry(character);
        int width = table[entry + 1];
        // A zero-width glyph draws nothing and moves the pen by 0.
        if (width > 0) {
            graphics.drawRegion(strip, table[entry], 0, width, height, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }
}

package Coral;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine base of the game canvas: full-screen drawing, the frame thread, the key state and the
 * MIDP text helpers.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /** Key bits of keyState. */
    protected static final int KEY_UP = 1;
    protected static final int KEY_DOWN = 2;
    protected static final int KEY_LEFT = 4;
    protected static final int KEY_RIGHT = 8;
    protected static final int KEY_FIRE = 0x10;
    /**
     * The soft keys take bits above the five direction and fire bits, so any set of held keys
     * combines in keyState without overlap.
     */
    protected static final int KEY_SOFT_LEFT = 0x100;
    protected static final int KEY_SOFT_RIGHT = 0x200;
    /** Key codes of the two soft keys on the emulator's device. */
    private static final int CODE_SOFT_LEFT = -6;
    private static final int CODE_SOFT_RIGHT = -7;

    public int state;
    public int screenWidth;
    public int screenHeight;
    /** One bit per key while it is held. */
    public volatile int keyState;
    /** Set to 1 on every key press; the game clears it once it has acted on the press. */
    public volatile int keyPressed;
    public volatile int lastKeyCode;
    /** The frame loop runs while the running thread is this one. */
    protected volatile Thread threadOwner;
    public Image[] uiImages = new Image[18];
    public String[] strings;
    public Font textFont;
    public int originLine;
    public int originX;
    public int originY;

    /**
     * Full-screen mode gives the canvas the whole display, so getWidth and getHeight report the
     * full screen.
     */
    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    protected abstract void onShow();

    protected abstract void onHide();

    public abstract void initGame();

    public abstract void releaseResources();

    protected void showNotify() {
        onShow();
    }

    protected void hideNotify() {
        onHide();
    }

    protected void keyPressed(int keyCode) {
        // The press is flagged last, so a frame that sees it also sees its key.
        keyState |= keyBit(keyCode);
        lastKeyCode = keyCode;
        keyPressed = 1;
    }

    protected void keyReleased(int keyCode) {
        keyState &= ~keyBit(keyCode);
    }

    /**
     * Soft keys are matched by code before getGameAction, which throws for a code that is not a
     * valid key. Such codes, and keys with no game action, map to 0: they set keyPressed and
     * lastKeyCode but no bit.
     */
    private int keyBit(int keyCode) {
        if (keyCode == CODE_SOFT_LEFT) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == CODE_SOFT_RIGHT) {
            return KEY_SOFT_RIGHT;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return 0;
        }
    }

    public final void startLoop() {
        // threadOwner is set before start, so the new thread is already the owner on its first
        // check, and an earlier loop stops at its own next check.
        Thread thread = new Thread(this);
        threadOwner = thread;
        thread.start();
    }

    public final void stopLoop() {
        // Returns at once; the loop ends at its next check.
        threadOwner = null;
    }

    public final int getDisplayHeight() {
        return getHeight();
    }

    /** Chooses the MIDP font whose height is nearest to size pixels. */
    public final void setTextSize(int size) {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        // On equal distance the font already held stays; with no font yet, the small one is taken
        // first.
        for (int index = 0; index < sizes.length; index++) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[index]);
            if (textFont == null || Math.abs(font.getHeight() - size) < Math.abs(textFont.getHeight() - size)) {
                textFont = font;
            }
        }
    }

    public final void applyFont(Graphics graphics) {
        graphics.setFont(textFont);
    }

    public final int getFontHeight() {
        return textFont.getHeight();
    }

    /** Draws text top-left at x, y in the graphics' current font. */
    public final void drawText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawCentered(Graphics graphics, String text, int y, int color) {
        // Centres on screenWidth, not getWidth: with screenWidth 240 and a 100-pixel text, x is
        // 70.
        drawText(graphics, text, (screenWidth - graphics.getFont().stringWidth(text)) / 2, y, color);
    }

    /** Fills the convex polygon of count points as a fan of triangles. */
    public final void fillPolygon(Graphics graphics, int[] xs, int xOffset, int[] ys, int yOffset, int count,
            int color) {
        graphics.setColor(color);
        // The triangles fan out from the first point: 5 points give 3 triangles, and fewer than 3
        // points draw nothing.
        for (int point = 1; point < count - 1; point++) {
            graphics.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + point], ys[yOffset + point],
                    xs[xOffset + point + 1], ys[yOffset + point + 1]);
        }
    }

    public final void releaseBase() {
        threadOwner = null;
        for (int index = 0; index < uiImages.length; index++) {
            uiImages[index] = null;
        }
        strings = null;
    }
}

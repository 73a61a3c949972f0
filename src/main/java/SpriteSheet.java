import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet. The art is missing, so this is a blank placeholder: every frame and module is one
 * box in the sheet's colour. Used as a font, it draws with the phone's font.
 */
public final class SpriteSheet {
    // Text colours by palette index.
    private static final int[] PALETTE = {0xffffff, 0x00ff00, 0xffff00, 0xff4040, 0xffffff};

    int slot;
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final int color;
    private int palette;

    /** A box of width by height whose top-left corner is (left, top) from the anchor. */
    SpriteSheet(int slot, int left, int top, int width, int height, int color) {
        this.slot = slot;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.color = color;
    }

    /** Bounds of a frame drawn at x, y, in corner form: left, top, right, bottom. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean flip) {
        // The frame, flags and flip are ignored, so every frame is the same box. Left -10, top
        // -20, 40 by 30 at (100, 100) gives 90, 80, 130, 110.
        out[0] = x + left;
        out[1] = y + top;
        out[2] = x + left + width;
        out[3] = y + top + height;
    }

    int getRectCount(int frame) {
        return 1;
    }

    /** Hit rect i of a rect set: left, top, width, height from the anchor. */
    void getRect(int set, int i, int[] out, int off) {
        out[off] = left;
        out[off + 1] = top;
        out[off + 2] = width;
        out[off + 3] = height;
    }

    int getHeight(int frame) {
        return height;
    }

    int getOffsetX(int animation, int frame) {
        return 0;
    }

    int getOffsetY(int animation, int frame) {
        return 0;
    }

    void drawModule(Graphics g, int module, int x, int y, int flags, int a, int b) {
        // An effect of 0 or more draws grey 0x808080 instead of the colour.
        g.setColor(Game.effect < 0 ? color : 0x808080);
        // drawRect covers width + 1 pixels, so width - 1 keeps the outline inside the box.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** A frame is the box filled with a dark shade of the colour, then its outline. */
    void paintFrame(Graphics g, int frame, int x, int y) {
        // This quarters each channel, and the mask stops bits crossing into the channel below:
        // 0xff8040 becomes 0x3f2010.
        g.setColor(Game.effect < 0 ? color >> 2 & 0x3f3f3f : 0x303030);
        g.fillRect(x + left, y + top, width, height);
        drawModule(g, frame, x + left, y + top, 0, 0, 0);
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int value) {
        palette = value;
    }

    static Font font() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** Draws text; a vertical-centre anchor (2), which the phone's font lacks, is kept. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        Font font = font();
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP text anchors may not include VCENTER, so the text moves up half a font height
            // and is anchored at TOP.
            y -= font.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.setFont(font);
        // palette must be 0 to 4.
        g.setColor(PALETTE[palette]);
        g.drawString(text, x, y, anchor);
    }
}

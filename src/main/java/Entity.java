/** A thing placed in the city at a world point, drawn from a sprite sheet. */
public abstract class Entity {
    int layer;
    int posX;
    int posY;
    SpriteSheet sprite;
    int spriteIndex;
    Sprite overlay;
    boolean hasOverlay;
    boolean overlayMode;
    // 0 hidden, 1 road tiles, 2 plain, 3 overlay, 4 ghost.
    int renderMode;
    int drawOrder;
    boolean stopAuto;

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    final void setDisplayState(int value) {
        renderMode = value;
    }

    /** True while the frame lies on the screen. */
    final boolean canUpdate() {
        int[] b = new int[4];
        sprite.getFrameBounds(b, spriteIndex, screenX(posX), screenY(posY), 0, false);
        // b holds left, top, right and bottom, inclusive. The test is whether the frame overlaps
        // the screen rectangle.
        return b[2] >= 0 && b[3] >= 0 && b[0] < Game.width && b[1] < Game.height;
    }

    public void render() {
        Game.markDirty(sprite, spriteIndex, posX, posY);
    }

    void paintAt() {
        drawFrame(sprite, spriteIndex, posX, posY);
    }

    /** Places an animation at the screen point of the world point x, y. */
    final void drawSpriteAt(Sprite anim, int x, int y) {
        anim.x = screenX(x);
        anim.y = screenY(y);
    }

    /** Starts an animation that has none yet. */
    final void beginDraw(Sprite anim) {
        // -1 marks no animation, so one already running is not restarted.
        if (anim.animation == -1)
            anim.setAnimation(0, -1);
    }

    final void drawPrimary(SpriteSheet spr, int frame, int x, int y, int flags) {
        drawFrame(spr, frame, x, y);
    }

    final void drawLayer(SpriteSheet spr, int frame, int x, int y, int flags, boolean flip) {
        drawFrame(spr, frame, x, y);
    }

    final void drawLayerAt(SpriteSheet spr, int frame, int x, int y, int flags) {
        drawFrame(spr, frame, x, y);
    }

    final void drawLayerOverlay(SpriteSheet spr, int frame, int x, int y, int flags, boolean flip) {
        drawFrame(spr, frame, x, y);
    }

    private static void drawFrame(SpriteSheet spr, int frame, int x, int y) {
        spr.paintFrame(Game.graphics, frame, screenX(x), screenY(y));
    }

    // Low resolution halves the world point; the camera is kept in screen units.
    static int screenX(int x) {
        // The halving comes before the camera is subtracted: x = 100 with cameraX 20 gives 30 in
        // low resolution and 80 otherwise.
        return (Game.lowRes ? x / 2 : x) - Game.cameraX;
    }

    static int screenY(int y) {
        return (Game.lowRes ? y / 2 : y) - Game.cameraY;
    }
}

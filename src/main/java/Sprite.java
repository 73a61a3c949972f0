/**
 * Plays an animation of a sprite sheet: each animation has FRAMES frames of FRAME_TIME ms, played
 * loops times, or forever when loops is -1.
 */
public final class Sprite {
    private static final int FRAMES = 4;
    private static final int FRAME_TIME = 100;

    SpriteSheet source;
    int animation = -1;
    int frame;
    int loops;
    int x;
    int y;
    private int time;

    Sprite(SpriteSheet source) {
        this.source = source;
    }

    void setAnimation(int value, int count) {
        animation = value;
        loops = count;
        frame = 0;
        time = 0;
    }

    void update(int ms) {
        if (isFinished())
            return;
        // Whole frames are taken from the time and the rest is kept: 250 ms gives two frames and
        // keeps 50. Each wrap to frame 0 ends a loop, and -1 never counts down.
        for (time += ms; time >= FRAME_TIME && loops != 0; time -= FRAME_TIME) {
            if (++frame == FRAMES) {
                frame = 0;
                if (loops > 0)
                    loops--;
            }
        }
    }

    boolean isFinished() {
        return animation == -1 || loops == 0;
    }

    int getFrameId() {
        // An animation's frames are consecutive: animation 2, frame 3 is 11.
        return animation * FRAMES + frame;
    }

    void paint() {
        if (animation != -1)
            source.paintFrame(Game.graphics, getFrameId(), x, y);
    }
}

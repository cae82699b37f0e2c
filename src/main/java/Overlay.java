/*
 * Steps an Overlay through a frame range from the Sprite's animTable: setAnimation loads the first
 * and last frame, delay and loop count, update advances frames by elapsed time and loops or
 * finishes, and draw shows the current frame at x, y with flags. Position and flags are plain
 * fields set by the caller, and restartAnimation replays the stored sequence from its start.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a Sprite at a position. Time runs by GameCanvas.scaledDelta, the game
 * speed scaled milliseconds of the frame; that is computed only while a fight runs, so when it is
 * 0 (before the first fight) every update() moves on by one animation frame.
 */
public class Overlay {
    public Sprite sheet;
    public int sequence;
    public int frame;
    public int frameTime;
    public int x;
    public int y;
    public int flags;
    public int firstFrame;
    public int lastFrame;
    public int delay;
    public int elapsed;
    public int loopCount;
    public boolean finished;
    public boolean visible;

    public Overlay(Sprite sheet) {
        this.sheet = sheet;
    }

    /** Starts animation a from its first frame; an animation the sheet lacks is finished at once and shows nothing. */
    public void setAnimation(short a) {
        sequence = a;
        elapsed = 0;
        frameTime = 0;
        visible = true;
        if (a < 0 || a >= sheet.animTable.length) {
            // Frame -1 makes drawFrame draw nothing.
            firstFrame = lastFrame = frame = -1;
            finished = true;
            return;
        }
        short[] anim = sheet.animTable[a];
        firstFrame = anim[0];
        lastFrame = anim[1];
        delay = anim[2];
        loopCount = anim[3];
        frame = firstFrame;
        finished = false;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** One tick. loopCount is the number of plays left, 0 = forever; a finished animation keeps its last frame. */
    public void update() {
        if (finished) {
            return;
        }
        // With no fight time, one whole delay passes per call, so each update moves on exactly one
        // frame.
        int dt = GameCanvas.scaledDelta > 0 ? GameCanvas.scaledDelta : delay;
        elapsed += dt;
        frameTime += dt;
        // A delay of 0 never advances, so that animation holds its first frame; a long frame can
        // step several frames.
        while (delay > 0 && frameTime >= delay && !finished) {
            frameTime -= delay;
            if (frame < lastFrame) {
                frame++;
            } else if (loopCount == 1) {
                finished = true;
            } else {
                if (loopCount > 1) {
                    loopCount--;
                }
                frame = firstFrame;
            }
        }
    }

    public void draw(Graphics g) {
        if (visible) {
            sheet.drawFrame(g, frame, x, y, flags);
        }
    }

    /** Restarts the current animation. */
    public void restartAnimation() {
        setAnimation((short) sequence);
    }
}

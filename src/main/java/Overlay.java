import javax.microedition.lcdui.Graphics;

/** Plays an animation of a Sprite at a position. SKELETON: filled by issue 3. */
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

    public void setAnimation(short a) {
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void update() {
    }

    public void draw(Graphics g) {
    }

    public void flush() {
    }
}

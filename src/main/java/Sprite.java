import javax.microedition.lcdui.Graphics;

/** A strip of frames over one Layer. SKELETON: filled by issue 3. */
public class Sprite {
    public Layer layer;
    public short frameCount;
    public short[] frameWidths;
    public short[] frameHeights;
    public short[][] frames;

    public void setLayerData(byte[] data, int offset) {
    }

    public int getFrameWidth(int f) {
        return frameWidths[f];
    }

    public int getFrameHeight(int f) {
        return frameHeights[f];
    }

    public int pivotX(int f) {
        return 0;
    }

    public int pivotY(int f) {
        return 0;
    }

    public int getOffsetX() {
        return 0;
    }

    public void drawFrame(javax.microedition.lcdui.Graphics g, int frame, int x, int y, int flags) {
    }

    /** Frame 0 with its pivot at (x, y): the floor label of an Actor. */
    public void draw(Graphics g, int x, int y, int flags) {
        drawFrame(g, 0, x, y, flags);
    }

    public void setPalette(int p, boolean build) {
    }

    public void setVariant(int p) {
    }
}

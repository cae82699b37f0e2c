/*
 * Parses frame rectangles, pivots and animation ranges from a metadata blob, and draws frames from
 * the Layer image of its current palette. Frames are placed by their pivot, can be mirrored, and
 * are cut to the image; frames with a negative srcX are solid rectangles in a palette colour
 * instead. Palettes are selected through the layer, so every Sprite sharing one Layer also shares
 * its current palette. layer must be assigned before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of frames over one Layer.
 * Metadata blob (little-endian): u16 N frames, N*{s16 srcX, srcY, w, h, pivotX, pivotY},
 * u16 A animations, A*{u8 firstFrame, u8 lastFrame, u16 delayMs, u8 loops (0 = forever)}.
 * A frame is the w*h rectangle at (srcX, srcY) of the layer image; the part of it outside the
 * image is not drawn. A frame with srcX = -c (c >= 1) has no art: it is a flat w*h area in
 * colour c of the current palette (placeholder art needs only a 1x1 image that way).
 */
public class Sprite {
    public Layer layer;
    public short frameCount;
    public short[] frameWidths;
    public short[] frameHeights;
    /** Per animation {firstFrame, lastFrame, delayMs, loops}. */
    public short[][] animTable;
    private short[] srcX;
    private short[] srcY;
    private short[] pivotXs;
    private short[] pivotYs;

    public void parseFrames(byte[] data, int offset) {
        frameCount = GameCanvas.readUnsignedShort(data, offset);
        offset += 2;
        srcX = new short[frameCount];
        srcY = new short[frameCount];
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        pivotXs = new short[frameCount];
        pivotYs = new short[frameCount];
        for (int f = 0; f < frameCount; f++) {
            srcX[f] = GameCanvas.readUnsignedShort(data, offset);
            srcY[f] = GameCanvas.readUnsignedShort(data, offset + 2);
            frameWidths[f] = GameCanvas.readUnsignedShort(data, offset + 4);
            frameHeights[f] = GameCanvas.readUnsignedShort(data, offset + 6);
            pivotXs[f] = GameCanvas.readUnsignedShort(data, offset + 8);
            pivotYs[f] = GameCanvas.readUnsignedShort(data, offset + 10);
            offset += 12;
        }
        animTable = new short[GameCanvas.readUnsignedShort(data, offset)][];
        offset += 2;
        for (int a = 0; a < animTable.length; a++) {
            // Each record is 5 bytes: two frame bytes, a 16-bit delay and a loop byte.
            animTable[a] = new short[] {GameCanvas.readUnsignedByte(data, offset), GameCanvas.readUnsignedByte(data, offset + 1),
                    GameCanvas.readUnsignedShort(data, offset + 2), GameCanvas.readUnsignedByte(data, offset + 4)};
            offset += 5;
        }
    }

    public int getFrameWidth(int f) {
        return frameWidths[f];
    }

    public int getFrameHeight(int f) {
        return frameHeights[f];
    }

    public int pivotX(int f) {
        return pivotXs[f];
    }

    public int pivotY(int f) {
        return pivotYs[f];
    }

    /** Left edge of the last frame relative to its pivot (the title screen's centre figure). */
    public int getOffsetX() {
        return -pivotXs[frameCount - 1];
    }

    /**
     * Draws frame f with its pivot at (x, y). flags 1 mirrors the frame horizontally around the
     * pivot (an Actor facing left). A frame index out of range draws nothing.
     */
    public void drawFrame(javax.microedition.lcdui.Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        int w = frameWidths[frame];
        int h = frameHeights[frame];
        boolean mirror = (flags & 1) != 0;
        // Mirrored, the pivot sits w - pivotX from the left edge: with w 40, pivot 10 and x 100
        // the left edge is 70 instead of 90.
        int left = mirror ? x - w + pivotXs[frame] : x - pivotXs[frame];
        y -= pivotYs[frame];
        if (srcX[frame] < 0) {
            // The caller's colour is kept, as drawing art would keep it.
            int colour = g.getColor();
            // -srcX is the colour index, so srcX -3 fills with colour 3 of the current palette.
            g.setColor(layer.palettes[layer.currentPalette][-srcX[frame]]);
            g.fillRect(left, y, w, h);
            g.setColor(colour);
            return;
        }
        // Builds the current palette's Image if setPalette was called without building.
        layer.setPalette(layer.currentPalette);
        Image img = layer.images[layer.currentPalette];
        // The source rectangle is cut to the image; (u, v) is where the cut part starts in the frame.
        int sx = Math.max(srcX[frame], 0);
        int sy = Math.max(srcY[frame], 0);
        // For example srcX 90 and w 20 on a 100 px wide image give sw 10.
        int sw = Math.min(srcX[frame] + w, img.getWidth()) - sx;
        int sh = Math.min(srcY[frame] + h, img.getHeight()) - sy;
        if (sw <= 0 || sh <= 0) {
            return;
        }
        int u = sx - srcX[frame];
        int v = sy - srcY[frame];
        g.drawRegion(img, sx, sy, sw, sh, mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                mirror ? left + w - u - sw : left + u, y + v, Graphics.TOP | Graphics.LEFT);
    }

    /** Frame 0 with its pivot at (x, y): the floor label of an Actor. */
    public void draw(Graphics g, int x, int y, int flags) {
        drawFrame(g, 0, x, y, flags);
    }

    /** Selects palette p of the layer; build makes its Image now. */
    public void setPalette(int p, boolean build) {
        // Without build only the index changes; drawFrame builds the Image when it first needs it.
        if (build) {
            layer.setPalette(p);
        } else {
            layer.currentPalette = p;
        }
    }

    /** Selects colour variant p (a fighter's palette) and builds its Image. */
    public void setVariant(int p) {
        setPalette(p, true);
    }
}

import javax.microedition.lcdui.Image;

/** A paletted image: one Image per palette, built when needed. SKELETON: filled by issue 3. */
public class Layer {
    public Image[] images;
    public int[][] palettes;
    public int colorCount;
    public int currentPalette;

    public void load(byte[] data, int offset, boolean a, boolean b) {
    }

    public void setPalette(int p) {
    }

    public void clear(int p) {
    }
}

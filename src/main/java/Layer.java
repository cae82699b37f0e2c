/*
 * Keeps one array of colour indices and several colour tables, and turns a table into an Image
 * only when that palette is selected. load parses the blob and leaves an empty Image slot per
 * palette, setPalette fills a slot on first use, and clear empties it so the next selection
 * rebuilds it from palettes. A change to palettes[p] therefore appears only after clear(p).
 */
import javax.microedition.lcdui.Image;

/**
 * A paletted image: one Image per palette, built when needed.
 * Blob (little-endian): u16 width, u16 height, u8 P palettes, u8 C colours per palette,
 * P*C u32 ARGB, width*height u8 colour indices. Colour 0 of every palette is transparent.
 */
public class Layer {
    public Image[] images;
    public int[][] palettes;
    public int colorCount;
    public int currentPalette;
    private int width;
    private int height;
    private byte[] pixels;

    /** buildNow selects palette 0 and builds its Image at once (fonts do that themselves); the last flag is unused. */
    public void load(byte[] data, int offset, boolean buildNow, boolean b) {
        // & 0xFFFF widens the short read so sizes above 32767 stay positive.
        width = GameCanvas.readUnsignedShort(data, offset) & 0xFFFF;
        height = GameCanvas.readUnsignedShort(data, offset + 2) & 0xFFFF;
        int count = GameCanvas.readUnsignedByte(data, offset + 4);
        colorCount = GameCanvas.readUnsignedByte(data, offset + 5);
        offset += 6;
        palettes = new int[count][colorCount];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colorCount; c++) {
                // Four bytes, low first, form one ARGB colour.
                palettes[p][c] = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                        | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
                offset += 4;
            }
        }
        pixels = new byte[width * height];
        System.arraycopy(data, offset, pixels, 0, pixels.length);
        images = new Image[count];
        currentPalette = 0;
        if (buildNow) {
            setPalette(0);
        }
    }

    /** Selects palette p and builds its Image from palettes[p] if there is none. */
    public void setPalette(int p) {
        currentPalette = p;
        if (images[p] == null) {
            int[] rgb = new int[pixels.length];
            for (int i = 0; i < rgb.length; i++) {
                // & 0xFF reads each index as 0..255.
                rgb[i] = palettes[p][pixels[i] & 0xFF];
            }
            // With alpha processing on, each colour keeps its alpha byte, which gives colour 0 its
            // transparency.
            images[p] = Image.createRGBImage(rgb, width, height, true);
        }
    }

    /** Drops the Image of palette p, so that the next setPalette(p) rebuilds it. */
    public void clear(int p) {
        images[p] = null;
    }
}

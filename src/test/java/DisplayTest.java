/*
 * Starts the game until the menus are loaded, stops the MIDlet, and waits until no thread runs
 * GameCanvas code apart from one parked in serviceRepaints. The test thread then draws, by
 * reflection, a frame from the loaded board sprite and a string in the loaded font into a 60x20
 * image. Chosen pixels are compared with the palette colours and the white background, so a wrong
 * pivot or glyph offset shows up as a shifted pixel.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A menu sprite and a text, as the game loaded them at start-up, land where pivot and glyph records put them. */
public class DisplayTest {
    @Test
    public void drawsSpriteFrameAndText() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        h.waitScene(50, 30000);                               // fonts and menu sprites are loaded
        h.stop();                                             // no game code runs any more; what it loaded stays
        // The game thread ends, or waits for ever in serviceRepaints when the display stopped before
        // its last repaint: MicroEmulator interrupts only threads of its own MIDlet class loader.
        h.waitUntil("game thread end", 30000, () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().equals("GameCanvas"))
                        && !(t.getKey().getState() == Thread.State.WAITING
                                && Arrays.stream(t.getValue()).anyMatch(e -> e.getMethodName().equals("serviceRepaints")))));
        Image img = Image.createImage(60, 20);                // white
        Graphics g = img.getGraphics();

        Object board = h.get("boardSprite");                  // frame 6: the 8x8 list cursor, pivot (8, 4)
        board.getClass().getMethod("drawFrame", Graphics.class, int.class, int.class, int.class, int.class)
                .invoke(board, g, 6, 10, 10, 0);
        h.call("restoreFont", 0);
        Object font = h.get("fontSheet");
        // Font 0 is restored first, and then palette 1 is selected, so the text colour checked
        // below is palettes[1][1].
        font.getClass().getMethod("setPalette", int.class).invoke(font, 1);
        h.call("drawString", g, "T1", 20, 0, Graphics.TOP | Graphics.LEFT);

        int[] px = new int[60 * 20];
        // Rows are 60 pixels wide, so pixel (x, y) is px[y * 60 + x].
        img.getRGB(px, 0, 60, 0, 0, 60, 20);
        // The alpha is masked off because only the RGB values are compared.
        int cursor = ((int[][]) h.get(h.get(board, "layer"), "palettes"))[0][1] & 0xFFFFFF;
        int text = ((int[][]) h.get(font, "palettes"))[1][1] & 0xFFFFFF;
        int[][] expect = {
            {2, 6, cursor}, {9, 13, cursor}, {1, 6, 0xFFFFFF}, {10, 6, 0xFFFFFF}, {2, 14, 0xFFFFFF},
            // 'T' with its top 1 px below the line top (baseline 8, ascent 7): bar x 20-24, stem x 22
            {20, 1, text}, {24, 1, text}, {22, 7, text}, {21, 7, 0xFFFFFF}, {20, 0, 0xFFFFFF},
        };
        for (int[] e : expect) {
            // Comparing hex strings makes a failure report both colours in readable form.
            assertEquals("pixel " + e[0] + "," + e[1], Integer.toHexString(e[2]), Integer.toHexString(px[e[1] * 60 + e[0]] & 0xFFFFFF));
        }
    }
}

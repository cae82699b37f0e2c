/*
 * Gives the player-style tests their shared harness and helpers. These include key presses that
 * wait out the game's input lock, waits for a menu by id, cursor moves by row, and the walk from
 * first start to the main menu. They also include readers for the game's records and screen
 * frames. h is static, so a test class that keeps it between methods depends on its method order
 * and must set h before calling any helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * Drives the MIDlet as a player does: keys only, as GameCanvas's static block binds them (left soft
 * = select, right soft = back, arrows move, '5' = the title key and the resume key).
 */
abstract class PlayerTestBase {
    static final int SELECT = EmulatorHarness.SOFT_LEFT, BACK = EmulatorHarness.SOFT_RIGHT;
    static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN;
    static final int LEFT = EmulatorHarness.LEFT, RIGHT = EmulatorHarness.RIGHT;

    /**
     * h is set by firstStartToMainMenu, or by a test that starts or restarts the emulator, and
     * every helper reads it.
     */
    static EmulatorHarness h;

    /** Taps a key once the game takes keys again (applySoundMode locks them for 15 frames). */
    static void key(int code) throws Exception {
        h.waitUntil("keys unlocked", 5000, () -> h.getInt("inputLockFrames") == 0);
        h.tap(code);
    }

    static int menu() throws Exception {
        return h.getInt("currentMenu");
    }

    static int cursor() throws Exception {
        return h.getInt("cursorIndex");
    }

    static void waitMenu(int menu) throws Exception {
        // A menu counts as shown in scene 50 with that menu id. Three more frames let it paint
        // before the caller compares frames.
        h.waitUntil("menu " + menu, 20000, () -> h.scene() == 50 && menu() == menu);
        h.waitFrames(3);
    }

    /** Moves the cursor of the current menu down to the given row. */
    static void down(int row) throws Exception {
        // This relies on DOWN wrapping round the menu. Twelve presses without reaching the row
        // mean the menu has no such row.
        for (int i = 0; cursor() != row; i++) {
            assertTrue("no row " + row + " on menu " + menu(), i < 12);
            key(DOWN);
        }
    }

    /** The splash, then the title: once its prompt was painted, '5' leads to the main menu. */
    static void titleToMainMenu() throws Exception {
        // Waits for scene 20 and then scene 40, so the prompt check only begins on the title.
        h.waitScene(20, 10000);
        h.waitScene(40, 10000);
        h.waitUntil("title prompt painted", 5000, () -> (Boolean) h.get("promptShown"));
        key('5');
        waitMenu(2);
    }

    /** First start: language, sound prompt, splash and title, up to the main menu. */
    static void firstStartToMainMenu() throws Exception {
        h = EmulatorHarness.start();
        waitMenu(0);
        // The first SELECT takes the highlighted language, and the second takes the sound answer
        // shown.
        key(SELECT);
        waitMenu(1);
        key(SELECT);
        titleToMainMenu();
    }

    /** A record slot as GameCanvas reads it (empty when the record has no data). */
    static byte[] record(int slot) throws Exception {
        ByteArrayInputStream in = (ByteArrayInputStream) h.call("loadRecord", slot);
        if (in == null) {
            return new byte[0];
        }
        // available() on a ByteArrayInputStream is the number of bytes left, so one read copies
        // the whole record.
        byte[] b = new byte[in.available()];
        in.read(b);
        return b;
    }

    static int intLE(byte[] b, int at) {
        // The value is little-endian, with the low byte first. The top byte is left unmasked
        // because the shift by 24 drops its sign-extended bits. Bytes 3,0,0,0 give 3, and
        // FF,FF,FF,FF give -1.
        return b[at] & 0xff | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
    }

    /** The MIDlet has called notifyDestroyed and its game loop has stopped. */
    static void waitMidletEnded() throws Exception {
        // The MIDlet context reads null once notifyDestroyed has run.
        h.waitUntil("MIDlet destroyed", 5000, () -> org.microemu.MIDletBridge.getMIDletContext(h.midlet()) == null);
        assertEquals("game loop flags", 0, h.getInt("flags"));
    }

    /** The next painted frame, which must differ from the one given (null: any frame). */
    static int[] repainted(int[] before) throws Exception {
        h.waitFrames(3);
        int[] now = h.frame();
        // Three frames give the game time to paint. Equal pixel arrays mean nothing was repainted.
        assertFalse("screen not repainted", before != null && Arrays.equals(before, now));
        return now;
    }

    static void assertMenu(int menu, int cursor) throws Exception {
        assertEquals("menu", menu, menu());
        assertEquals("cursor", cursor, cursor());
    }
}

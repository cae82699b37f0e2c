/*
 * Checks that locked entries refuse selection. On the play menu, stage mode and customise stay on
 * menu 15 with no OK soft key. On the Arcade grid, the cell of locked fighter 0 keeps the grid
 * open, while the random cell picks one of the two fighters unlocked at start and opens the
 * costume list. The test uses ArcadeTest's boot and key codes with its own harness, which it stops
 * at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play menu refuses locked modes; the grid refuses locked fighters, the random cell picks one, costumes are listed. */
public class ModeSelectTest {
    @Test
    public void lockedModesAndFighters() throws Exception {
        EmulatorHarness h = ArcadeTest.boot();
        h.tap(ArcadeTest.FIRE);
        h.waitUntil("play menu", 5000, () -> h.getInt("currentMenu") == 15);
        h.waitFrames(3);
        assertEquals(128, UnlockTest.pixels(h, 0x808080));    // two lock marks
        assertEquals(0, UnlockTest.pixels(h, 0x40C040));      // no NEW badge on a locked mode
        // Three DOWNs from Arcade on row 1 reach stage mode on row 4. Customise is the next row,
        // and DOWN from it wraps to Arcade.
        for (int k = 0; k < 3; k++) {
            h.tap(EmulatorHarness.DOWN);
        }
        h.tap(ArcadeTest.FIRE);                               // stage mode: locked
        h.tap(EmulatorHarness.DOWN);
        h.tap(ArcadeTest.FIRE);                               // customise: locked
        assertEquals(15, h.getInt("currentMenu"));
        assertEquals(0, h.getInt("leftSoftkeyIcon"));               // no OK soft key on a locked row
        h.tap(EmulatorHarness.DOWN);                          // wraps to Arcade
        h.tap(ArcadeTest.FIRE);
        // boardState 1 is the fighter grid, shown as menu 18.
        h.waitUntil("grid", 10000, () -> h.getInt("boardState") == 1);
        assertEquals(18, h.getInt("currentMenu"));

        h.tap(ArcadeTest.FIRE);                               // cell 0: fighter 0 is locked
        // boardState is still 1, so no costume list opens for a locked fighter.
        assertEquals(1, h.getInt("boardState"));
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.RIGHT);
        assertEquals(7, h.getInt("playerCell"));                   // the random cell
        h.tap(ArcadeTest.FIRE);
        assertEquals(2, h.getInt("boardState"));
        // boardState 2 is the costume list of the drawn fighter, and which of the two fighters is
        // drawn varies from run to run.
        int f = h.getInt("playerFighter");
        assertTrue(f == 2 || f == 5);                         // one of the two unlocked fighters
        assertEquals(2, h.getInt("optionCount"));             // costumes 0 and 1 owned
        h.tap(EmulatorHarness.DOWN);
        // DOWN moves to the second owned costume.
        assertEquals(1, h.getInt("costumeCursor"));
        h.tap(ArcadeTest.BACK);                               // back to the grid
        assertEquals(1, h.getInt("boardState"));
        h.tap(ArcadeTest.BACK);                               // and to the play menu
        h.waitUntil("play menu", 5000, () -> h.getInt("currentMenu") == 15);
        h.stop();
    }
}

/*
 * Plays practice mode with fighter 5 against a hand-picked opponent. It checks that there is no
 * round intro and no time limit, and that the dummy refills and gets up after a knockout. It also
 * checks that the pause menu's dummy settings change how the dummy reacts, and that "change
 * fighters" returns to the grid. kickUntil is the only way the test lands hits; it steers by
 * ArcadeTest's distance reading and fails after 15 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Practice: the opponent picked by hand, no time limit, dummy settings and "change fighters" in the pause menu. */
public class PracticeTest {
    /** Walks up to the dummy and kicks until done. */
    private static void kickUntil(EmulatorHarness h, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("kicks land", System.currentTimeMillis() < end);
            // When the fighters are more than 40 apart it steps right, otherwise it presses '0'.
            // Each key is held for one frame and released before the next press.
            int key = ArcadeTest.distance(h) > 40 ? EmulatorHarness.RIGHT : '0';
            h.press(key);
            h.waitFrames(1);
            h.release(key);
        }
    }

    @Test
    public void practice() throws Exception {
        EmulatorHarness h = ArcadeTest.boot();
        ArcadeTest.mode(h, 3);
        ArcadeTest.fighter(h, 5);
        // boardState 4 is the opponent pick that follows the fighter choice in practice.
        h.waitUntil("opponent pick", 10000, () -> h.getInt("boardState") == 4);
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.RIGHT);                         // cell 4
        h.tap(ArcadeTest.FIRE);
        h.waitScene(60, 30000);
        assertEquals(5, h.getInt("playerFighterId"));
        assertEquals(4, h.getInt("enemyFighterId"));
        assertEquals(4, h.getInt("phase"));                   // no round intro
        h.waitFrames(20);
        // countdown still reads -1000 twenty frames later, so nothing is counting down.
        assertEquals(-1000, h.getInt("countdown"));           // no time limit
        assertEquals(4, h.getInt("phase"));

        // the dummy (standing by default) takes hits; knocked out, it is refilled and gets up
        Object dummy = h.get("enemyFighter");
        // health is a public field of the fighter object. Setting it to 1 by reflection means one
        // hit knocks the dummy out.
        dummy.getClass().getField("health").setInt(dummy, 1);
        // Action 20 is the knockout, and the waits for health 100 and for action 22 follow it.
        kickUntil(h, () -> ArcadeTest.of(h, "enemyFighter", "action") == 20);
        h.waitUntil("refill", 2000, () -> ArcadeTest.of(h, "enemyFighter", "health") == 100);
        h.waitUntil("gets up", 5000, () -> ArcadeTest.of(h, "enemyFighter", "action") == 22);

        h.tap(ArcadeTest.BACK);
        h.waitUntil("pause", 5000, () -> h.getInt("currentMenu") == 36);
        // Three DOWNs reach the dummy settings row of pause menu 36.
        for (int k = 0; k < 3; k++) {
            h.tap(EmulatorHarness.DOWN);
        }
        h.tap(ArcadeTest.FIRE);
        assertEquals(37, h.getInt("currentMenu"));            // dummy settings
        // One key goes to each row: RIGHT on the first, LEFT on the second and RIGHT on the third,
        // which leaves action 1, counter 2 and guard 1.
        h.tap(EmulatorHarness.RIGHT);
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.LEFT);
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.RIGHT);
        assertEquals(1, h.getInt("dummyAction"));
        assertEquals(2, h.getInt("dummyCounter"));
        assertEquals(1, h.getInt("dummyGuard"));
        h.tap(ArcadeTest.BACK);
        assertEquals(36, h.getInt("currentMenu"));
        // Three UPs go back to the resume row.
        for (int k = 0; k < 3; k++) {
            h.tap(EmulatorHarness.UP);
        }
        h.tap(ArcadeTest.FIRE);                               // resume
        // setting A 1: it guards; setting B 2: then it kicks back
        kickUntil(h, () -> ArcadeTest.of(h, "enemyFighter", "action") == 16);
        // The dummy is guarding, action 16, so the kick took no health.
        assertEquals(100, ArcadeTest.of(h, "enemyFighter", "health"));
        h.waitUntil("counter kick", 3000, () -> ArcadeTest.of(h, "enemyFighter", "action") == 11);

        h.tap(ArcadeTest.BACK);
        h.waitUntil("pause", 5000, () -> h.getInt("currentMenu") == 36);
        // Four DOWNs reach "change fighters", and the grid comes back as menu 20 in scene 50.
        for (int k = 0; k < 4; k++) {
            h.tap(EmulatorHarness.DOWN);
        }
        h.tap(ArcadeTest.FIRE);                               // change fighters
        h.waitUntil("grid", 20000, () -> h.scene() == 50 && h.getInt("currentMenu") == 20 && h.getInt("boardState") == 1);
        h.tap(ArcadeTest.BACK);
        h.waitUntil("play menu", 5000, () -> h.getInt("currentMenu") == 15);
        h.stop();
    }
}

/*
 * Plays an arcade match with ArcadeTest's helpers, holding crouch guard for a whole round so that
 * time runs out, and expects a draw that gives a round to each side. Since both reach the rounds
 * to win, the match counts as lost. The test gives up with BACK and expects the game-over screen
 * in scene 60, a score of 5000 and then the main menu with no play mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A round with no hit is a draw on time; the match is lost, the player gives up: game over, then the main menu. */
public class GiveUpTest {
    @Test
    public void drawThenGiveUp() throws Exception {
        EmulatorHarness h = ArcadeTest.boot();
        ArcadeTest.mode(h, 1);
        ArcadeTest.fighter(h, 2);
        ArcadeTest.waitPhase(h, 4, 30000);
        h.press(EmulatorHarness.DOWN);                        // crouch guard: every hit blocked
        // The round timer, not a hit, must end phase 4 here; 90 s bounds the wait.
        h.waitUntil("time up", 90000, () -> h.getInt("phase") != 4);
        h.release(EmulatorHarness.DOWN);
        // Phase 6 with the countdown at 0 marks a time-up rather than a KO.
        assertEquals(6, h.getInt("phase"));
        assertEquals(0, h.getInt("countdown"));
        ArcadeTest.waitPhase(h, 18, 5000);                    // draw: a round to each
        assertEquals(1, h.getInt("playerRoundWins"));
        assertEquals(1, h.getInt("enemyRoundWins"));
        ArcadeTest.waitPhase(h, 10, 10000);                   // both reached the rounds to win: lost
        // Row 1 of roundMarks must match these marks after the draw.
        assertArrayEquals(new int[] {2, 0, 0, 0, 0}, ((int[][]) h.get("roundMarks"))[1]);
        h.waitFrames(2);
        h.tap(ArcadeTest.BACK);                               // give up
        h.waitUntil("game over", 10000, () -> h.getInt("modeState") == 40);
        assertEquals(true, h.get("endingShown"));
        assertEquals(false, h.get("victoryScreen"));             // the game-over screen
        assertEquals(60, h.scene());                          // not the pause menu
        assertEquals(5000, ((int[][]) h.get("scoreValues"))[0][0]);
        h.waitFrames(3);
        h.tap(ArcadeTest.FIRE);
        h.waitUntil("main menu", 15000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
        // Back at the main menu, playMode returns to -1.
        assertEquals(-1, h.getInt("playMode"));
        h.stop();
    }
}

/*
 * Drives the running game through EmulatorHarness by pressing keys and reading or setting fields
 * by name: boot reaches the main menu, mode picks a Play row, fighter picks a grid cell and
 * costume, and waitPhase waits in scene 60 for a fight phase. The first test plays a whole arcade
 * fight by kicking, then checks the KO, the result score and the next rung; the second sets ladder
 * fields and calls the opponent rules directly. Each test starts and stops its own harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arcade: a fight won by KO, its result panel, and the next opponent of the ladder. Helpers for the mode tests. */
public class ArcadeTest {
    /**
     * OK and BACK are the two soft keys.
     */
    static final int FIRE = EmulatorHarness.FIRE, OK = EmulatorHarness.SOFT_LEFT, BACK = EmulatorHarness.SOFT_RIGHT;

    /** Main menu, with matches of one round of 30 s (the fields the Options rows 79 and 78 set). */
    static EmulatorHarness boot() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        CustomiseTest.toMainMenu(h);
        h.set("roundsOption", 0);
        h.set("roundTimeOption", 0);
        return h;
    }

    static void mode(EmulatorHarness h, int row) throws Exception {
        h.tap(FIRE);                                          // Play
        h.waitUntil("play menu", 5000, () -> h.getInt("currentMenu") == 15);
        // Row 1 is the top one, so row - 1 presses of down reach the wanted row.
        for (int r = 1; r < row; r++) {
            h.tap(EmulatorHarness.DOWN);
        }
        h.tap(FIRE);
    }

    /** Picks a grid cell and the first costume. */
    static void fighter(EmulatorHarness h, int cell) throws Exception {
        h.waitUntil("grid", 10000, () -> h.getInt("boardState") == 1);
        // The grid has 3 columns: cell 5 is 1 down and 2 right.
        for (int k = 0; k < cell / 3; k++) {
            h.tap(EmulatorHarness.DOWN);
        }
        for (int k = 0; k < cell % 3; k++) {
            h.tap(EmulatorHarness.RIGHT);
        }
        h.tap(FIRE);
        h.waitUntil("costumes", 5000, () -> h.getInt("boardState") == 2);
        h.tap(FIRE);
    }

    static void waitPhase(EmulatorHarness h, int phase, long ms) throws Exception {
        h.waitUntil("phase " + phase, ms, () -> h.scene() == 60 && h.getInt("phase") == phase);
    }

    static int of(EmulatorHarness h, String actor, String field) throws Exception {
        return ((Number) h.get(h.get(actor), field)).intValue();
    }

    static int distance(EmulatorHarness h) throws Exception {
        // Positions are in 1/256 px, so the difference is shifted back to px.
        return Math.abs(((int[]) h.get(h.get("enemyFighter"), "position"))[0] - ((int[]) h.get(h.get("playerActor"), "position"))[0]) >> 8;
    }

    /** Kicks the CPU down, and again as it gets up, until the round ends; returns the longest combo shown. */
    static int koByKicks(EmulatorHarness h) throws Exception {
        int held = 0, combo = 0;
        // Loops for as long as the round runs; the KO moves the phase on.
        while (h.getInt("phase") == 4) {
            int d = distance(h), a = of(h, "enemyFighter", "action"), want;
            if (a == 9 || a == 20) {                          // down: walk up to it
                want = d > 30 ? EmulatorHarness.RIGHT : 0;
            } else if (d > 44) {
                want = EmulatorHarness.RIGHT;
            } else if (a == 5 || a == 6 || a == 16) {         // it guards: crouch guard and wait
                want = EmulatorHarness.DOWN;
            } else {
                want = '0';                                   // kick
            }
            // A held key is released as soon as another is wanted, so at most one direction is
            // held.
            if (held != 0 && held != want) {
                h.release(held);
                held = 0;
            }
            // A kick is pressed and released at once, since a single press is enough to start an
            // attack.
            if (want == '0') {
                h.press('0');
                h.release('0');
            } else if (want != 0 && held == 0) {
                h.press(held = want);
            }
            combo = Math.max(combo, h.getInt("playerHits"));
            h.waitFrames(1);
        }
        if (held != 0) {
            h.release(held);
        }
        return combo;
    }

    @Test
    public void winByKoThenNextRung() throws Exception {
        EmulatorHarness h = boot();
        mode(h, 1);
        fighter(h, 2);
        waitPhase(h, 4, 30000);
        int first = h.getInt("enemyFighterId");
        assertTrue(first != 2 && first != 7);                 // the roulette: not the player, not the boss
        int t = h.getInt("countdown");
        h.waitFrames(5);
        assertTrue(t <= 30000 && h.getInt("countdown") < t);  // the round timer runs

        assertTrue(koByKicks(h) > 1);                         // the combo counter showed a chain
        assertEquals(5, h.getInt("phase"));                   // KO
        assertEquals(0, of(h, "enemyFighter", "health"));
        waitPhase(h, 16, 15000);                              // the result panel
        assertEquals(2, ((int[][]) h.get("roundMarks"))[0][0]);
        int hp = of(h, "playerActor", "health"), score = of(h, "playerActor", "score");
        // The level bonus is 500 at full health and the remaining health otherwise; the time bonus
        // is 10 points per second left, e.g. 12000 ms gives 120.
        int level = hp == 100 ? 500 : hp, time = h.getInt("countdown") * 10 / 1000;
        assertTrue(time > 0);
        // Each kick deals 12 and scores 10 per damage point; the ninth scores its full damage
        // although health stops at 0.
        assertEquals(9 * 12 * 10, score - level - time);     // the last row: the 9 kicks that took 100 health

        h.tap(OK);
        h.waitScene(80, 10000);
        assertEquals(score, h.getInt("arcadeScore"));
        h.waitScene(70, 20000);                               // the roulette of the next rung
        int next = h.getInt("enemyFighterId");
        assertTrue(next != first && next != 2 && next != 7);
        assertEquals(1, h.getInt("arcadeWins"));
        assertEquals(first, ((byte[]) h.get("beatenFighters"))[0]);
        h.stop();
    }

    @Test
    public void ladderRules() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        h.waitScene(50, 30000);
        // With 4 of 5 wins the next rung is the last, where fighter 2 stands in for the boss.
        h.set("arcadeLength", 5);
        h.set("playerFighter", 7);                             // playing the boss: fighter 2 is the last opponent
        h.set("arcadeWins", 4);
        assertEquals(true, h.call("isAllowedOpponent", 2));
        assertEquals(false, h.call("isAllowedOpponent", 7));
        assertEquals(false, h.call("isAllowedOpponent", 0));
        // One rung earlier fighter 2 is refused and ordinary fighters are allowed.
        h.set("arcadeWins", 3);
        assertEquals(false, h.call("isAllowedOpponent", 2));
        assertEquals(true, h.call("isAllowedOpponent", 0));
        // As fighter 0 with 3 wins, fighter 2 is an ordinary opponent and the boss 7 is still
        // refused.
        h.set("playerFighter", 0);
        assertEquals(true, h.call("isAllowedOpponent", 2));
        assertEquals(false, h.call("isAllowedOpponent", 7));
        ((byte[]) h.get("beatenFighters"))[0] = 3;                // fought already
        // beatenCount says how many entries of beatenFighters are counted.
        h.set("beatenCount", 1);
        assertEquals(false, h.call("isUnfoughtOpponent", 3));
        assertEquals(true, h.call("isUnfoughtOpponent", 4));
        h.stop();
    }
}

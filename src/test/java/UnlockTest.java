/*
 * Plays the last fight of a shortened Arcade ladder to check the clear's rewards. These are gold,
 * unlock bits, a costume on sale, three messages, name entry with its edit rules, the score tables
 * and the clear ending. A restart then confirms that all of it was stored and that stage mode is
 * open. A second test calls awardClearRewards directly for each fighter in unlock order and for a
 * story clear, checking which bits of awardedMask each sets. pixels counts the current frame's
 * pixels of one RGB colour and is used to find the message box and menu badges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Clearing Arcade: unlocks and their messages, gold, name entry, records, the ending; all kept after a restart. */
public class UnlockTest {
    static int pixels(EmulatorHarness h, int rgb) {
        int n = 0;
        for (int p : h.frame()) {
            // Alpha is dropped before comparing, so rgb is given without it.
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    @Test
    public void clearArcade() throws Exception {
        EmulatorHarness h = ArcadeTest.boot();
        ArcadeTest.mode(h, 1);
        h.waitUntil("grid", 10000, () -> h.getInt("boardState") == 1);
        // the ladder at its last rung, as after 4 won fights of a 5-fight ladder (level 0)
        h.set("healthBonus", 0);
        h.set("arcadeLength", 5);
        h.set("arcadeWins", 4);
        h.set("keepRunScores", true);
        ArcadeTest.fighter(h, 2);
        ArcadeTest.waitPhase(h, 4, 30000);
        assertEquals(7, h.getInt("enemyFighterId"));              // the boss
        ArcadeTest.koByKicks(h);
        ArcadeTest.waitPhase(h, 16, 15000);
        h.tap(ArcadeTest.OK);
        h.waitUntil("name entry", 10000, () -> h.getInt("modeState") == 50);
        int score = h.getInt("arcadeScore");
        assertEquals(score / 10, h.getInt("gold"));           // credited as the entry opens
        // Bit 0 is stage mode and bit 4 is fighter 0. The same mask appears for fighter 2 in the
        // direct test below.
        assertEquals(0b11101, h.getInt("awardedMask"));      // stage mode and fighter 0 unlocked
        assertEquals(1, ((byte[][]) h.get("board"))[2][3]);   // a costume of fighter 2 on sale
        assertEquals(3, h.getInt("messageCount"));

        // An all-empty name is refused, so entryState stays 0.
        h.tap(ArcadeTest.OK);                                 // no name yet: refused
        assertEquals(0, h.getInt("entryState"));
        // A, 9, B, A; then '-' on the second slot clears it and the rest
        for (int k : new int[] {EmulatorHarness.UP, EmulatorHarness.RIGHT, EmulatorHarness.DOWN, EmulatorHarness.RIGHT,
                EmulatorHarness.UP, EmulatorHarness.UP, EmulatorHarness.RIGHT, EmulatorHarness.UP}) {
            h.tap(k);
        }
        assertArrayEquals(new byte[] {0, 35, 1, 0}, (byte[]) h.get("nameLetterIndex"));
        // Two LEFT taps reach slot 1, and UP past index 35 empties it along with every slot after
        // it.
        h.tap(EmulatorHarness.LEFT);
        h.tap(EmulatorHarness.LEFT);
        h.tap(EmulatorHarness.UP);
        assertArrayEquals(new byte[] {0, -1, -1, -1}, (byte[]) h.get("nameLetterIndex"));
        h.tap(EmulatorHarness.RIGHT);                         // no moving past an empty slot
        assertEquals(1, h.getInt("cursorPos"));
        // DOWN on the empty slot gives 35 and a second DOWN gives 34, which makes the name "A8"
        // from indices {0, 34}.
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.DOWN);                          // '9', then '8'
        h.tap(ArcadeTest.OK);
        h.waitUntil("ending", 5000, () -> (Boolean) h.get("endingShown"));
        assertEquals(true, h.get("victoryScreen"));              // the clear ending, not game over
        int[] arcade = ((int[][]) h.get("scoreValues"))[0];
        String[] names = ((String[][]) h.get("scoreNames"))[0];
        int rank = 0;
        // Walks down the descending table past every higher score, so rank lands on the new entry.
        // If equal scores were already present it lands on the first of them.
        while (arcade[rank] > score) {
            rank++;
        }
        assertEquals(score, arcade[rank]);
        assertEquals("A8", names[rank]);
        // Table 3 ranks fighters by total score, so fighter 2 heads it with this score, named "2".
        assertEquals(score, ((int[][]) h.get("scoreValues"))[3][0]);   // fighter 2's total leads
        assertEquals("2", ((String[][]) h.get("scoreNames"))[3][0]);

        h.waitFrames(5);
        h.tap(ArcadeTest.FIRE);
        h.waitUntil("main menu", 15000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
        h.waitUntil("message", 5000, () -> h.getInt("messageState") == 2);
        h.waitFrames(2);
        // More than 1000 pixels of that grey can only come from the message box drawn over the
        // menu.
        assertTrue(pixels(h, 0x393939) > 1000);               // the message box over the menu

        // Everything checked next has to come back from storage in the new harness.
        EmulatorHarness again = h.restart();
        CustomiseTest.toMainMenu(again);
        assertEquals(0b11101, again.getInt("awardedMask"));
        assertEquals(score / 10, again.getInt("gold"));
        assertEquals("A8", ((String[][]) again.get("scoreNames"))[0][rank]);
        again.tap(ArcadeTest.FIRE);
        again.waitUntil("play menu", 5000, () -> again.getInt("currentMenu") == 15);
        again.waitFrames(3);
        // Each badge covers exactly 64 pixels. The green one marks stage mode as new and the grey
        // one marks customise as locked.
        assertEquals(64, pixels(again, 0x40C040));            // stage mode: the NEW badge
        assertEquals(64, pixels(again, 0x808080));            // customise still locked
        // Stage mode sits three rows down the play menu, and choosing it sets playMode 4.
        for (int k = 0; k < 3; k++) {
            again.tap(EmulatorHarness.DOWN);
        }
        again.tap(ArcadeTest.FIRE);
        again.waitUntil("stage mode", 5000, () -> again.getInt("playMode") == 4);
        again.stop();
    }

    @Test
    public void eachClearUnlocksTheNextFighterButOne() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        h.waitScene(50, 30000);
        int[] order = {2, 5, 0, 1, 3, 4, 6, 7};               // unlockOrder: the unlock order
        for (int k = 0; k < 8; k++) {
            // Each round restarts from 0b1100, so the mask shows only what one clear adds.
            h.set("awardedMask", 0b1100);
            h.set("arcadeFighter", order[k]);
            h.call("awardClearRewards", 3);
            int mask = h.getInt("awardedMask");
            // The addition binds before the shift, so the expected mask is 0b1101 with bit k+4
            // added. For k=0 that is 0b1101 | 0b10000 = 0b11101. The last two fighters in the
            // order add only bit 0.
            assertEquals(k < 6 ? 0b1101 | 1 << k + 4 : 0b1101, mask);
            if (k < 6) {
                // The bit added by clearing with order[k] awards the fighter two places later,
                // order[k+2], so fighter 2 (k=0) opens fighter 0.
                assertEquals(true, h.call("isAwarded", order[k + 2]));
            }
        }
        h.set("awardedMask", 0b1100);
        h.set("storyFighter", 5);
        h.call("awardClearRewards", 2);                             // story: customise, and fighter 1
        // Starting from 0b1100, the story clear adds bits 1 and 5, giving 0b101110.
        assertEquals(0b101110, h.getInt("awardedMask"));
        assertEquals(1, ((byte[][]) h.get("board"))[5][4]);   // the second costume on sale after two clears
        h.stop();
    }
}

/*
 * Checks that stage-mode progress saved through StageModeTestSupport outlives an emulator restart
 * and is loaded by Continue, then that a health pickup adds the expected amount. The first harness
 * only writes the save. The restarted one must read every value back from storage before the
 * player walks to the pickup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Saved stage-mode progress survives a restart, is continued from menu 38, and a pickup heals. */
public class StageSaveTest {
    @Test
    public void continueRestoresTheSavedRunAndPickupHeals() throws Exception {
        EmulatorHarness first = EmulatorHarness.start();
        new StageModeTestSupport(first).toMainMenu().saveProgress(5, 40, 0, 2, 2, 90000, 1, false);
        // After the restart only the stored record can supply the values checked below.
        EmulatorHarness h = first.restart();
        StageModeTestSupport s = new StageModeTestSupport(h).toMainMenu();
        assertEquals(38, s.openStageMode());
        s.continueRun();
        // The expected values follow the first seven arguments of saveProgress in order: fighter
        // 5, health 40, chapter 0, stage 2, 2 continues, play time 90000 and costume 1.
        assertArrayEquals(new int[] { 5, 40, 0, 2, 2, 90000, 1 }, new int[] { h.getInt("stageFighter"), s.health(s.player()),
                h.getInt("stageChapter"), h.getInt("stageNumber"), h.getInt("continuesLeft"), h.getInt("stagePlayTime"),
                h.getInt("chosenCostume") });

        // chapter 1 stage 2 brings a health pickup with its first wave, on the ground at x 0
        h.waitUntil("pickup", 10000, () -> (Boolean) h.get("pickupActive") || h.getInt("pickupTextTimer") > 0);
        // The wait above also ends when only the pickup text is running, which means the player
        // already touched it, so the walk is skipped.
        if ((Boolean) h.get("pickupActive")) {
            int[] pos = (int[]) h.get(s.player(), "position");
            // The pickup lies at x 0, so a player left of it walks right and any other walks left.
            int key = pos[0] < 0 ? EmulatorHarness.RIGHT : EmulatorHarness.LEFT;
            h.press(key);
            // The low 8 bits of x are shifted away before the check, so walking stops within 8
            // units of 0.
            h.waitUntil("pickup taken", 10000, () -> !(Boolean) h.get("pickupActive") || Math.abs(pos[0] >> 8) <= 8);
            h.release(key);
            h.waitUntil("healed", 5000, () -> !(Boolean) h.get("pickupActive"));
        }
        // +30 and +10 per level (options default to level 1)
        assertEquals(80, s.health(s.player()));
    }
}

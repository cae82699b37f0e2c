/*
 * Continues a saved run at chapter 2, stage 3, clears it and enters a name. It checks that the
 * play time tops the times table and that the ending leads to the main menu. It also checks that
 * record 2 is reset, so stage mode opens the fighter select, menu 21, instead of the continue menu
 * 38.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Beating chapter 3 ranks the play time, and the finished run is no longer offered to continue. */
public class StageEndTest {
    @Test
    public void lastChapterRanksTheTimeAndResetsProgress() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        StageModeTestSupport s = new StageModeTestSupport(h).toMainMenu();
        s.saveProgress(2, 100, 2, 3, 3, 100000, 0, true);
        assertEquals(38, s.openStageMode());
        s.continueRun();
        int waves = ((byte[]) h.get("stageScript"))[0];
        for (int w = 0; w < waves; w++) {
            s.clearWave();
        }
        s.winBoss();
        h.waitUntil("name entry", 10000, () -> h.getInt("modeState") == 170);
        int time = h.getInt("stagePlayTime");
        // UP and then FIRE finish the name entry.
        h.tap(EmulatorHarness.UP);
        h.tap(EmulatorHarness.FIRE);
        // the times table ranks the lowest first; the defaults are 10 to 12 minutes
        h.waitUntil("ranked", 5000, () -> ((int[][]) h.get("scoreValues"))[2][0] == time);
        h.waitUntil("ending", 5000, () -> (Boolean) h.get("endingShown"));
        h.tap(EmulatorHarness.FIRE);
        h.waitUntil("main menu", 20000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
        // Progress is back to fighter 2, 100 hp, chapter 0, stage 1, three continues and play time
        // 0.
        assertArrayEquals(new int[] { 2, 100, 0, 1, 0, 0, 3, 0, 0 }, s.record2());
        assertEquals(21, s.openStageMode());
    }
}

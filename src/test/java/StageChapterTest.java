/*
 * Saves a run at chapter 0, stage 3, with fighter 2, 70 hp and one continue, then continues it and
 * clears every wave and the boss with the cheat. It then checks that record 2 holds chapter 1,
 * stage 1, with 100 hp and three continues, and that play goes on there with the play time kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Beating the last boss of a chapter saves the next chapter and loads it. */
public class StageChapterTest {
    @Test
    public void lastBossOfChapterOneStartsChapterTwo() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        StageModeTestSupport s = new StageModeTestSupport(h).toMainMenu();
        s.saveProgress(2, 70, 0, 3, 1, 100000, 0, true);
        assertEquals(38, s.openStageMode());
        s.continueRun();
        // Byte 0 of the stage script is its wave count.
        int waves = ((byte[]) h.get("stageScript"))[0];
        for (int w = 0; w < waves; w++) {
            s.clearWave();
        }
        s.winBoss();
        // By scene 70, record 2 already holds the next chapter.
        h.waitScene(70, 10000);
        // fresh health and continues, the play time kept
        int time = h.getInt("stagePlayTime");
        assertArrayEquals(new int[] { 2, 100, 1, 1, 0, 0, 3, time, 0 }, s.record2());
        s.waitPlaying();
        assertArrayEquals(new int[] { 1, 1, 3, time }, new int[] { h.getInt("stageChapter"), h.getInt("stageNumber"),
                h.getInt("continuesLeft"), h.getInt("stagePlayTime") });
        // stageState 0 is where a newly loaded stage starts.
        assertEquals(0, s.stageState());
    }
}

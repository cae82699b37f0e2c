/*
 * With no continue left and 1 hp, the first hit ends the run at modeState 160. Record 2 goes back
 * to chapter 0, stage 1, before the ending, and afterwards stage mode opens straight on the
 * fighter select, menu 21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Losing all health with no continue left ends the run, and its progress is reset. */
public class StageGameOverTest {
    @Test
    public void noContinueLeftIsGameOver() throws Exception {
        StageModeTestSupport s = new StageModeTestSupport(EmulatorHarness.start()).toMainMenu().playLowHealth(0);
        EmulatorHarness h = s.h;
        h.waitUntil("game over", 40000, () -> h.getInt("modeState") == 160);
        // the finished run is not offered to continue, now or after a restart
        assertEquals(0, s.record2()[2]);
        assertEquals(1, s.record2()[3]);
        h.waitUntil("ending", 5000, () -> (Boolean) h.get("endingShown"));
        h.tap(EmulatorHarness.FIRE);
        h.waitUntil("main menu", 20000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
        assertEquals(21, s.openStageMode());
    }
}

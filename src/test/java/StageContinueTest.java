/*
 * With one continue and 1 hp, the first hit downs the player. The continue prompt, stageState 8,
 * appears with the continue already taken off and saved. SOFT_LEFT then replays the same wave with
 * the player back at 100 hp.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Losing all health with a continue left: the continue prompt, and the wave again. */
public class StageContinueTest {
    @Test
    public void continueSpendsOneAndReplaysTheWave() throws Exception {
        StageModeTestSupport s = new StageModeTestSupport(EmulatorHarness.start()).toMainMenu().playLowHealth(1);
        EmulatorHarness h = s.h;
        h.waitUntil("continue prompt", 40000, () -> s.stageState() == 8);
        int wave = h.getInt("waveIndex");
        assertEquals(0, h.getInt("continuesLeft"));
        assertEquals(0, s.record2()[6]);
        h.tap(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("wave again", 10000, () -> s.stageState() == 2);
        assertEquals(wave, h.getInt("waveIndex"));
        // The whole wave is back, not only the enemies still standing.
        assertEquals(s.waveSize(), h.getInt("activeFighters"));
        assertEquals(100, s.health(s.player()));
    }
}

/*
 * Starts stage mode with no saved run, picks fighter 2 and walks chapter 0, stage 1. It checks
 * that each wave's size matches the stage table and that the boss is the last entry of the
 * chapter's list and waits out the round intro. It also checks that beating the boss loads stage
 * 2, saves it and makes the player hurtable again. The chapter data is read from AngleMath through
 * the game's own class loader, so it is the same array object that the game uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage mode from a new game: chapter 1 stage 1, its waves and boss, then stage 2. */
public class StageModeTest {
    @Test
    public void newGameClearsStageOne() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        StageModeTestSupport s = new StageModeTestSupport(h).toMainMenu();
        // no saved progress: straight to the fighter select
        assertEquals(21, s.openStageMode());
        // Two RIGHTs move from cell 0 to fighter 2 and FIRE picks it. The second FIRE, ten frames
        // later, takes the first costume.
        h.tap(EmulatorHarness.RIGHT);
        h.tap(EmulatorHarness.RIGHT);
        h.tap(EmulatorHarness.FIRE);
        h.waitFrames(10);
        h.tap(EmulatorHarness.FIRE);
        s.waitPlaying();
        assertEquals(2, h.getInt("stageFighter"));
        assertEquals(0, h.getInt("stageChapter"));
        assertEquals(1, h.getInt("stageNumber"));
        assertEquals(3, h.getInt("continuesLeft"));
        assertEquals(100, s.health(s.player()));
        Class<?> tables = Class.forName("AngleMath", true, h.game().getClassLoader());
        // stageScripts is indexed by fighter and then by chapter, so [2][0] is fighter 2's chapter
        // 0. It is compared by identity.
        byte[][] chapter = ((byte[][][][]) tables.getField("stageScripts").get(null))[2][0];
        assertSame(chapter, h.get("chapterScript"));

        // each wave brings the enemies of its table entry; the last one leads to the boss
        int waves = chapter[1][0];
        for (int w = 0; w < waves; w++) {
            h.waitUntil("wave " + w, 20000, () -> s.stageState() == 2 && h.getInt("activeFighters") > 0);
            assertEquals(w, h.getInt("waveIndex"));
            assertEquals(s.waveSize(), h.getInt("activeFighters"));
            // the field holds this wave only: the fallen of the last one have left it
            assertEquals(s.waveSize(), ((int[]) h.get("unitCounts"))[1]);
            s.clearWave();
        }
        h.waitUntil("boss entrance", 10000, () -> s.stageState() == 5);
        // The boss takes slot 3 of the stage enemies and becomes the fight's enemyFighter, and the
        // letterbox is drawn during its entrance.
        Object[] effects = (Object[]) h.get("stageEnemies");
        assertSame(effects[3], h.get("enemyFighter"));
        assertEquals(chapter[1][chapter[1].length - 1], h.getInt("enemyFighterId"));
        assertTrue(h.getInt("letterboxHeight") > 0);
        // the boss waits through the round intro like the player
        int hp = s.health(s.player());
        h.waitUntil("fight", 20000, () -> s.phase() == 4);
        assertEquals(hp, s.health(s.player()));
        s.winBoss();
        h.waitUntil("stage 2", 10000, () -> s.stageState() == 0 && h.getInt("stageNumber") == 2);
        // the new stage is saved as it starts
        assertEquals(2, s.record2()[3]);
        // Play time has been counted since the run began.
        assertTrue(h.getInt("stagePlayTime") > 0);
        // the waves can hurt the player again
        assertFalse((Boolean) h.get(s.player(), "invincible"));
    }
}

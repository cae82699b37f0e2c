/*
 * Lets the stage-mode tests drive the game through the harness h. It goes from a fresh or
 * restarted start to the main menu with stage mode unlocked and cheats on, then into the
 * stage-mode menus. From there it plays through waves and boss fights won with the cheat code.
 * saveProgress writes record 2 through the game's own save and load, so a test can start from any
 * chapter and stage, and record2 reads it back as nine ints. Call toMainMenu first, because the
 * rest expect the main menu on Play and cheatKo needs cheatsEnabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drives stage mode through the running MIDlet as a player does. Fights are won with the game's own
 * cheat code 1313 (keyPressed and update), switched on as the JAD's Cheats-Enabled does.
 */
final class StageModeTestSupport {
    final EmulatorHarness h;

    StageModeTestSupport(EmulatorHarness h) {
        this.h = h;
    }

    /** From a fresh start to the main menu; stage mode unlocked as clearing arcade does. */
    StageModeTestSupport toMainMenu() throws Exception {
        h.waitScene(50, 30000);
        // Only a first start shows the language menu. After a restart, scene 50 opens on the sound
        // prompt.
        if (h.getInt("currentMenu") == 0) {
            h.tap(EmulatorHarness.FIRE);
        }
        h.waitUntil("sound prompt", 10000, () -> h.getInt("currentMenu") == 1);
        h.tap(EmulatorHarness.SOFT_LEFT);
        h.waitScene(40, 20000);
        // '5' is tapped until the title leaves scene 40, up to 50 times, since the title only
        // takes the key once its prompt shows.
        for (int i = 0; i < 50 && h.scene() == 40; i++) {
            h.tap('5');
        }
        h.waitUntil("main menu", 20000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
        // awardSlot(0, false) makes stage mode selectable on the play menu.
        h.call("awardSlot", 0, false);
        h.set("cheatsEnabled", true);
        return this;
    }

    /** Play, then the stage-mode item (cmd 53); returns the menu it opens (38 or 21). */
    int openStageMode() throws Exception {
        h.tap(EmulatorHarness.FIRE);
        h.waitUntil("play menu", 10000, () -> h.getInt("currentMenu") == 15);
        // Three DOWNs from Arcade on row 1 reach stage mode.
        for (int i = 0; i < 3; i++) {
            h.tap(EmulatorHarness.DOWN);
        }
        h.tap(EmulatorHarness.FIRE);
        // The result is 38 when record 2 holds a run to continue, and 21, the fighter select, when
        // it does not.
        h.waitUntil("stage-mode menu", 10000, () -> h.getInt("currentMenu") == 38 || h.getInt("currentMenu") == 21);
        return h.getInt("currentMenu");
    }

    /** Menu 38, second item: continue the saved run. */
    void continueRun() throws Exception {
        // DOWN moves from the first row of menu 38 to its continue row.
        h.tap(EmulatorHarness.DOWN);
        h.tap(EmulatorHarness.FIRE);
        waitPlaying();
    }

    void waitPlaying() throws Exception {
        // Playing means scene 60, modeState 150 and a player object in place.
        h.waitUntil("stage mode", 30000, () -> h.scene() == 60 && h.getInt("modeState") == 150 && h.get("playerRef") != null);
    }

    /**
     * Stores this progress in record 2 with the game's own writer and, unless a restart is to read
     * it, loads it back as the start does.
     */
    void saveProgress(int fighter, int hp, int chapter, int stage, int continues, int timeMs, int costume, boolean load) throws Exception {
        // the NEW badge, cleared (and saved with the options) by the first stage-mode start
        h.set("hasBgm", false);
        // The cleared hasBgm is written with the options record before record 2.
        h.call("saveOptionsRecord");
        // These are the first eight ints in record2 order, and the ninth, the costume, is saved
        // from chosenCostume.
        h.set("stageRecord", new int[] { fighter, hp, chapter, stage, 0, 0, continues, timeMs });
        h.set("chosenCostume", costume);
        h.call("saveStatsRecord");
        if (load) {
            h.call("loadStatsRecord");
        }
    }

    /** Continues a saved run in chapter 1 stage 2 with 1 hp, so the first hit downs the player. */
    StageModeTestSupport playLowHealth(int continues) throws Exception {
        // The run is fighter 5 with 1 hp, at chapter 0, stage 2, with 5000 ms played.
        saveProgress(5, 1, 0, 2, continues, 5000, 0, true);
        assertEquals(38, openStageMode());
        continueRun();
        return this;
    }

    /** Record 2 as stored: fighter, hp, chapter, stage, 0, 0, continues, play time, costume. */
    int[] record2() throws Exception {
        java.io.ByteArrayInputStream in = (java.io.ByteArrayInputStream) h.call("loadRecord", 2);
        // Nine little-endian ints take 36 bytes. read() gives 0 to 255, so only the top byte sets
        // the sign.
        int[] r = new int[9];
        for (int i = 0; i < 9; i++) {
            r[i] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
        }
        return r;
    }

    int stageState() throws Exception {
        return h.getInt("stageState");
    }

    int phase() throws Exception {
        return h.getInt("phase");
    }

    Object player() throws Exception {
        return h.get("playerRef");
    }

    int health(Object actor) throws Exception {
        return (Integer) h.get(actor, "health");
    }

    void cheatKo() throws Exception {
        // Each character is tapped as its own key code, and the game acts on the code only while
        // cheatsEnabled is set.
        for (char c : "1313".toCharArray()) {
            h.tap(c);
        }
    }

    /** Waits until the current wave is down, all of it (the drop-ins landed), then KOs it. */
    void clearWave() throws Exception {
        int wave = h.getInt("waveIndex");
        int stage = h.getInt("stageNumber");
        // The wait is true only in stageState 2, with at least one of the nine enemy slots active
        // and alive, and none of them in action 7.
        h.waitUntil("wave on the ground", 20000, () -> {
            if (stageState() != 2) {
                return false;
            }
            Object[] effects = (Object[]) h.get("stageEnemies");
            boolean alive = false;
            for (int i = 0; i < 9; i++) {
                if ((Boolean) h.get(effects[i], "active") && health(effects[i]) > 0) {
                    alive = true;
                    if ((Integer) h.get(effects[i], "action") == 7) {
                        return false;
                    }
                }
            }
            return alive;
        });
        // The cheat knocks out the standing wave. The wait ends on the next wave, the next stage,
        // or any other stage state, such as the boss entrance after the last wave.
        cheatKo();
        h.waitUntil("next wave", 20000, () -> h.getInt("waveIndex") != wave || h.getInt("stageNumber") != stage || stageState() != 2);
    }

    /** Wins the boss fight once it has started, through the result panel. */
    void winBoss() throws Exception {
        // The boss fight is stageState 6 with phase 4 running.
        h.waitUntil("boss fight", 30000, () -> stageState() == 6 && phase() == 4);
        cheatKo();
        h.waitUntil("result panel", 30000, () -> phase() == 16);
        // SOFT_LEFT closes the result panel, phase 16.
        h.tap(EmulatorHarness.SOFT_LEFT);
        // Any of three things ends the wait: leaving scene 60, leaving modeState 150, or reaching
        // stageState 7.
        h.waitUntil("boss beaten", 20000, () -> h.scene() != 60 || h.getInt("modeState") != 150 || stageState() == 7);
    }

    /** The enemies of the current wave as the stage table defines them: {side, type} pairs. */
    int waveSize() throws Exception {
        byte[] level = (byte[]) h.get("stageScript");
        // waveOffset points at the current wave's entry, whose first byte is its enemy count.
        int n = level[h.getInt("waveOffset")];
        assertTrue(n > 0);
        return n;
    }
}

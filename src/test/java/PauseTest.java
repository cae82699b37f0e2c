/*
 * Covers pausing a fight in two ways. The first is the pause menu's resume, help, options and quit
 * rows. The second is a pause forced by calling hideNotify on the game canvas, which only the '5'
 * key ends. Both methods share the static h and run in name order. Method a starts the game and
 * ends back on the main menu, which b needs in order to start its own fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu in a fight, and the pause a system interruption (hideNotify) makes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends PlayerTestBase {

    /** Main menu -> Play -> Arcade -> fighter 2 (unlocked at first start) and its first costume. */
    private static void startArcadeFight() throws Exception {
        // This needs the main menu with the cursor on Play. SELECT opens Play, then SELECT takes
        // Arcade on its first row.
        assertMenu(2, 1);
        key(SELECT);
        key(SELECT);
        waitMenu(18);
        // Two RIGHTs move from cell 0 to fighter 2's cell. The next two SELECTs take the fighter
        // and its first costume.
        key(RIGHT);
        key(RIGHT);
        key(SELECT);
        key(SELECT);
        h.waitScene(60, 20000);
        // Icon 8 on the right soft key shows that the fight is running and that BACK will pause
        // it.
        h.waitUntil("the fight takes the pause key", 20000, () -> h.getInt("rightSoftkeyIcon") == 8);
    }

    /** The fight's clock: updateBattle adds each frame's time to it. */
    private static int fightClock() throws Exception {
        return h.getInt("fightTime");
    }

    @Test
    public void a_pauseMenuResumesShowsHelpAndOptionsAndQuits() throws Exception {
        firstStartToMainMenu();
        startArcadeFight();
        int[] fight = h.frame();
        // BACK pauses, showing menu 9 over the fight on row 1.
        key(BACK);
        assertMenu(9, 1);
        repainted(fight);
        // Row 2 is help, row 3 is options (menu 39), row 1 is resume and row 4 is quit (menu 32).
        down(2);
        key(SELECT);
        assertMenu(33, 1);
        assertEquals("arcade help text", 682, ((int[][]) h.get("textLines"))[0][0]);
        key(BACK);
        assertMenu(9, 2);
        down(3);
        key(SELECT);
        assertMenu(39, 1);
        key(RIGHT);
        assertEquals(2, h.getInt("soundMode"));
        key(BACK);
        assertMenu(9, 3);
        // Leaving the pause options writes the options record at once.
        assertEquals("sound saved", 2, record(1)[17]);
        down(1);
        key(SELECT);
        h.waitScene(60, 3000);
        // The arena's track id is 32770 plus arenaIndex, so arena 3, for example, waits for track
        // 32773.
        int arena = 32770 + h.getInt("arenaIndex");
        h.waitUntil("arena music", 3000, () -> h.getInt("currentTrack") == arena);
        int time = fightClock();
        h.waitFrames(5);
        assertTrue("play goes on", fightClock() > time);
        key(BACK);
        down(4);
        key(SELECT);
        assertMenu(32, 1);
        key(BACK); // "No"
        assertMenu(9, 4);
        key(SELECT);
        key(SELECT); // "Yes"
        waitMenu(2);
        // Quitting through Yes sets playMode to -1.
        assertEquals(-1, h.getInt("playMode"));
    }

    @Test
    public void b_systemInterruptionPausesUntilTheResumeKey() throws Exception {
        startArcadeFight();
        Object canvas = h.get("instance");
        // hideNotify is invoked by reflection, in the way the platform calls it when the canvas is
        // hidden.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        // Bit 2 of flags holds the pause, and the audio is suspended along with it.
        assertEquals("paused", 2, h.getInt("flags") & 2);
        assertTrue("audio suspended", (Boolean) h.get("audioSuspended"));
        int[] fight = h.frame();
        repainted(fight);
        int time = fightClock();
        // SELECT and BACK are taken but change nothing, so the clock and the pause bit stay as
        // they were.
        key(SELECT); // only '5' resumes
        key(BACK);
        h.waitFrames(5);
        assertEquals(time, fightClock());
        assertEquals(2, h.getInt("flags") & 2);
        key('5');
        assertEquals(0, h.getInt("flags") & 2);
        // The check compares with false through equals, since get returns a Boolean object.
        assertEquals("audio back", false, h.get("audioSuspended"));
        assertEquals(60, h.scene());
        h.waitFrames(5);
        assertNotEquals("play goes on", time, fightClock());
    }
}

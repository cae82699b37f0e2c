/*
 * Plays one first start of the MIDlet through its menus, key by key, and checks what the game
 * holds and saves after each step. The test methods share the static harness h from
 * PlayerTestBase. NAME_ASCENDING makes them run from a to g, so each one starts on the screen and
 * cursor that the one before it left. Method a starts the emulator, c restarts it and ends on the
 * main menu, d and e end on the main menu with the cursor on Help, f ends on Records, and g ends
 * the MIDlet. None of them can run alone, since only a sets h.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One first start, in play order: launch, language, sound prompt, menus, help, records, exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends PlayerTestBase {

    @Test
    public void a_launchSeedsTheStoreAndShowsTheLanguageMenu() throws Exception {
        h = EmulatorHarness.start();
        h.waitScene(10, 10000);
        // The loading screen is captured before any menu exists, so the repaint check below proves
        // that the menu frame differs from it.
        int[] loading = repainted(null);
        waitMenu(0);
        repainted(loading); // the menu is painted without waiting for a key
        // The false argument means the store must already exist, created by the game's own start
        // and not by this open.
        RecordStore store = RecordStore.openRecordStore("Tekken2DRMS", false);
        assertEquals("seeded records", 5, store.getNumRecords());
        store.closeRecordStore();
        // Each of the five seeded slots reads back as zero bytes, which is the empty array
        // record() returns for a record without data.
        for (int slot = 0; slot < 5; slot++) {
            assertEquals("nothing saved yet in slot " + slot, 0, record(slot).length);
        }
    }

    @Test
    public void b_firstStartLanguageIsSaved() throws Exception {
        key(SELECT);
        // Menu 1 is the sound prompt. The language chosen on menu 0, with the cursor on 0, is
        // stored at once as the first byte of record 1.
        waitMenu(1);
        assertEquals(0, h.getInt("chosenPack"));
        assertEquals("language byte of the options record", 0, record(1)[0]);
    }

    @Test
    public void c_soundPromptAnswerTakesEffectAndIsKept() throws Exception {
        key(RIGHT); // sound off -> on: the menu music is asked for at once
        // Sound goes straight from 0 to 2, and 67 is the label id the prompt then shows.
        assertEquals(2, h.getInt("soundMode"));
        assertEquals("label", 67, h.getInt("soundModeLabel"));
        h.waitUntil("menu music", 3000, () -> h.getInt("currentTrack") == 0x8000);
        // The row below sound is vibration, and RIGHT turns it on.
        key(DOWN);
        key(RIGHT);
        assertTrue("vibration on", (Boolean) h.get("vibrationEnabled"));
        key(SELECT);
        // Answering the prompt writes the options record, with sound at byte 17 and vibration at
        // byte 20.
        byte[] options = record(1);
        assertEquals("sound mode", 2, options[17]);
        assertEquals("vibration", 1, options[20]);
        titleToMainMenu();
        // a later start skips the language menu and asks again, with the kept answer
        h = h.restart();
        waitMenu(1);
        assertEquals(2, h.getInt("soundMode"));
        assertTrue((Boolean) h.get("vibrationEnabled"));
        // SELECT keeps the shown answer and moves on through splash and title, ending on the main
        // menu that d needs.
        key(SELECT);
        titleToMainMenu();
    }

    @Test
    public void d_menusMoveSelectAndGoBackThroughTheHistory() throws Exception {
        // Main menu rows run from 1 to 5 and the cursor starts on 1. UP from 1 wraps to 5, and
        // DOWN from 5 wraps back to 1.
        assertMenu(2, 1);
        key(UP); // wraps to the last row
        assertMenu(2, 5);
        key(DOWN);
        assertMenu(2, 1);
        key(BACK); // the main menu has no back command
        assertMenu(2, 1);
        int[] main = h.frame();
        key(EmulatorHarness.FIRE); // Play
        // FIRE opens Play, menu 15, on its first row, and the frame must change.
        repainted(main);
        assertMenu(15, 1);
        down(2);
        // BACK pops the history and restores the main menu's cursor 1, not the row the Play menu
        // had.
        key(BACK);
        assertMenu(2, 1);
        down(4); // Help -> mode help -> the first mode's page
        key(SELECT);
        assertMenu(4, 1);
        down(2);
        key(SELECT);
        assertMenu(17, 1);
        // In the mode-help list, '5' opens the page of the row under the cursor just as SELECT
        // does in e, landing on page 24 with cursor 0.
        key('5');
        assertMenu(24, 0);
        // Each BACK restores the cursor saved for that level: row 1 on 17, row 2 on Help, and row
        // 4 on the main menu, where e starts.
        key(BACK);
        assertMenu(17, 1);
        key(BACK);
        assertMenu(4, 2);
        key(BACK);
        assertMenu(2, 4);
    }

    @Test
    public void e_helpPagesShowTheirTexts() throws Exception {
        // Opens Help, menu 4, from row 4, where d left the cursor.
        key(SELECT);
        // Each help row opens its page with cursor 0, and the page puts its text id first in
        // textQueue. For example, row 3 opens page 23 with text 158.
        int[][] help = { { 1, 22, 40 }, { 3, 23, 158 }, { 4, 5, 722 } }; // row, page, text
        for (int[] page : help) {
            down(page[0]);
            key(SELECT);
            assertMenu(page[1], 0);
            assertEquals(page[2], ((int[]) h.get("textQueue"))[0]);
            key(BACK);
        }
        // Row 2 is the mode-help list, menu 17. Its rows 1 to 5 open pages 24, 25, 26, 28 and 29,
        // with text ids 649 to 653 in row order.
        down(2);
        key(SELECT);
        int[] pages = { 24, 25, 26, 28, 29 };
        for (int i = 0; i < pages.length; i++) {
            down(i + 1);
            key(SELECT);
            assertMenu(pages[i], 0);
            assertEquals(649 + i, ((int[]) h.get("textQueue"))[0]);
            // Only the last page, 29, is used for the scrolling check.
            if (i == 4) {
                scrollsWithinTheText();
            }
            key(BACK);
        }
        // Two BACKs go from the mode-help list to Help, then from Help to the main menu, with
        // cursor 4 restored.
        key(BACK);
        key(BACK);
        assertMenu(2, 4);
    }

    /** A text longer than the page scrolls while up/down is held and stops at both ends. */
    private static void scrollsWithinTheText() throws Exception {
        int rows = h.getInt("visibleLines");
        h.set("textLineCount", rows + 2); // as a text two lines longer than the page
        // With two extra lines the scroll range is 0 to 2. For example, visibleLines 8 gives
        // textLineCount 10, and scrollLine stops at 2 however many DOWNs follow.
        key(DOWN);
        assertTrue(h.getInt("scrollLine") > 0);
        key(DOWN);
        key(DOWN);
        assertEquals(2, h.getInt("scrollLine"));
        key(UP);
        key(UP);
        key(UP);
        // Three UPs from 2 clamp at 0, the top.
        assertEquals(0, h.getInt("scrollLine"));
    }

    @Test
    public void f_recordsPageThroughTheFourDefaultTables() throws Exception {
        // Row 3 of the main menu is Records, menu 30.
        down(3);
        key(SELECT);
        assertMenu(30, 0);
        // There are four tables: 0 and 1 hold the same default scores, 2 holds the first ten
        // defaultTimes, and 3 holds eight zeros.
        int[][] tables = (int[][]) h.get("scoreValues");
        assertArrayEquals(new int[] { 5000, 4200, 2600, 1200, 900, 700, 300, 140, 100, 50 }, tables[0]);
        assertArrayEquals(tables[0], tables[1]);
        assertArrayEquals(Arrays.copyOf((int[]) h.get("defaultTimes"), 10), tables[2]);
        assertArrayEquals(new int[8], tables[3]);
        assertEquals("T118", ((String[][]) h.get("scoreNames"))[0][0]);
        int[] before = h.frame();
        // RIGHT steps the shown table 0 to 1 to 2 to 3, then wraps to 0, and each step must
        // repaint.
        for (int table : new int[] { 1, 2, 3, 0 }) {
            key(RIGHT);
            assertEquals(table, h.getInt("scoreCategory"));
            before = repainted(before);
        }
        // LEFT from 0 wraps the other way, to 3.
        key(LEFT);
        assertEquals(3, h.getInt("scoreCategory"));
        key(BACK);
        assertMenu(2, 3);
    }

    @Test
    public void g_exitAsksAndEndsTheMidlet() throws Exception {
        // Row 5 is Exit, which opens the confirm menu 7.
        down(5);
        key(SELECT);
        assertMenu(7, 0);
        key(BACK); // "No"
        assertMenu(2, 5);
        key(SELECT);
        h.press(SELECT); // "Yes": the last key this run takes
        // The run is over once the MIDlet context is gone and the game loop flags read 0.
        waitMidletEnded();
    }
}

/*
 * Walks the Options menu, menu 3, as a player would. It checks each option's values and label ids
 * in both directions, what the options record keeps across a restart, the language menu opened
 * from Options, and the reset with its confirm. Like MenuTest, it shares the static h, and
 * NAME_ASCENDING orders the methods. Method a starts and restarts the game, and b and c go on from
 * the Options menu that a leaves open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Options menu (3): the options, the language from Options, and the reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends PlayerTestBase {

    /** Steps the option on the given row with the keys and checks value and label after each step. */
    private static void cycle(int row, int key, String value, String label, int[][] steps) throws Exception {
        // down takes an absolute row, so cycle works wherever the cursor is. Each steps entry is
        // the pair of value and label id expected after one more press of the key.
        down(row);
        for (int[] step : steps) {
            key(key);
            assertEquals(value, step[0], h.getInt(value));
            assertEquals(label, step[1], h.getInt(label));
        }
    }

    @Test
    public void a_optionsCycleWithTheirLabelsAndAreKeptAfterARestart() throws Exception {
        firstStartToMainMenu();
        // Row 2 of the main menu opens Options on row 1.
        down(2);
        key(SELECT);
        assertMenu(3, 1);
        int[] before = h.frame();
        // sound: off and on only (1, effects only, is skipped both ways)
        cycle(1, RIGHT, "soundMode", "soundModeLabel", new int[][] { { 2, 67 } });
        before = repainted(before);
        cycle(1, RIGHT, "soundMode", "soundModeLabel", new int[][] { { 0, 680 } });
        cycle(1, LEFT, "soundMode", "soundModeLabel", new int[][] { { 2, 67 } });
        down(2);
        // Row 2 is vibration, and SELECT turns it on from its first-start value of off.
        key(SELECT);
        assertTrue((Boolean) h.get("vibrationEnabled"));
        key(LEFT);
        assertFalse((Boolean) h.get("vibrationEnabled"));
        key(RIGHT);
        // rounds to win 1-5, round time 30/45/60 s/none, level 0-2: right or select forward, left back
        cycle(4, SELECT, "roundsOption", "roundsLabel", new int[][] { { 2, 101 }, { 3, 102 }, { 4, 103 }, { 0, 99 } });
        cycle(4, LEFT, "roundsOption", "roundsLabel", new int[][] { { 4, 103 } });
        // Round time goes 1, 2, 3, then wraps to 0, and 710 is the label for value 3.
        cycle(5, RIGHT, "roundTimeOption", "roundTimeLabel", new int[][] { { 1, 109 }, { 2, 110 }, { 3, 710 }, { 0, 108 } });
        cycle(5, LEFT, "roundTimeOption", "roundTimeLabel", new int[][] { { 3, 710 } });
        // The level has three values. Starting from 1, RIGHT gives 2 and then wraps to 0, and LEFT
        // from 0 wraps to 2.
        cycle(6, RIGHT, "healthBonus", "healthBonusLabel", new int[][] { { 2, 82 }, { 0, 80 } });
        cycle(6, LEFT, "healthBonus", "healthBonusLabel", new int[][] { { 2, 82 } });
        repainted(before);
        // Leaving Options writes the options record, and the main menu keeps cursor 2.
        key(BACK);
        assertMenu(2, 2);
        byte[] saved = record(1);
        // Round time, level and rounds are little-endian ints at offsets 5, 9 and 13. Sound and
        // vibration are single bytes at 17 and 20.
        assertEquals("round time", 3, intLE(saved, 5));
        assertEquals("level", 2, intLE(saved, 9));
        assertEquals("rounds", 4, intLE(saved, 13));
        assertEquals("sound", 2, saved[17]);
        assertEquals("vibration", 1, saved[20]);

        // On a later start the language menu is skipped and the sound prompt, menu 1, shows first.
        h = h.restart();
        waitMenu(1);
        key(SELECT);
        titleToMainMenu();
        down(2);
        key(SELECT);
        // Every value and label comes back from the saved record, not from the defaults.
        assertEquals(2, h.getInt("soundMode"));
        assertTrue((Boolean) h.get("vibrationEnabled"));
        assertEquals(4, h.getInt("roundsOption"));
        assertEquals(103, h.getInt("roundsLabel"));
        assertEquals(3, h.getInt("roundTimeOption"));
        assertEquals(710, h.getInt("roundTimeLabel"));
        assertEquals(2, h.getInt("healthBonus"));
        assertEquals(82, h.getInt("healthBonusLabel"));
    }

    @Test
    public void b_languageFromOptionsReturnsToOptions() throws Exception {
        // Row 3 of Options opens the language menu, menu 0.
        down(3);
        key(SELECT);
        assertMenu(0, 1); // on the language in use
        // menuCommands[0] holds the command ids of menu 0. When it is reached from Options, the
        // last id is 2, the back command.
        int[] ids = ((int[][]) h.get("menuCommands"))[0];
        assertEquals("right soft goes back", 2, ids[ids.length - 1]);
        key(BACK);
        assertMenu(3, 3);
        // This opens the menu again and SELECTs the language already in use. Options comes back on
        // row 3, with chosenPack and the saved byte still 0.
        key(SELECT);
        key(SELECT);
        assertMenu(3, 3);
        assertEquals(0, h.getInt("chosenPack"));
        assertEquals(0, record(1)[0]);
    }

    @Test
    public void c_resetAsksThenRestoresEveryDefault() throws Exception {
        // what a won arcade run leaves behind: gold, and a score in the tables
        h.set("gold", 1234);
        // saveUnlocksRecord writes gold into record 0. insertScore puts 9000 for ABCD at the head
        // of the text that record 4 holds.
        h.call("saveUnlocksRecord");
        h.call("insertScore", 9000, 1, "ABCD");
        assertTrue(new String(record(4)).startsWith("9000,ABCD,"));
        // Row 7 is the reset, which asks for confirmation on menu 35.
        down(7);
        key(SELECT);
        assertMenu(35, 0);
        key(BACK); // "No" keeps everything
        assertMenu(3, 7);
        assertEquals(4, h.getInt("roundsOption"));
        key(SELECT);
        // After Yes, the game returns by itself to Options on row 7, with every option back at its
        // default.
        key(SELECT); // "Yes"
        h.waitUntil("back on Options", 5000, () -> h.scene() == 50 && menu() == 3);
        assertEquals(7, cursor());
        assertEquals(0, h.getInt("soundMode"));
        assertFalse((Boolean) h.get("vibrationEnabled"));
        assertEquals(1, h.getInt("roundsOption"));
        assertEquals(100, h.getInt("roundsLabel"));
        assertEquals(2, h.getInt("roundTimeOption"));
        assertEquals(110, h.getInt("roundTimeLabel"));
        assertEquals(1, h.getInt("healthBonus"));
        assertEquals(81, h.getInt("healthBonusLabel"));
        // In record 0, the int at offset 64 goes back to 12 and gold at offset 68 goes back to 0.
        byte[] board = record(0);
        assertEquals("fighters 2 and 5 unlocked only", 12, intLE(board, 64));
        assertEquals("gold", 0, intLE(board, 68));
        byte[] options = record(1);
        assertEquals("language kept", 0, options[0]);
        assertEquals(2, intLE(options, 5));
        assertEquals(0, options[17]);
        // Offset 24 of record 2 is its seventh int, the continues count, which is back to 3.
        // Record 4 starts again with the default table entries.
        assertEquals("stage-mode continues", 3, intLE(record(2), 24));
        assertTrue(new String(record(4)).startsWith("5000,T118,4200,T119,"));
    }
}

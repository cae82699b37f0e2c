/*
 * Jumps the story ladder to fighter 2's last opponent and steps through the pre-fight dialogue one
 * tap at a time. It then wins the fight, reads the winner's lines, and checks the clear's score,
 * unlocks and gold. Finally it cancels the name entry, which must keep the gold but record no
 * score. line() is shared with StoryLossTest to read the line currently being typed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story: the table's opponent, the dialogue before the fight (skipped) and after the win, the clear, and a cancelled name entry. */
public class StoryTest {
    /** The line on screen once the dialogue types it (DIALOG_TYPING). */
    static String line(EmulatorHarness h) throws Exception {
        // Waiting for dialogPhase 3 means currentText holds the line whose typing has started, not
        // one that a tap just left.
        h.waitUntil("a line", 10000, () -> h.getInt("dialogPhase") == 3);
        return (String) h.get("currentText");
    }

    @Test
    public void clearStory() throws Exception {
        EmulatorHarness h = ArcadeTest.boot();
        ArcadeTest.mode(h, 2);
        h.waitUntil("grid", 10000, () -> h.getInt("boardState") == 1);
        // storyStep is set before the fighter is picked, so the ladder starts at step 5, the sixth
        // opponent.
        h.set("storyStep", 5);                              // the last of fighter 2's six opponents
        // keepRunScores is set so that storyScore can still be read after the clear.
        h.set("keepRunScores", true);
        ArcadeTest.fighter(h, 2);
        h.waitScene(60, 30000);
        assertEquals(7, h.getInt("enemyFighterId"));              // AngleMath.storyLadders[2][5]
        String[] before = (String[]) h.get("introLines");
        assertArrayEquals(new String[] {"T311", "T312"}, before);   // AngleMath.storyDialogues[2][7]
        h.waitUntil("dialogue", 10000, () -> h.getInt("phase") == 13);
        assertEquals(before[0], line(h));
        // The first tap ends typing and shows the whole line (dialogPhase 4). The second tap
        // starts the next line.
        h.tap(ArcadeTest.OK);                                 // skips the typing
        assertEquals(4, h.getInt("dialogPhase"));               // the whole line shown
        h.tap(ArcadeTest.OK);                                 // and the next one
        assertEquals(before[1], line(h));
        // The first tap completes the second line and the second tap closes the dialogue.
        h.tap(ArcadeTest.OK);
        h.tap(ArcadeTest.OK);
        ArcadeTest.waitPhase(h, 4, 15000);                    // the fight starts after the dialogue

        ArcadeTest.koByKicks(h);
        ArcadeTest.waitPhase(h, 16, 15000);
        h.tap(ArcadeTest.OK);
        ArcadeTest.waitPhase(h, 14, 10000);                   // the winner's dialogue
        assertEquals(((String[]) h.get("winLines"))[0], line(h));
        // The winner's dialogue keeps modeState at 80. Leaving it must lead to 110.
        while (h.getInt("modeState") == 80) {
            h.tap(ArcadeTest.OK);
        }
        assertEquals(110, h.getInt("modeState"));
        int score = h.getInt("storyScore");
        assertTrue(score > 1000);
        assertEquals(0b11110, h.getInt("awardedMask"));      // customise unlocked
        // Gold is the score divided by 10 in integer division, so a score of 1234 gives 123 gold.
        assertEquals(score / 10, h.getInt("gold"));

        h.tap(ArcadeTest.BACK);                               // no name: back to the main menu, gold kept
        h.waitUntil("main menu", 15000, () -> h.scene() == 50 && h.getInt("currentMenu") == 2);
        assertEquals(score / 10, h.getInt("gold"));
        // None of the story table's entries equals the score, which shows the cancelled entry
        // saved nothing.
        for (int s : ((int[][]) h.get("scoreValues"))[1]) {
            assertTrue(s != score);
        }
        h.stop();
    }
}

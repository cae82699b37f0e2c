/*
 * Plays a story fight with no input so the CPU wins, pages through the loser's dialogue, and takes
 * Continue. It checks that the rematch opens with the pre-fight dialogue and with round wins and
 * health reset. Phase values mark each step: 13 is dialogue, 4 is fight, 15 is the loser's lines
 * and 10 is continue.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Story: a lost fight, the loser's dialogue, then continue: the rematch begins with the dialogue again. */
public class StoryLossTest {
    @Test
    public void loseThenRematch() throws Exception {
        EmulatorHarness h = ArcadeTest.boot();
        ArcadeTest.mode(h, 2);
        ArcadeTest.fighter(h, 2);
        h.waitScene(60, 30000);
        // In story mode the first opponent of fighter 2 is fighter 3.
        assertEquals(3, h.getInt("enemyFighterId"));              // AngleMath.storyLadders[2][0]
        h.waitUntil("dialogue", 10000, () -> h.getInt("phase") == 13);
        // Each OK tap either finishes typing a line or moves to the next one, so the taps repeat
        // until the dialogue phase ends.
        while (h.getInt("phase") == 13) {
            h.tap(ArcadeTest.OK);
        }
        ArcadeTest.waitPhase(h, 4, 15000);
        h.waitUntil("KO", 90000, () -> h.getInt("phase") != 4);   // no defence: the CPU wins
        assertEquals(0, ArcadeTest.of(h, "playerActor", "health"));
        ArcadeTest.waitPhase(h, 15, 15000);                   // the loser's dialogue
        // The first line shown must be the first entry of loseLines.
        assertEquals(((String[]) h.get("loseLines"))[0], StoryTest.line(h));
        while (h.getInt("phase") == 15) {
            h.tap(ArcadeTest.OK);
        }
        ArcadeTest.waitPhase(h, 10, 5000);                    // continue?
        h.waitFrames(2);
        assertEquals(5, h.getInt("leftSoftkeyIcon"));               // OK = continue, No = give up
        assertEquals(4, h.getInt("rightSoftkeyIcon"));
        h.tap(ArcadeTest.OK);
        ArcadeTest.waitPhase(h, 13, 15000);                   // the rematch, its dialogue first
        // The continue leaves modeState at 80, the value it holds while a story dialogue runs.
        assertEquals(80, h.getInt("modeState"));
        // Continue clears the CPU's round wins and refills the player to 100, so the rematch
        // starts fresh.
        assertEquals(0, h.getInt("enemyRoundWins"));
        assertEquals(100, ArcadeTest.of(h, "playerActor", "health"));
        h.stop();
    }
}

/*
 * Drives the game from its first-start prompts into an arcade fight and types the cheat codes
 * there: first on a plain start, then on a start whose application properties come from a one-line
 * JAD. The cheat helper returns the enemy fighter object, so its health and action can still be
 * read after later rounds. The second half types the KO code during the next round's intro and
 * expects it to take effect only once the round starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The cheat codes work only when the MIDlet has the application property Cheats-Enabled: true. */
public class CheatTest {
    // in an arcade fight: pause, type 1717 and 1919 in the pause menu, resume, type 1313
    static Object cheat(EmulatorHarness h) throws Exception {
        // Expects a fresh start on empty record stores, as toMainMenu walks through the
        // first-start prompts.
        CustomiseTest.toMainMenu(h);
        h.tap(EmulatorHarness.FIRE);                          // Play
        h.tap(EmulatorHarness.FIRE);                          // Arcade
        // The RIGHT taps must wait for boardState 1, or they would arrive before the fighter board
        // takes them.
        h.waitUntil("cells", 10000, () -> h.getInt("boardState") == 1);
        h.tap(EmulatorHarness.RIGHT);
        h.tap(EmulatorHarness.RIGHT);                         // fighter 2
        h.tap(EmulatorHarness.FIRE);
        h.tap(EmulatorHarness.FIRE);                          // costume 0
        h.waitScene(60, 30000);
        // The scene switch alone is not enough: the codes are typed in the fight, which begins at
        // phase 4.
        h.waitUntil("fight", 20000, () -> h.getInt("phase") == 4);
        h.tap(EmulatorHarness.SOFT_RIGHT);
        // The digits must not be typed until menu 9 is up, or the fight would receive them.
        h.waitUntil("pause menu", 5000, () -> h.scene() == 50 && h.getInt("currentMenu") == 9);
        for (char c : "17171919".toCharArray()) {
            // The char widens to its code, so '1' arrives as key 49; each tap waits for
            // inputLockFrames to reach 0 first.
            h.tap(c);
        }
        h.tap(EmulatorHarness.FIRE);                          // Resume
        h.waitUntil("fight", 10000, () -> h.scene() == 60 && h.getInt("phase") == 4);
        for (char c : "1313".toCharArray()) {
            h.tap(c);
        }
        // Five frames let the game handle the last key before the enemy is read.
        h.waitFrames(5);
        return h.get("enemyFighter");
    }

    @Test
    public void onlyWithTheProperty() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        Object enemy = cheat(h);
        // Without the property, none of the codes may change anything: no gold, the default mask,
        // the fight still on, and the enemy at full health.
        assertEquals(0, h.getInt("gold"));
        assertEquals(12, h.getInt("awardedMask"));            // fighters 2 and 5 only
        assertEquals(4, h.getInt("phase"));
        assertEquals(100, h.get(enemy, "health"));
        h.stop();

        File jad = File.createTempFile("cheats", ".jad");
        jad.deleteOnExit();
        // The file holds nothing but the property line, and it is handed to the second start via
        // --propertiesjad.
        Files.write(jad.toPath(), "Cheats-Enabled: true\n".getBytes());
        EmulatorHarness on = EmulatorHarness.start("--propertiesjad", jad.getPath());
        enemy = cheat(on);
        assertEquals(5000, on.getInt("gold"));
        // 1023 is the ten low bits all set.
        assertEquals(1023, on.getInt("awardedMask"));         // both modes and every fighter
        assertEquals(1, ((byte[][]) on.get("board"))[0][3]);  // a costume more on sale
        on.waitUntil("KO", 5000, () -> on.getInt("phase") == 5);
        assertEquals(0, on.get(enemy, "health"));

        // typed during the next round's intro, while both wait frozen: the KO once the round starts
        on.waitUntil("round result", 10000, () -> on.getInt("phase") == 7);
        on.waitUntil("next round's intro", 10000, () -> on.getInt("phase") == 1);
        for (char c : "1313".toCharArray()) {
            on.tap(c);
        }
        // Shows the keys were typed before the fight phase, so the KO that follows cannot come
        // from typing during the fight.
        assertTrue(on.getInt("phase") < 4);
        on.waitUntil("KO", 10000, () -> on.getInt("phase") == 5);
        on.waitUntil("round result", 10000, () -> on.getInt("phase") == 7);
        // The enemy's action at the round result is what the test expects after a KO brought on by
        // the code.
        assertEquals(20, on.get(enemy, "action"));
    }
}

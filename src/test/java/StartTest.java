/*
 * Boots the MIDlet and answers the two first-run menus with the left soft key. It then checks that
 * the title scene has sound running on a thread of its own and that its frame holds the expected
 * backdrop colour among several others.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The MIDlet starts as on a phone: first-run menus, splash, then the title with its prompt. */
public class StartTest {
    @Test
    public void reachesTitle() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        h.waitScene(50, 30000);
        // The language menu takes the first choice with the left soft key, and the sound menu,
        // currentMenu 1, follows.
        h.tap(EmulatorHarness.SOFT_LEFT);                     // language
        h.waitUntil("sound menu", 5000, () -> h.getInt("currentMenu") == 1);
        h.tap(EmulatorHarness.SOFT_LEFT);                     // sound prompt: OK
        h.waitScene(40, 10000);
        h.waitUntil("prompt", 5000, () -> (Boolean) h.get("promptShown"));
        h.waitFrames(3);

        assertTrue((Boolean) h.get("audioRunning"));
        // At least one live thread must be inside a method named audioLoop, so sound runs off the
        // test's thread.
        assertTrue(Thread.getAllStackTraces().values().stream()
                .anyMatch(s -> Arrays.stream(s).anyMatch(e -> e.getMethodName().equals("audioLoop"))));
        Set<Integer> colours = new HashSet<Integer>();
        for (int argb : h.frame()) {
            // Alpha is masked off so that colours compare as plain RGB.
            colours.add(argb & 0xFFFFFF);
        }
        assertTrue(colours.contains(0x2C0807));                // the title's backdrop
        assertTrue(colours.size() > 3);                        // with logo, fighters and prompt on it
    }
}

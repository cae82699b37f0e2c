import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A versus round against the CPU, through GameCanvas's own fight code, to a KO. */
public class FightTest {
    private EmulatorHarness h;

    private int state(Object actor, String field) throws Exception {
        return ((Number) h.get(actor, field)).intValue();
    }

    @Test
    public void roundEndsInKo() throws Exception {
        h = EmulatorHarness.start();
        h.waitScene(50, 30000);
        // arcade, fighters of board cells 6 and 1, no round time limit
        h.set("difficulty2", 1);
        h.set("difficulty", 3);
        h.set("currentFrame", 6);
        h.set("flagB", 1);
        h.call("setNextState", 70);
        h.waitUntil("the fight", 30000, () -> h.scene() == 60 && h.getInt("phase") == 4);
        Object player = h.get("cursorItem");
        Object cpu = h.get("enemyFighter");

        // crouch guard: the CPU comes in and attacks, the player blocks and takes no damage
        h.press(EmulatorHarness.DOWN);
        h.waitUntil("a blocked hit", 15000, () -> state(player, "action") == 16);
        assertEquals(100, state(player, "health"));
        h.release(EmulatorHarness.DOWN);

        // the player's punches land
        while (state(cpu, "health") == 100 && state(player, "health") > 0) {
            h.tap(EmulatorHarness.FIRE);
        }
        assertTrue(state(cpu, "health") < 100 || state(player, "health") == 0);

        // KO, then the round winner's pose
        h.waitUntil("KO", 60000, () -> h.getInt("phase") == 5);
        h.waitUntil("round winner", 15000, () -> h.getInt("phase") == 7);
        Object loser = state(player, "health") == 0 ? player : cpu;
        Object winner = loser == player ? cpu : player;
        assertEquals(0, state(loser, "health"));
        assertEquals(true, loser.getClass().getMethod("isDead").invoke(loser));
        assertEquals(27, state(winner, "action"));
        assertEquals(1, h.getInt("comboCount2") + h.getInt("comboTimer"));
        h.stop();
    }
}

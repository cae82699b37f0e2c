/*
 * Starts the game, sets the statics for an arcade fight and jumps to it with setNextState, then
 * works on the two fighter objects through reflection. One test plays with real keys to a KO and
 * checks the winner's pose and the round count. The other freezes the game through hideNotify,
 * places both fighters at chosen spots and actions, resumes with '5' and checks what one frame of
 * contact did. Positions are fixed point with 8 fraction bits, so 10 px is stored as 2560.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A versus round against the CPU, through GameCanvas's own fight code, to a KO; the hits and pushes of one frame. */
public class FightTest {
    /**
     * Set anew by startFight in each test.
     */
    private EmulatorHarness h;

    private int state(Object actor, String field) throws Exception {
        return ((Number) h.get(actor, field)).intValue();
    }

    private void startFight() throws Exception {
        h = EmulatorHarness.start();
        h.waitScene(50, 30000);
        // arcade, fighters of board cells 6 and 1, no round time limit
        h.set("playMode", 1);
        h.set("roundTimeOption", 3);
        h.set("playerFighter", 6);
        h.set("opponentFighter", 1);
        // The statics are set before the state switch, so the fight that follows is built from
        // them.
        h.call("setNextState", 70);
        h.waitUntil("the fight", 30000, () -> h.scene() == 60 && h.getInt("phase") == 4);
    }

    /** Puts a fighter at x, y px, at rest, facing that way, in this action. */
    private void place(Object actor, int x, int y, int facing, int action) throws Exception {
        int[] at = (int[]) h.get(actor, "position");
        // A pixel value shifted left by 8, e.g. -20 px becomes -5120.
        at[0] = x << 8;
        at[1] = y << 8;
        at[2] = 0;
        at[3] = 0;
        // getField finds only public fields, so facing must be public on the fighter class.
        actor.getClass().getField("facing").setInt(actor, facing);
        actor.getClass().getMethod("setAction", int.class).invoke(actor, action);
    }

    /** A system interruption: the game holds until the resume key '5'. */
    private void hold() throws Exception {
        Object canvas = h.get("instance");
        // Invokes the canvas's own notification, as the system would when the game is hidden.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
    }

    /** Both fighters in hit stun in the air at these heights; the player's height less the CPU's, two frames on. */
    private int apartInTheAir(Object player, Object cpu, int playerY, int cpuY) throws Exception {
        hold();
        place(player, 0, playerY, 1, 15);
        place(cpu, 4, cpuY, -1, 15);
        // '5' is held while two frames pass, so the height difference is read exactly two frames
        // after the resume.
        h.press('5');
        h.waitFrames(2);
        int apart = ((int[]) h.get(player, "position"))[1] - ((int[]) h.get(cpu, "position"))[1];
        h.release('5');
        return apart;
    }

    @Test
    public void roundEndsInKo() throws Exception {
        startFight();
        Object player = h.get("playerActor");
        Object cpu = h.get("enemyFighter");

        // crouch guard: the CPU comes in and attacks, the player blocks and takes no damage
        h.press(EmulatorHarness.DOWN);
        // Holding DOWN from the start means the CPU's first attack lands on a guard, seen as
        // action 16.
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
        // Whichever fighter has reached 0 is the loser; the other must show action 27.
        Object loser = state(player, "health") == 0 ? player : cpu;
        Object winner = loser == player ? cpu : player;
        assertEquals(0, state(loser, "health"));
        assertEquals(true, loser.getClass().getMethod("isDead").invoke(loser));
        assertEquals(27, state(winner, "action"));
        assertEquals(1, h.getInt("playerRoundWins") + h.getInt("enemyRoundWins"));
        h.stop();
    }

    @Test
    public void contactsOfOneFrame() throws Exception {
        startFight();
        Object player = h.get("playerActor");
        Object cpu = h.get("enemyFighter");

        // a trade: both punches land in the same frame, and both are delivered
        hold();
        // Both start 30 px apart, facing each other, in action 8.
        place(player, -20, 0, 1, 8);
        place(cpu, 10, 0, -1, 8);
        h.tap('5');
        h.waitUntil("the trade", 5000, () -> state(player, "action") != 8 && state(cpu, "action") != 8);
        // Both fighters lose the same 8 points, 100 - 8 = 92, because both hits are delivered.
        assertEquals(92, state(player, "health"));
        assertEquals(92, state(cpu, "health"));

        // in the air, feet 6 px into the body of a fighter that is also in the air: lifted onto it
        assertEquals(-52 << 8, apartInTheAir(player, cpu, -306, -260));
        // and with the head 6 px into the feet of one above: that one is lifted off
        assertEquals(52 << 8, apartInTheAir(player, cpu, -260, -306));
        h.stop();
    }
}

/*
 * A fighter's behaviour frame by frame: update() first advances the animation, then, unless
 * frozen, lets the keys, the CPU or the dummy settings pick the next action, and queues that
 * action's ground velocity and one-shot impulses, which GameCanvas collects with pollGroundMove
 * and pollImpulse. setAction is the single entry to any action and resets the animation, timers
 * and per-action flags. Collision runs the other way: GameCanvas reads boxes through getBoxCount
 * and getBox, builds hit data with getAttackData and reports a connection by calling onHit on the
 * target. finishSetup must come after animations is assigned, because setAction indexes it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A fighter or enemy. GameCanvas binds a pool Actor to a fighter type with loadActor, which parses
 * "gc" entry type into the shared tables read here (tools/make_fighters.py writes them):
 * <ul>
 * <li>poseData[type]: poses, 4 slots each; [4p] (header) and [4p+2] are unused. [4p+1] = parts of 8 shorts
 * {kind, a, b, c0, c1, c2, c3, ref}: kind 0 draws sprite frame ref of fighterSprites[type] with its pivot at
 * (a, b); kind 1 is a body box (hurt and push), kind 2 an attack box whose ref is its attack-data
 * row, kind 3 only widens the pose's extent (bounds). Boxes span x a..b and y c0..c1 (px from the
 * feet, facing right; y grows downwards).</li>
 * <li>attackRows[type]: attack-data rows {damage, hit-stun ms, knock-back x, y (px/s; x away from
 * the attacker), push px, flags (1 knock-down, 2 high hit: raised effect)}. Row 0 is no attack.</li>
 * <li>actionAnims[type]: action -> animation. Action 28 (taunt) uses entry 28 + variant (0..4).</li>
 * <li>actionMoves[type][action]: moves of the action, 6 shorts each {x, y (px/s, x forward), kind,
 * start ms, end ms, 0}: kind 0 walks (a ground velocity requested every frame from start to end),
 * end 0 = while the action lasts; kind 1 is an impulse (velocity) given once at start.</li>
 * <li>animations[a] (built by loadActor): step s shows pose animations[a][s][0] for
 * animations[a][s + 1][5] ms, drawn offset by [s + 1][3], [s + 1][4]. The last row's [0] is where
 * the animation goes after its last step: a step to loop back to, or 255 to hold it (animDone).</li>
 * </ul>
 * Actions: 0 stand, 1 walk, 2 walk back, 3 jump, 5 guard, 6 crouch guard, 7 drop in, 8 punch,
 * 9 knocked down, 11 kick, 15 hit, 16 blocked hit, 20 KO, 22 get up, 27 win, 28 taunt.
 * Keys: left/right walk, up jump, down crouch guard, fire or 5 punch, 0 or # kick.
 * Time runs by GameCanvas.scaledDelta (ms scaled by the game speed, so KO slow motion applies).
 * A frozen actor still animates but neither reads keys, thinks nor moves.
 * <p>The practice dummy is the actor marked hidden (only mode 3 sets it, with frozen and invincible):
 * it ignores those two flags, takes hits, is knocked down and moves, and the settings of menu 37 run
 * it instead of the keys or the CPU (the setting texts are placeholders, so these meanings are chosen):
 * <ul>
 * <li>GameCanvas.dummyAction (0..9), what it does: stand, guard, crouch guard, jump, walk,
 * walk back, punch, kick, taunt, or fight as the CPU (DUMMY_ACTIONS).</li>
 * <li>GameCanvas.dummyCounter (0..2), its answer once free after a hit, a blocked hit or getting up:
 * off, punch, kick.</li>
 * <li>GameCanvas.dummyGuard (0..4), guarding a combo: off, from its 2nd, 3rd or 4th hit on (once
 * 1, 2 or 3 hits landed), or each hit at random.</li>
 * </ul>
 * In mode 3 a fighter knocked out whose health GameCanvas refilled gets up again.
 */
public class Actor {
    public static int skinId;

    /**
     * [0] and [1] are world x and y in 1/256 px; [2] and [3] are cleared by setup and resetState;
     * [4] is the weight that impulse multiplies by.
     */
    public int[] position;
    public int[] stats;
    public int[] slots;
    /**
     * Per pose, at index pose * 4, the left and right extent in px from the feet when facing
     * right; getBounds mirrors them for facing left.
     */
    public int[] bounds;
    public short[][][] animations;
    /**
     * Actions the CPU may choose, one bit per action number; think masks its wishes with it, so a
     * fighter lacking a bit never picks that action.
     */
    public long frameMask;
    public int health;
    public int action;
    /**
     * 1 faces right and -1 faces left; setup turns an actor placed at x > 0 to face left, so x =
     * 100 gives -1 and x = 0 gives 1.
     */
    public int facing;
    public int side;
    public boolean active;
    public boolean frozen;
    public boolean invincible;
    public boolean cpuControlled;
    public boolean guarding;
    public boolean grounded;
    public boolean visible;
    public boolean hidden;
    public boolean flipped;
    public boolean animDone;
    public boolean hasLabel;
    public Sprite label;
    public int lockedDir;
    public int target;
    public int pauseTimer;
    public int stateTime;
    public int comboHits;
    public int score;
    public int totalScore;
    // The key of the move being performed, for GameCanvas's history: stance, range band, action.
    public short moveStance;
    public short moveRange;
    public short moveAction;
    public short variant;

    /**
     * Indexed by GameCanvas.dummyAction; -1 (the last setting) hands the dummy to think.
     */
    private static final int[] DUMMY_ACTIONS = {0, 5, 6, 3, 1, 2, 8, 11, 28, -1};

    private int type;
    private int palette;
    private int anim;
    private int step;
    private int stepTime;
    // moves of actionMoves already given, one bit per record
    private int movesDone;
    // the current attack has connected, so its attack boxes are spent
    private boolean hitDone;
    /**
     * ms left before the CPU may choose again while it is in an action below 8.
     */
    private int aiTimer;
    /**
     * A walk velocity in 1/256 px/s, kept until pollGroundMove takes it.
     */
    private boolean hasGroundMove;
    private int groundX;
    private int groundY;
    private boolean hasImpulse;
    private int impulseX;
    private int impulseY;

    /**
     * x and y are in px and are stored shifted left by 8, so x = 10 stores 2560; animations is not
     * set here, so finishSetup must follow only once it is.
     */
    public void setup(int type, int x, int y, int palette) {
        this.type = type;
        this.palette = palette;
        position[0] = x << 8;
        position[1] = y << 8;
        position[2] = 0;
        position[3] = 0;
        facing = x > 0 ? -1 : 1;
        health = 100;
        active = true;
    }

    /**
     * Returns the id unchanged; part ids already serve as indexes here.
     */
    public short partIndex(short partId) {
        return partId;
    }

    public void finishSetup() {
        setAction(0);
    }

    /** Per-round state; health, scores, position and the action are kept. */
    public void resetState() {
        pauseTimer = 0;
        comboHits = 0;
        aiTimer = 0;
        hasGroundMove = false;
        hasImpulse = false;
        position[2] = 0;
        position[3] = 0;
    }

    public void resetPose() {
        resetState();
        setAction(0);
    }

    public void update() {
        int dt = GameCanvas.scaledDelta;
        stateTime += dt;
        // Counts hit-stun down and stops at 0, so a long frame never makes it negative.
        pauseTimer = pauseTimer > dt ? pauseTimer - dt : 0;
        // y grows downwards, so the actor is on the ground at or below GameCanvas.boundMaxY.
        grounded = position[1] >= GameCanvas.boundMaxY;
        short[][] an = animations[anim];
        stepTime += dt;
        // Step s lasts an[s + 1][5] ms and a duration of 0 holds the step; a long frame can pass
        // several steps, e.g. with durations of 100 ms, 250 ms elapsed moves on two steps and
        // carries 50 ms.
        while (!animDone && an[step + 1][5] > 0 && stepTime >= an[step + 1][5]) {
            stepTime -= an[step + 1][5];
            // Once step + 2 reaches the length, step is the last one; then the last row's [0]
            // loops back if it is below length - 1, otherwise (255) the animation is held
            // finished.
            if (step + 2 < an.length) {
                step++;
            } else if (an[an.length - 1][0] < an.length - 1) {
                step = an[an.length - 1][0];
            } else {
                animDone = true;
            }
        }
        // Frozen actors still animate above but stop here; the dummy ignores frozen.
        if (frozen && !hidden) {
            return;
        }
        // && binds before ||, so the mode 3 and health test applies only to a KO; a knock-down
        // always gets up once its animation ends.
        if ((action == 9 || action == 20 && health > 0 && GameCanvas.playMode == 3) && animDone) {
            setAction(22);
        }
        if (isFree()) {
            comboHits = 0;
            // A fighter at 0 health is sent to KO the first time it is free.
            if (health <= 0) {
                setAction(20);
            } else if (hidden) {
                dummy(dt);
            } else if (cpuControlled) {
                think(dt);
            } else {
                readKeys();
            }
        }
        // Actions 28 and up run no moves, so a taunt never moves the fighter.
        if (action < 28) {
            short[] m = GameCanvas.actionMoves[type][action];
            for (int k = 0; k < m.length; k += 6) {
                // Moves not yet started are skipped; walks re-request their velocity every frame
                // until their end (0 = no end), other kinds fire once, marked by bit k / 6.
                if (stateTime < m[k + 3]) {
                    continue;
                }
                if (m[k + 2] == 0) {
                    if (m[k + 4] == 0 || stateTime < m[k + 4]) {
                        hasGroundMove = true;
                        // Multiplication comes before the shift: (x * facing) << 8 converts px/s
                        // to 1/256 px/s, mirrored for facing left, e.g. x = 120 facing -1 gives
                        // -30720.
                        groundX = m[k] * facing << 8;
                        groundY = m[k + 1] << 8;
                    }
                } else if ((movesDone & 1 << k / 6) == 0) {
                    movesDone |= 1 << k / 6;
                    impulse(m[k] * facing, m[k + 1]);
                }
            }
        }
    }

    /**
     * Idle and guard actions can be left at any time; attacks, hit reactions, getting up and
     * taunts only once the animation is done and the hit-stun in pauseTimer has run out.
     * Everything else, such as a jump, a drop-in, a knock-down or a KO, is never free here and
     * ends through onBoundary or the get-up rule in update.
     */
    private boolean isFree() {
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return true;
            case 8:
            case 11:
            case 15:
            case 16:
            case 22:
            case 28:
                return animDone && pauseTimer == 0;
            default:
                return false;
        }
    }

    private void readKeys() {
        // Each key test passes two masks defined by GameCanvas. Punch beats kick, kick beats jump,
        // jump beats crouch guard, and only then does walking count; a direction that matches
        // facing walks (1), the opposite walks back (2).
        int dir = GameCanvas.isKeyDown(32784L, 32772L) ? -1 : GameCanvas.isKeyDown(65600L, 65792L) ? 1 : 0;
        if (GameCanvas.wasKeyPressed(16416L, 16416L)) {
            attack(8);
        } else if (GameCanvas.wasKeyPressed(1025L, 1025L)) {
            attack(11);
        } else if (GameCanvas.isKeyDown(131076L, 131136L)) {
            start(3);
        } else if (GameCanvas.isKeyDown(262400L, 262160L)) {
            start(6);
        } else {
            start(dir == 0 ? 0 : dir == facing ? 1 : 2);
        }
    }

    /** The CPU: walks in, then punches, kicks, guards or backs off; guards moves that hit it before. */
    private void think(int dt) {
        aiTimer -= dt;
        // The opponent is the player for the enemy and the enemy for the player; any other actor,
        // such as the dummy run as the CPU, targets GameCanvas.playerRef.
        Actor o = this == GameCanvas.playerActor ? GameCanvas.enemyFighter
                : this == GameCanvas.enemyFighter ? GameCanvas.playerActor : GameCanvas.playerRef;
        // While aiTimer runs, an action below 8 is kept; after an attack or a hit reaction the CPU
        // chooses again as soon as it is free.
        if (o == null || (aiTimer > 0 && action < 8)) {
            return;
        }
        // The next choice comes 150 to 499 ms later.
        aiTimer = 150 + random(350);
        int d = o.position[0] - position[0] >> 8;
        d = d < 0 ? -d : d;
        // Any attack within 64 px is guarded when GameCanvas.isInHistory reports this actor,
        // otherwise on a 1 in 3 roll.
        if ((o.action == 8 || o.action == 11) && d < 64 && (GameCanvas.isInHistory(this) || random(3) == 0)) {
            start(5);
            return;
        }
        long m;
        // Beyond 40 px it walks in, with a 1 in 6 chance of walking back, jumping or taunting;
        // nearer it punches or kicks, with a 1 in 4 chance of walking back or guarding.
        if (d > 40) {
            m = random(6) == 0 ? 1L << 2 | 1L << 3 | 1L << 28 : 1L << 1;
        } else {
            m = random(4) == 0 ? 1L << 2 | 1L << 5 : 1L << 8 | 1L << 11;
        }
        // A negative result, when frameMask allows none of the wishes, makes it stand.
        int a = GameCanvas.pickRandomBit(m & frameMask);
        if (a == 8 || a == 11) {
            attack(a);
        } else {
            // variant is rolled for every non-attack choice but only a taunt reads it in
            // setAction.
            variant = (short) random(5);
            start(a < 0 ? 0 : a);
        }
    }

    /** The practice dummy, by the settings of menu 37 (see the class comment). */
    private void dummy(int dt) {
        int a = DUMMY_ACTIONS[GameCanvas.dummyAction];
        // dummy runs only when the actor is free, so this catches the moment a hit, a blocked hit
        // or getting up has just ended.
        if (GameCanvas.dummyCounter > 0 && (action == 15 || action == 16 || action == 22)) {
            a = GameCanvas.dummyCounter == 1 ? 8 : 11;
        }
        if (a < 0) {
            think(dt);
        } else if (a == 8 || a == 11) {
            attack(a);
        } else {
            start(a);
        }
    }

    private static int random(int n) {
        // Masking the sign bit keeps the result in 0..n-1; n must be positive.
        return (GameCanvas.random.nextInt() & 0x7fffffff) % n;
    }

    private void start(int a) {
        // Restarting the same action would reset its animation every frame, so only a change or a
        // finished animation starts it again.
        if (a != action || animDone) {
            setAction(a);
        }
    }

    /**
     * Unlike start, an attack always restarts, and it records its key for GameCanvas.saveMove;
     * stance 1 means airborne, and the range is always 0.
     */
    private void attack(int a) {
        setAction(a);
        moveStance = (short) (grounded ? 0 : 1);
        moveRange = 0;
        moveAction = (short) a;
        GameCanvas.saveMove(this);
    }

    public void setAction(int a) {
        action = a;
        // A taunt takes animation 28 + variant for variants 0..4; an index past the animations
        // falls back to animation 0.
        anim = actionAnims()[a == 28 && variant >= 0 && variant < 5 ? 28 + variant : a];
        if (anim >= animations.length) {
            anim = 0;
        }
        step = 0;
        stepTime = 0;
        stateTime = 0;
        animDone = false;
        movesDone = 0;
        hitDone = false;
        // A blocked hit counts as guarding, so a fighter still in block-stun also blocks the next
        // hit.
        guarding = a == 5 || a == 6 || a == 16;
        moveStance = 0;
        moveRange = 0;
        // -1 means no move key until attack fills it in.
        moveAction = -1;
    }

    private byte[] actionAnims() {
        return GameCanvas.actionAnims[type];
    }

    private void impulse(int vx, int vy) {
        // GameCanvas divides an impulse by the weight (position[4]), so this gives velocity vx, vy px/s
        hasImpulse = true;
        // For example a weight of 4 and vx = 100 queue 400.
        impulseX = vx * position[4];
        impulseY = vy * position[4];
    }

    public boolean isAnimationDone() {
        return animDone;
    }

    public boolean isDead() {
        return health <= 0 && action == 20;
    }

    public boolean isKnockedDown() {
        return action == 20 || action == 9;
    }

    public boolean isOffScreen() {
        int[] e = new int[4];
        getBounds(0, 0, e, 0);
        // Off screen when the pose's right edge lies left of the camera or its left edge lies
        // right of the camera's far edge.
        return e[2] < GameCanvas.cameraLeft || e[1] > GameCanvas.cameraLeft + GameCanvas.screenWidth;
    }

    public void draw(Graphics g) {
        drawBack(g);
        drawFront(g);
    }

    /** The shadow (frame 0 of GameCanvas.footShadowSprite) at the feet. */
    public void drawBack(Graphics g) {
        if (GameCanvas.footShadowSprite != null) {
            GameCanvas.footShadowSprite.drawFrame(g, 0, (position[0] >> 8) - GameCanvas.cameraLeft, (position[1] >> 8) - GameCanvas.cameraTop, 0);
        }
    }

    /** The parts of kind 0 of the current pose. */
    public void drawFront(Graphics g) {
        Sprite s = GameCanvas.fighterSprites[type];
        short[][] an = animations[anim];
        // Slot pose * 4 + 1 of poseData holds the parts of that pose.
        short[] parts = GameCanvas.poseData[type][(an[step][0] << 2) + 1];
        // The step's draw offset is mirrored along with the facing.
        int x = (position[0] >> 8) - GameCanvas.cameraLeft + an[step + 1][3] * facing;
        int y = (position[1] >> 8) - GameCanvas.cameraTop + an[step + 1][4];
        s.setVariant(palette);
        for (int k = 0; k < parts.length; k += 8) {
            if (parts[k] == 0) {
                // Facing left mirrors each part's offset from the feet as well as the frame itself
                // (flag 1).
                s.drawFrame(g, parts[k + 7], x + parts[k + 1] * facing, y + parts[k + 2], facing < 0 ? 1 : 0);
            }
        }
    }

    /**
     * Returns the live array, so a caller writing to it moves the actor.
     */
    public int[] getState() {
        return position;
    }

    public boolean isFrozen() {
        return frozen && !hidden;
    }

    public boolean pollGroundMove(int[] out, int off) {
        // Each request is handed out once; update requests a walk again every frame while it
        // lasts.
        if (!hasGroundMove) {
            return false;
        }
        hasGroundMove = false;
        out[off] = groundX;
        out[off + 1] = groundY;
        return true;
    }

    public boolean pollImpulse(int[] out, int off) {
        if (!hasImpulse) {
            return false;
        }
        hasImpulse = false;
        out[off] = impulseX;
        out[off + 1] = impulseY;
        return true;
    }

    public boolean pollTween(int[] out, int off) {
        return false;
    }

    public int getBoxCount(int type) {
        // type 0 counts body parts (kind 1) and type 1 attack parts (kind 2); after a connection
        // no attack boxes remain until setAction clears hitDone.
        if (type == 1 && hitDone) {
            return 0;
        }
        short[] parts = pose();
        int n = 0;
        for (int k = 0; k < parts.length; k += 8) {
            if (parts[k] == type + 1) {
                n++;
            }
        }
        return n;
    }

    /** Box i of a type (0 body, 1 attack) in world px: top, left, right, bottom, attack-data row. */
    public boolean getBox(int type, int i, int[] out, int off) {
        short[] parts = pose();
        for (int k = 0; k < parts.length; k += 8) {
            // i counts down through the parts of the wanted kind until the i-th one is reached.
            if (parts[k] == type + 1 && i-- == 0) {
                int x = position[0] >> 8;
                int y = position[1] >> 8;
                out[off] = y + parts[k + 3];
                // Facing left mirrors a..b about the feet to -b..-a, e.g. a box 10..30 at x = 100
                // spans 70..90.
                out[off + 1] = facing < 0 ? x - parts[k + 2] : x + parts[k + 1];
                out[off + 2] = facing < 0 ? x - parts[k + 1] : x + parts[k + 2];
                out[off + 3] = y + parts[k + 4];
                out[off + 4] = parts[k + 7];
                return true;
            }
        }
        return false;
    }

    private short[] pose() {
        return GameCanvas.poseData[type][(animations[anim][step][0] << 2) + 1];
    }

    /** The current pose's extent in world px: out[1] left, out[2] right; out[0], out[3] the feet. */
    public void getBounds(int a, int b, int[] out, int off) {
        int p = animations[anim][step][0] << 2;
        int x = position[0] >> 8;
        out[off] = position[1] >> 8;
        // Same mirroring as getBox: facing left, the right extent is measured to the left.
        out[off + 1] = facing < 0 ? x - bounds[p + 1] : x + bounds[p];
        out[off + 2] = facing < 0 ? x - bounds[p] : x + bounds[p + 1];
        out[off + 3] = out[off];
    }

    /** Attack-data row tag: [0], [1] knock-back y, x (1/256 px/s, x forward), [2] damage, [3] hit-stun, [4] flags, [5] push, [6] tag. */
    public void getAttackData(int[] out, int tag) {
        short[] t = GameCanvas.attackRows[type];
        // Each row is 6 shorts, and velocities are shifted into 1/256 px/s; out needs 8 slots. For
        // example the row {12, 400, 120, -200, 8, 1} gives {-51200, 30720, 12, 400, 1, 8, tag, 0}.
        int r = tag * 6;
        out[0] = t[r + 3] << 8;
        out[1] = t[r + 2] << 8;
        out[2] = t[r];
        out[3] = t[r + 1];
        out[4] = t[r + 5];
        out[5] = t[r + 4];
        out[6] = tag;
        out[7] = 0;
    }

    public void onBoundary(int side) {
        // Only side 8 is handled; it marks the actor grounded and turns a jump or drop-in into
        // standing.
        if (side == 8) {
            grounded = true;
            if (action == 3 || action == 7) {
                setAction(0);
            }
        }
    }

    public void onHit(Actor attacker, int[] attack, int[] contact) {
        // Marked first, so one attack connects once even when the hit is blocked or absorbed.
        attacker.hitDone = true;
        // An invincible fighter (not the dummy) shows the effect but takes no push or damage.
        if (invincible && !hidden) {
            GameCanvas.addEffect(2, contact, attack, attacker.facing);
            return;
        }
        // Pushes the target attack[5] px along the attacker's facing, scaled to 1/256.
        GameCanvas.setPush(this, attacker.facing * attack[5] << 8);
        int c = hidden ? GameCanvas.dummyGuard : 0;
        boolean guards = guarding || c > 0 && (c == 4 ? random(2) == 0 : comboHits >= c);
        // A guard holds only against an attacker in front: (attacker x - x) * facing must not be
        // negative.
        if (guards && (attacker.position[0] - position[0]) * facing >= 0) {
            setAction(16);
            // A blocked hit costs half the hit-stun.
            pauseTimer = attack[3] >> 1;
            GameCanvas.addEffect(2, contact, attack, attacker.facing);
            return;
        }
        // Health is clamped at 0, while the score below still counts the full damage.
        health = health > attack[2] ? health - attack[2] : 0;
        attacker.score += attack[2] * 10;
        // A hit on a free fighter starts a new combo; one landing during hit-stun or another busy
        // action extends it.
        comboHits = isFree() ? 1 : comboHits + 1;
        GameCanvas.recordHistory(this);
        GameCanvas.addEffect(3, contact, attack, attacker.facing);
        if (!cpuControlled) {
            GameCanvas.vibrate();
        }
        if (health <= 0 || (attack[4] & 1) != 0) {
            setAction(health <= 0 ? 20 : 9);
            // Knock-back x follows the attacker's facing; attack[0] sets y only when it points
            // upwards (negative), otherwise -160 px/s lifts the fighter.
            impulse(attacker.facing * (attack[1] >> 8), attack[0] < 0 ? attack[0] >> 8 : -160);
            GameCanvas.shakeScreen();
        } else {
            setAction(15);
            pauseTimer = attack[3];
        }
    }

    public String toString() {
        // Returns the name of the first fighter slot holding this type, or an empty string when
        // none does.
        for (int i = 0; i < GameCanvas.fighterTypes.length; i++) {
            if (GameCanvas.fighterTypes[i] == type) {
                return GameCanvas.getFighterName(i);
            }
        }
        return "";
    }
}

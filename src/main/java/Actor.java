import javax.microedition.lcdui.Graphics;

/** A fighter or enemy. SKELETON: filled by issue 5. */
public class Actor {
    public static int skinId;

    public int[] position;
    public int[] stats;
    public int[] slots;
    public int[] bounds;
    public short[][][] animations;
    public long frameMask;
    public int health;
    public int action;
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
    public short posX;
    public short velX;
    public short animFrame;
    public short variant;

    public void setup(int type, int x, int y, int palette) {
    }

    public short partIndex(short partId) {
        return partId;
    }

    public void finishSetup() {
    }

    public void resetState() {
    }

    public void resetPose() {
    }

    public void update() {
    }

    public void setAction(int a) {
        action = a;
    }

    public boolean isAnimationDone() {
        return animDone;
    }

    public boolean isDead() {
        return false;
    }

    public boolean isKnockedDown() {
        return false;
    }

    public boolean isOffScreen() {
        return false;
    }

    public void draw(Graphics g) {
    }

    public void drawBack(Graphics g) {
    }

    public void drawFront(Graphics g) {
    }

    public int[] getState() {
        return position;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public boolean pollGroundMove(int[] out, int off) {
        return false;
    }

    public boolean pollImpulse(int[] out, int off) {
        return false;
    }

    public boolean pollTween(int[] out, int off) {
        return false;
    }

    public int getBoxCount(int type) {
        return 0;
    }

    public boolean getBox(int type, int i, int[] out, int off) {
        return false;
    }

    public void getBounds(int a, int b, int[] out, int off) {
    }

    public void getAttackData(int[] out, int tag) {
    }

    public void onBoundary(int side) {
    }

    public void onHit(Actor attacker, int[] attack, int[] contact) {
    }
}

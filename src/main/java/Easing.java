/** Tween curves. SKELETON: filled by issue 4. */
public final class Easing {
    public static int easeIn(int t, int d) {
        return 0;
    }

    public static int easeOut(int t, int d) {
        return 0;
    }

    public static int easeInOut(int t, int d) {
        return 0;
    }
}

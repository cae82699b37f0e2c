/** Fixed-point math. SKELETON: filled by issue 4. */
public final class FixedMath {
    public static int atan2(int y, int x) {
        return 0;
    }

    public static int interpolate(int a, int t, int d) {
        return 0;
    }
}

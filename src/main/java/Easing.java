/** Tween curves: progress 0..256 for elapsed time t of duration d. */
public final class Easing {
    // linear progress 0..256; a duration of 0 counts as done
    private static int progress(int t, int d) {
        if (d <= 0) {
            return 256;
        }
        // The long shift keeps a large t from overflowing; a t past d gives more than 256.
        return (int) (((long) t << 8) / d);
    }

    public static int easeIn(int t, int d) {
        int p = progress(t, d);
        // Quadratic, so halfway (p = 128) gives 64.
        return p * p >> 8;
    }

    public static int easeOut(int t, int d) {
        int q = 256 - progress(t, d);
        // easeIn mirrored: p = 128 gives 192.
        return 256 - (q * q >> 8);
    }

    public static int easeInOut(int t, int d) {
        int p = progress(t, d);
        if (p < 128) {
            // Quadratic in both halves: p = 64 gives 32 and p = 192 gives 224.
            return p * p >> 7;
        }
        int q = 256 - p;
        return 256 - (q * q >> 7);
    }
}

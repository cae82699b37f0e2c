/** Fixed-point math. */
public final class FixedMath {
    /** Angle of the vector (x, y), 4096 units per turn, counter-clockwise from +x: 0..4095. */
    public static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        int ax = x < 0 ? -x : x;
        int ay = y < 0 ? -y : y;
        // atan(z) for z in 0..1 in 1/4096 turns: 512 z + 178 z (1 - z), z in 1/256 steps
        int z = ax >= ay ? (ay << 8) / ax : (ax << 8) / ay;
        // At 45 degrees z = 256, and the result is 512, one eighth of a turn.
        int a = (512 * z + (178 * z * (256 - z) >> 8)) >> 8;
        // Reflects to the upper octant, then into the left half and the lower half.
        if (ay > ax) {
            a = 1024 - a;
        }
        if (x < 0) {
            a = 2048 - a;
        }
        if (y < 0) {
            a = 4096 - a;
        }
        return a & 4095;
    }

    /** a in 8.8 fixed point, scaled from 0 when t = d up to a when t = 0 (t counts down). */
    public static int interpolate(int a, int t, int d) {
        if (d <= 0) {
            return a << 8;
        }
        // For example a = 10 with t = d / 2 gives 1280, half of 2560.
        return (a << 8) - (int) (((long) a << 8) * t / d);
    }
}

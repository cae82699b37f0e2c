/** The game's static tables. SKELETON: filled by issue 4. */
public final class AngleMath {
    public static short[] pageIndex = new short[8];
    public static short[][][] labelIndex;
    public static byte[][][][] levelBlocks;
    public static byte[][] sequences;
}

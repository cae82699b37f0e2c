/** The stage-mode event table. SKELETON: filled by issue 4. */
public final class StageData {
    public static boolean[][][][] eventFlags = new boolean[0][][][];
}

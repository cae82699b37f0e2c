/** The stage-mode event table: which waves bring a health pickup. */
public final class StageData {
    /**
     * [player fighter][chapter][stage - 1][wave]: true drops a health pickup when that wave
     * starts. Every chapter has one in the second wave of stage 2 and the third wave of stage 3.
     */
    public static boolean[][][][] eventFlags = new boolean[8][3][][];

    static {
        for (int p = 0; p < 8; p++) {
            for (int m = 0; m < 3; m++) {
                eventFlags[p][m] = new boolean[][] { { false, false }, { false, true, false }, { false, false, true } };
            }
        }
    }
}

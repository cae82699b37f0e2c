/** The stage-mode event table: which waves bring a health pickup. */
public final class StageData {
    /**
     * [player fighter][chapter][stage - 1][wave]: true drops a health pickup when that wave
     * starts. Each row is as long as the stage's wave count in AngleMath.stageScripts; every chapter
     * has a pickup in the first wave of stage 2 and the second of stage 3.
     */
    public static boolean[][][][] eventFlags = new boolean[8][][][];

    static {
        // A new array literal per fighter, so the eight tables are separate objects with equal
        // contents and changing one fighter's flags leaves the others unchanged.
        for (int p = 0; p < 8; p++) {
            eventFlags[p] = new boolean[][][] {
                { { false, false }, { true, false }, { false, true } },
                { { false, false, false }, { true, false, false }, { false, true, false } },
                { { false, false, false, false }, { true, false, false }, { false, true, false } },
            };
        }
    }
}

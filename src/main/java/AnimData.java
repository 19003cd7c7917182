/**
 * Drop groups and trap patterns.
 */
interface AnimData {
    /**
     * Pickup kinds (states of sprite 25) a boss drops, by its spawnSet.
     */
    int[][] groupTable = {
        {0, 1, 2},
        {3, 4, 5, 2},
        {3, 4, 7, 7, 6}
    };

    /**
     * Row traps: the firing order of each cell, row by row, by strengthA.
     */
    int[][][] rowPatterns = {
        {{1, 2, 3, 4}, {1, 2, 3, 4}},
        {{1, 1, 1}, {2, 2, 2}, {3, 3, 3}},
        {{1, 3, 1}, {2, 1, 2}}
    };

    /**
     * Wave traps: each row launches one piece per lane; the sign picks the side (negative from
     * the left) and 2 a big piece.
     */
    int[][][] wavePatterns = {
        {{-1, 0, 1}, {0, 2, 0}, {-2, 0, -1}},
        {{1, -1, 1, -1}, {-2, 0, 0, 2}}
    };
}

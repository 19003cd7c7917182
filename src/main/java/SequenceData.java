/**
 * The player's combos and what each attack does to the enemy it hits.
 */
interface SequenceData {
    /**
     * Combo tables: states in the first half, the key that leads on from each in the second.
     * 5/FIRE chains the four swings; 8/DOWN after the first swing launches (13) and FIRE then
     * follows it up (19); 2/UP after the fourth swing starts the finisher (15 to 18).
     */
    int[] cmdIdsShort = {9, 10, 11, 12, 65568, 65568, 65568};
    /**
     * With n states come n - 1 keys: 33024 leads from 9 to 13, and 65568 from 13 to 19. Each key
     * holds both bits of its pair: 33024 = DOWN 32768 + key 8's 256.
     */
    int[] cmdIdsMid = {9, 13, 19, 33024, 65568};
    /**
     * 16388 = UP 16384 + key 2's 4, and it leads from 12 to 15.
     */
    int[] cmdIdsFull = {9, 10, 11, 12, 15, 65568, 65568, 65568, 16388};

    /**
     * Per player attack state: {state, player hit-stop, enemy hit-stop, screen shake}.
     */
    int[][] cmdTable = {
        {9, 1, 2, 0}, {10, 1, 2, 0}, {11, 2, 3, 0}, {12, 2, 4, 2}, {13, 2, 4, 3}, {19, 2, 3, 0},
        {15, 1, 2, 0}, {16, 1, 2, 0}, {17, 2, 3, 2}, {18, 3, 5, 6},
        {23, 0, 2, 0}, {24, 0, 2, 4}, {30, 3, 6, 8}
    };

    /**
     * Reaction of a grounded enemy to each player attack state: 5 flinch, 6 launch, 7 high
     * launch, 8 launch.
     */
    int[][] pairsA = {
        {9, 5}, {10, 5}, {11, 5}, {12, 6}, {13, 7}, {19, 6},
        {15, 5}, {16, 5}, {17, 6}, {18, 8}, {23, 6}, {24, 6}, {30, 8}
    };

    /**
     * Reaction of an enemy already in the air (juggle); -1 keeps its state.
     */
    int[][] pairsB = {
        {9, 6}, {10, 6}, {11, 6}, {12, 8}, {13, 7}, {19, 8},
        {15, -1}, {16, -1}, {17, 6}, {18, 8}, {23, 6}, {24, 6}, {30, 8}
    };
}

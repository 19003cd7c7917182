/**
 * Item ids of the equipment.
 */
interface MenuData {
    /**
     * Equipment item ids; entry 4 doubles the experience in hard mode.
     */
    int[] equipIds = {100, 101, 102, 103, 104};
}

/**
 * The collections: each category has four items, counted as they drop. A slot numbers an item
 * across categories.
 */
public final class ItemCollection {
    static int[][] counts = new int[3][4];

    static int slotIndex(int category, int sub) {
        // Category 2, item 3 is slot 11, and categoryOf and subIndexOf give 2 and 3 back.
        return category * 4 + sub;
    }

    static int categoryOf(int slot) {
        return slot / 4;
    }

    static int subIndexOf(int slot) {
        return slot % 4;
    }

    /** The sprite id of a slot's item and its count. */
    static int[] decodeSlot(int slot) {
        int category = categoryOf(slot);
        int sub = subIndexOf(slot);
        return new int[] {toSpriteId(category) + 1 + sub, counts[category][sub]};
    }

    /** The sprite id of a category; its items follow it. */
    static int toSpriteId(int category) {
        // Each category takes five ids, its own and then its four items: category 1 is 175 and its
        // items are 176 to 179.
        return 170 + category * 5;
    }
}

/**
 * The city: its buildings on an isometric grid of 48x24 tiles, the tile kinds of their footprints
 * and the scores they make. The statics hold the tables and sheets that every city shares.
 */
public final class CityGrid {
    private static final int TILES = 96;

    // Building stats, one row per level at zone*50+stage.
    static int[][] stats = new int[350][];
    static ResourceTable upgradeTable;
    static SpriteSheet constructionSprite = new SpriteSheet(-1, 0, -40, 96, 64, 0xffff00);
    static SpriteSheet rubbleSprite = new SpriteSheet(-1, 0, -12, 48, 24, 0xa06020);
    static SpriteSheet roadSprite = new SpriteSheet(-1, 0, -12, 48, 24, 0xc0c0c0);
    static Sprite timerBar = new Sprite(new SpriteSheet(-1, 0, 0, 1, 5, 0x00ff00));
    static boolean busy;
    static boolean firstSelectTip = true;

    Building[] buildings = new Building[128];
    int[] usageCounts = new int[350];
    boolean active;
    int pendingAction;
    Building queued;
    // The tile kind of each cell.
    final int[][] tiles = new int[TILES][TILES];
    private Building[] order = new Building[0];

    /** A stat of a level row, 0 where the level has no row. */
    static int getStat(int index, int col) {
        int[] row = stats[index];
        return row == null ? 0 : row[col];
    }

    /**
     * A harvest drops one random collection item.
     */
    static void notifyHarvest(Building b) {
        // Game.random excludes its max, so cat runs from 0 to counts.length-1 and sub from 0 to 3,
        // one of a category's four items.
        int cat = Game.random(0, ItemCollection.counts.length);
        int sub = Game.random(0, 4);
        ItemCollection.counts[cat][sub]++;
        QuestManager.onCollectItem(cat, sub);
    }

    /**
     * Lays out a city from rows of: category, column, row, stage, sprite index, start state (0
     * decides one), tile flags and, where given, a request's item and type (-1 for none).
     */
    void layOut(int[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            int[] r = rows[i];
            Building b = Building.create(this, r[1], r[2], r[0], new int[] {r[3], r[4]}, i == 0);
            b.tileFlags = r[6];
            if (r[5] == 0)
                b.decide();
            else
                b.setState(r[5]);
            // A request needs both the item and type columns; a shorter row or a negative item
            // gives none.
            if (r.length > 8 && r[7] >= 0)
                b.select(r[7], r[8], 0);
        }
        // resetScores reads Game.cityTotal, so the total must be summed first.
        updateScores();
        resetScores();
    }

    void addBuilding(Building b) {
        int slot = 0;
        while (buildings[slot] != null)
            slot++;
        b.slot = slot;
        buildings[slot] = b;
        b.loadResources();
    }

    void removeBuilding(Building b) {
        setTileType(b.posX, b.posY, 0, -1, b.size);
    }

    /** Centres the camera on a building. */
    void focusBuilding(Building b) {
        // A footprint is size*48 wide, so posX + size*24 is its middle.
        Game.cameraX = b.posX + b.size * 24 - Game.width / 2;
        Game.cameraY = b.posY - Game.height / 2;
    }

    // A cell's left corner, and the cell that holds a point: inverses of each other. A cell's
    // footprint on the screen is a diamond 48 wide and 24 high.
    int toScreenX(int col, int row) {
        // Cell (2, 1) has its left corner at (0, 48), and toCol(0, 48) = 2 and toRow(0, 48) = 1
        // give it back.
        return (col - row - 1) * 24;
    }

    int toScreenY(int col, int row) {
        return (col + row) * 12 + 12;
    }

    int toCol(int x, int y) {
        return floorDiv(x + 2 * y, 48);
    }

    // A left corner belongs to the cell on its right.
    int toRow(int x, int y) {
        // Without the -1, the corner of (2, 1), where x - 2y = -96, would give row 2.
        return -floorDiv(x - 2 * y, 48) - 1;
    }

    private static int floorDiv(int a, int b) {
        // Java division truncates toward zero, but this rounds down for b > 0. So points left of
        // or above the origin fall in negative cells: floorDiv(-1, 48) = -1, not 0.
        return a >= 0 ? a / b : -((b - 1 - a) / b);
    }

    /**
     * Records the kind of each cell of a footprint: size columns from the anchor's and size rows
     * up to the anchor's.
     */
    void setTileType(int x, int y, int kind, int slot, int size) {
        int col = toCol(x, y);
        int row = toRow(x, y);
        // Cells outside 0..TILES-1 are skipped, so a footprint at the edge is only partly
        // recorded.
        for (int c = col; c < col + size; c++)
            for (int r = row - size + 1; r <= row; r++)
                if (c >= 0 && r >= 0 && c < TILES && r < TILES)
                    tiles[c][r] = kind;
    }

    /** Each building's amount, and their sum as the city total. */
    void updateScores() {
        int total = 0;
        for (int i = 0; i < buildings.length; i++)
            if (buildings[i] != null) {
                // The amount is read after updatePercent, which may change it.
                buildings[i].updatePercent();
                total += buildings[i].amount;
            }
        Game.cityTotal = total;
    }

    /** Houses and businesses take the city total as their bonus percent. */
    void resetScores() {
        for (int i = 0; i < buildings.length; i++) {
            Building b = buildings[i];
            if (b != null && b.zone <= 1) {
                b.bonusPercent = Game.cityTotal;
                b.showPercent = b.bonusPercent + b.extraPercent > 0;
            }
        }
    }

    /** Paints the buildings back to front: their frames, then buttons, timers and texts. */
    void paint() {
        int n = 0;
        Building[] list = new Building[buildings.length];
        for (int i = 0; i < buildings.length; i++) {
            Building b = buildings[i];
            if (b == null)
                continue;
            b.computeDrawOrder();
            // Insertion sort by drawOrder, lowest first, so the back is painted first. The strict
            // > keeps equal orders in slot order.
            int j = n++;
            for (; j > 0 && list[j - 1].drawOrder > b.drawOrder; j--)
                list[j] = list[j - 1];
            list[j] = b;
        }
        // Kept for hit(), which walks it front to back.
        order = new Building[n];
        System.arraycopy(list, 0, order, 0, n);
        for (int i = 0; i < n; i++)
            if (order[i].renderMode != 0)
                order[i].paint();
        // drawAll runs even for buildings in render mode 0; only the frame pass skips them.
        for (int i = 0; i < n; i++)
            order[i].drawAll();
    }

    /**
     * The front-most building that a tap hits: a hover icon or button first, then a frame, then a
     * footprint.
     */
    Building hit(int x, int y) {
        for (int pass = 0; pass < 3; pass++)
            for (int i = order.length - 1; i >= 0; i--) {
                Building b = order[i];
                // order dates from the last paint, so a building that has left its slot since then
                // is skipped.
                if (buildings[b.slot] != b)
                    continue;
                if (pass == 0 ? b.isInHoverArea(x, y) || b.isInMainArea(x, y)
                        : pass == 1 ? b.isInFrames(x, y) : b.isNearTile(x, y))
                    return b;
            }
        return null;
    }
}

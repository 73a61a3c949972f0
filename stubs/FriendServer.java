/**
 * Stand-in for the social server, which is not part of this program: it serves each friend's city
 * from the data resource "/8", one row per building: the friend, then the starting-city columns and
 * the building's request (item id and type, -1 for none).
 */
final class FriendServer {
    static final int FRIENDS = 3;

    static int[][] city(int friend) {
        int[][] cells = new ResourceTable().load("/8", 1).cells;
        int n = 0;
        for (int i = 0; i < cells.length; i++)
            if (cells[i][0] == friend)
                n++;
        int[][] rows = new int[n][];
        n = 0;
        for (int i = 0; i < cells.length; i++)
            if (cells[i][0] == friend) {
                int[] row = new int[cells[i].length - 1];
                System.arraycopy(cells[i], 1, row, 0, row.length);
                rows[n++] = row;
            }
        return rows;
    }
}

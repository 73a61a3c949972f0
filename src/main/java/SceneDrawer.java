/*
 * Holds one message box and one level menu as static state. paint draws them over the scene, and
 * tap lets them claim taps first. showMessageCode opens a box and sets Game.busyState to 1 until a
 * tap closes it. A yes on a type 2 box runs answerYes, which acts on dialogType. openMenu lists a
 * zone's level ids from CityGrid.stats, and tapping a row plants that level on grid.queued. While
 * a message is open, tap returns true before the menu is checked, and paint draws the message
 * after the menu so it lies on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Messages, yes/no dialogs and menus, drawn over the city; they take taps first. */
public final class SceneDrawer {
    /**
     * tap and paint both derive their layout from these sizes, so hit areas match what is drawn.
     * Boxes are centred horizontally: on a 480-pixel-wide screen, left is (480 - 320) / 2 = 80.
     */
    private static final int BOX_W = 320;
    private static final int BOX_H = 120;
    private static final int ROW_H = 28;

    // What a yes does: 1 deselects the selected building, 2 plays the bonus mini game.
    static int dialogType;
    static boolean menuOpen;
    static boolean menuScrolling;
    static int menuIndex;
    /**
     * Index of the first menu row drawn; screen row 0 shows menu[menuOffset].
     */
    static int menuOffset;
    static boolean showIcons = true;
    // The item in use.
    static int currentItem;

    /**
     * Non-null while a box is open; tap and paint both check it before the menu.
     */
    static String message;
    private static int messageType;
    /**
     * Level ids encoded as zone * 100 + stage. It starts empty so that menuTop and paint work
     * before any openMenu.
     */
    private static int[] menu = new int[0];

    /** Shows a text in a box: type 1 has OK only, type 2 asks yes or no. */
    static void showMessageCode(int type, int textId, boolean sound, boolean modal) {
        message = Game.getText(textId);
        messageType = type;
        // Keeps the game busy until a tap closes the box.
        Game.busyState = 1;
    }

    /** Opens the menu of a zone's levels in the stats table; zone 5 gives the crops. */
    static void openMenu(int zone, int selected) {
        // Only stages 1 to 49 of the zone are scanned, so at most 49 ids are found and stage 0 is
        // never listed. Example: zone 5 with stats at 251 and 252 gives the menu {501, 502}.
        int[] found = new int[49];
        int n = 0;
        for (int stage = 1; stage < 50; stage++)
            if (CityGrid.stats[zone * 50 + stage] != null)
                found[n++] = zone * 100 + stage;
        menu = new int[n];
        // Trimmed to exactly n entries, so menu.length is the row count used for the menu's height
        // and hit tests.
        System.arraycopy(found, 0, menu, 0, n);
        menuOpen = true;
    }

    /** Takes a tap while a message or menu is open. */
    static boolean tap(int x, int y) {
        int left = (Game.width - BOX_W) / 2;
        if (message != null) {
            int top = (Game.height - BOX_H) / 2;
            // A type 1 box closes on a tap anywhere. A type 2 box closes only on a tap in its
            // bottom strip, ROW_H pixels high. Taps elsewhere are still swallowed by the return
            // true below.
            if (messageType == 1 || x >= left && x < left + BOX_W && y >= top + BOX_H - ROW_H
                    && y < top + BOX_H) {
                // The left half of the strip means yes and the right half no. With left at 80, x <
                // 240 answers yes, and no answer runs anything.
                boolean yes = messageType == 2 && x < left + BOX_W / 2;
                // The message is cleared before answerYes runs, so a box opened by the answer is
                // not closed straight away.
                message = null;
                Game.busyState = 0;
                if (yes)
                    answerYes();
            }
            return true;
        }
        if (!menuOpen)
            return false;
        // The row is counted from the menu's top and shifted by menuOffset. Integer division gives
        // row 0 for taps just above the top, so the y >= menuTop() check below is needed. Example:
        // with two rows on a 320-pixel-high screen, the top is 132, so y 142 gives row 0.
        int row = (y - menuTop()) / ROW_H + menuOffset;
        // Any tap closes the menu, whether it lands inside it or not.
        menuOpen = false;
        if (x >= left && x < left + BOX_W && y >= menuTop() && row < menu.length) {
            menuIndex = row;
            plant(menu[row]);
        }
        return true;
    }

    /**
     * Case 1 deselects only the first building, skipping null slots, whose selected id matches
     * currentItem. Case 2 plays the mini game, then marks the pending building done, then reports
     * it to the quests. Any other dialogType does nothing.
     */
    private static void answerYes() {
        switch (dialogType) {
        case 1:
            Building[] list = Game.grid.buildings;
            for (int i = 0; i < list.length; i++)
                if (list[i] != null && list[i].isSelectedId(currentItem)) {
                    list[i].deselect();
                    break;
                }
            break;
        case 2:
            MiniGame.play(Game.pendingChoice);
            Game.pendingBuilding.isDone = true;
            QuestManager.onMiniGame(Game.pendingBuilding, Game.pendingChoice);
            break;
        }
    }

    /** Replaces the queued empty plot by a crop of the chosen level. */
    private static void plant(int levelId) {
        CityGrid grid = Game.grid;
        Building plot = grid.queued;
        int col = grid.toCol(plot.posX, plot.posY) - 24;
        int row = grid.toRow(plot.posX, plot.posY);
        plot.dispose();
        // The third argument is levelId / 100 + 2 and the stage is levelId % 100. Example: level
        // 501 gives 7 and {1, 0}. The plot is disposed first, and the new crop ends up in the old
        // plot's slot.
        Building.create(grid, col, row, levelId / 100 + 2, new int[] {levelId % 100, 0}, false).setState(19);
        grid.queued = null;
    }

    private static int menuTop() {
        // Centres the menu vertically from its row count; a menu taller than the screen gets a
        // negative top.
        return (Game.height - menu.length * ROW_H) / 2;
    }

    static void paint(Graphics g) {
        int left = (Game.width - BOX_W) / 2;
        if (menuOpen) {
            int top = menuTop();
            box(g, left, top, menu.length * ROW_H);
            // Rows from menuOffset onward are drawn, with the row at menuIndex in yellow. Each row
            // shows its id and stat column 18 + Game.variant of entry zone * 50 + stage, followed
            // by " s".
            for (int i = menuOffset; i < menu.length; i++) {
                int id = menu[i];
                int y = top + (i - menuOffset) * ROW_H;
                g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                g.drawRect(left + 6, y + 4, 20, 20);
                g.drawString(id + "   " + CityGrid.getStat(id / 100 * 50 + id % 100, 18 + Game.variant) + " s",
                        left + 36, y + 6, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (message != null) {
            int top = (Game.height - BOX_H) / 2;
            box(g, left, top, BOX_H);
            drawWrapped(g, message, left + 8, top + 8, BOX_W - 16);
            g.setColor(0xffffff);
            int y = top + BOX_H - ROW_H + 6;
            if (messageType == 1) {
                g.drawString("OK", left + BOX_W / 2, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString("Yes", left + BOX_W / 4, y, Graphics.HCENTER | Graphics.TOP);
                g.drawString("No", left + BOX_W * 3 / 4, y, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Fills the box in dark blue, outlines it one pixel inside its size, and leaves the sprite
     * font set for the text drawn next.
     */
    static void box(Graphics g, int left, int top, int h) {
        g.setColor(0x102040);
        g.fillRect(left, top, BOX_W, h);
        g.setColor(0xffffff);
        g.drawRect(left, top, BOX_W - 1, h - 1);
        g.setFont(SpriteSheet.font());
    }

    /** Draws a text broken into lines at spaces to fit a width; returns the y below it. */
    static int drawWrapped(Graphics g, String text, int x, int y, int w) {
        Font font = SpriteSheet.font();
        g.setFont(font);
        g.setColor(0xffffff);
        while (text.length() > 0) {
            int end = text.length();
            // Moves the line's end back to the previous space until the line fits. When no space
            // remains after index 0, an over-wide word is drawn whole rather than split.
            while (font.stringWidth(text.substring(0, end)) > w && text.lastIndexOf(' ', end - 1) > 0)
                end = text.lastIndexOf(' ', end - 1);
            g.drawString(text.substring(0, end), x, y, Graphics.LEFT | Graphics.TOP);
            y += font.getHeight();
            // trim drops the space at the break. The loop ends once nothing is left, so an empty
            // text draws nothing and returns y unchanged.
            text = text.substring(end).trim();
        }
        return y;
    }
}

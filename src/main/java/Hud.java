/*
 * Draws the top bar, then, by game state, the all-done note, an open popup or the quest list, and
 * takes taps before the buildings do. Game.popupState picks the popup phase, and each phase hands
 * its tap to a QuestManager step. The list shows tracked quests through QuestManager.trackedAt,
 * starting at scrollOffset. Sprites sit in a 200-slot table by id, made on first use and counted,
 * and dropped when the count falls to zero or on release.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The top bar, the list of shown quests and the quest popups (intro, steps, done), and the sprites
 * they hold, counted by reference.
 */
public final class Hud {
    /**
     * The list is 5 rows of 26 pixels from y 24, 150 wide; the sixth row below it scrolls.
     */
    private static final int ROWS = 5;
    private static final int ROW_H = 26;
    private static final int LIST_Y = 24;
    private static final int LIST_W = 150;

    /**
     * Index of the first tracked quest shown.
     */
    static int scrollOffset;
    static boolean questOpened;
    static boolean ready;
    static long lastTickTime;

    private static final SpriteSheet[] sprites = new SpriteSheet[200];
    private static final int[] refs = new int[200];

    /** Keeps the list's first shown row in range. */
    static void clampScroll() {
        // The last quests fill the list, e.g. with 7 tracked the offset is at most 2; with 3
        // tracked it goes to -2, then 0.
        if (scrollOffset > QuestManager.trackedCount - ROWS)
            scrollOffset = QuestManager.trackedCount - ROWS;
        if (scrollOffset < 0)
            scrollOffset = 0;
    }

    static void createSprites(int id, int count) {
        getSprite(id, count);
    }

    /** A sprite, loaded on first use; the art is missing, so popups are boxes and icons squares. */
    static SpriteSheet getSprite(int id, int count) {
        if (sprites[id] == null)
            sprites[id] = id >= 16 && id <= 18 ? new SpriteSheet(id, 0, 0, 400, 250, 0xffffff)
                    : new SpriteSheet(id, 0, 0, 20, 20, 0xffff00);
        refs[id] += count;
        return sprites[id];
    }

    static void releaseSprite(int id) {
        // Drops the sprite whatever its count.
        refs[id] = 0;
        sprites[id] = null;
    }

    static void decrementSpriteRef(int id) {
        // Stops at zero; a sprite already at zero is kept.
        if (refs[id] > 0 && --refs[id] == 0)
            sprites[id] = null;
    }

    /** The place of a level in the stats table, or -1. */
    static int indexOfItem(int levelId) {
        // Counts only filled rows, so the result is the level's place among them, not its stats
        // index.
        int n = 0;
        for (int i = 0; i < CityGrid.stats.length; i++)
            if (CityGrid.stats[i] != null) {
                if (CityGrid.stats[i][0] == levelId)
                    return n;
                n++;
            }
        return -1;
    }

    /** Takes a tap on the all-done screen, an open popup or the quest list. */
    static boolean tap(int x, int y) {
        if (Game.currentScreen == 25) {
            // On the all-done screen any tap returns to the city.
            Game.changeMode(26, true);
            return true;
        }
        // An open popup takes every tap, wherever it lands.
        switch (Game.popupState) {
        case 4:
            QuestManager.activateQuest();
            return true;
        case 5:
            QuestManager.goToIdle(false);
            return true;
        case 6:
            QuestManager.completeActive();
            return true;
        }
        // A tap between y 20 and 23 also divides to row 0, so the y check below is needed.
        int row = (y - LIST_Y) / ROW_H;
        if (x >= LIST_W || y < LIST_Y || row > ROWS)
            return false;
        if (row == ROWS) {
            // The row below the list scrolls it down one quest, back to the top at the end.
            if (QuestManager.trackedCount <= ROWS)
                return false;
            // E.g. 7 tracked at offset 2: 2 + 5 is not below 7, so it goes back to 0.
            scrollOffset = scrollOffset + ROWS < QuestManager.trackedCount ? scrollOffset + 1 : 0;
            clampScroll();
            return true;
        }
        int quest = QuestManager.trackedAt(scrollOffset + row);
        if (quest == -1)
            return false;
        // State 4 marks the active quest, which resumes; any other starts.
        if (QuestManager.questTable[quest][1] == 4)
            QuestManager.resumeQuest(quest);
        else
            QuestManager.startQuest(quest);
        return true;
    }

    static void paint(Graphics g) {
        g.setFont(SpriteSheet.font());
        g.setColor(0);
        g.fillRect(0, 0, Game.width, 20);
        g.setColor(0xffffff);
        g.drawString("Coins " + Game.coins + "  Gems " + Game.gems + "  Lv " + Game.level + " ("
                + Game.experience + "/" + Game.level * 10 + ")  Pop " + Game.population + "  Total "
                + Game.cityTotal + (Game.visitingFriend ? "  Items " + Game.getItemCount(SceneDrawer.currentItem) : ""), 4, 3, Graphics.LEFT | Graphics.TOP);
        if (Game.currentScreen == 25) {
            g.drawString("All quests done", Game.width / 2, Game.height / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (Game.popupState != 0) {
            // A popup replaces the list.
            paintPopup(g);
            return;
        }
        for (int i = 0; i < ROWS; i++) {
            int quest = QuestManager.trackedAt(scrollOffset + i);
            if (quest == -1)
                break;
            int y = LIST_Y + i * ROW_H;
            boolean active = QuestManager.questTable[quest][1] == 4;
            g.setColor(active ? 0x404000 : 0x000040);
            g.fillRect(0, y, LIST_W, ROW_H - 2);
            // A step cleared in the last two seconds lights the active quests.
            g.setColor(active && Game.currentTime - lastTickTime < 2000 ? 0x00ff00 : 0xffffff);
            g.drawString(Game.getText(quest), 4, y + 5, Graphics.LEFT | Graphics.TOP);
        }
        // Marks the scroll row when quests overflow the list.
        if (QuestManager.trackedCount > ROWS)
            g.drawString("v", LIST_W / 2, LIST_Y + ROWS * ROW_H, Graphics.HCENTER | Graphics.TOP);
    }

    // Phase 4 shows the title and intro, 5 the steps with their progress and rewards, 6 the end.
    private static void paintPopup(Graphics g) {
        // A 400-wide panel centred at y 40; drawWrapped returns the next free y.
        int left = (Game.width - 400) / 2;
        int top = 40;
        SpriteSheet frame = sprites[12 + Game.popupState];
        if (frame != null)
            frame.paintFrame(g, 0, left, top);
        int y = SceneDrawer.drawWrapped(g, QuestManager.getQuestText(0, 0), left + 10, top + 8, 380) + 6;
        if (Game.popupState == 5) {
            for (int i = 0; i < 3; i++) {
                String step = QuestManager.getQuestText(4, i);
                // Up to three steps, stopping at the first missing one; a step with no progress
                // text shows OK.
                if (step == null)
                    break;
                String progress = QuestManager.getQuestText(5, i);
                y = SceneDrawer.drawWrapped(g, step + "  " + (progress == null ? "OK" : progress), left + 10, y, 380);
            }
        } else
            y = SceneDrawer.drawWrapped(g, QuestManager.getQuestText(Game.popupState == 4 ? 1 : 6, 0), left + 10,
                    y, 380);
        if (Game.popupState == 4)
            return;
        // Coins and experience come from columns 27 and 28 of the active quest's row.
        int[] quest = QuestManager.questTable[QuestManager.activeQuest];
        y = SceneDrawer.drawWrapped(g, "+" + quest[27] + " coins  +" + quest[28] + " xp", left + 10, y + 6, 380);
        for (int i = 0; Game.popupState == 5 && i < 3; i++) {
            // Up to three reward icons, 60 pixels apart; -1 marks an empty reward.
            int id = QuestManager.rewardTypes[i];
            if (id != -1 && sprites[id] != null)
                sprites[id].paintFrame(g, 0, left + 10 + i * 60, y + 4);
            if (id != -1 && QuestManager.rewardAmounts[i] > 0)
                g.drawString("x" + QuestManager.rewardAmounts[i], left + 34 + i * 60, y + 6, Graphics.LEFT
                        | Graphics.TOP);
        }
    }
}

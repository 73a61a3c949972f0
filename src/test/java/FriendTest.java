/*
 * Tests the friend visit. After quest 5 is activated, a tap at (60, 310) swaps Game.grid for a
 * grid built from the friend's city, and a tap at (180, 310) brings back the very same own grid
 * and buildings. In the friend's city, help costs items instead of coins and is counted in quest
 * 5's row. In the own city, the same button costs a coin and counts nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A friend's city, visited and helped through the command bar and taps. */
public class FriendTest {
    /**
     * Shared setup: a fresh game, quest 5 active, then the visit tap.
     */
    private static void visit() throws Exception {
        Play.start();
        Play.activate(5);
        Play.tap(60, 310);
    }

    @Test
    public void visitLaysOutTheFriendsCityAndHomeKeepsOurs() throws Exception {
        Play.start();
        CityGrid own = Game.grid;
        Building house = Play.any(1);
        Play.activate(5);
        Play.tap(60, 310);
        assertTrue(Game.visitingFriend);
        assertNotSame(own, Game.grid);
        int buildings = 0;
        int selected = 0;
        for (int i = 0; i < Game.grid.buildings.length; i++)
            if (Game.grid.buildings[i] != null) {
                buildings++;
                if (Game.grid.buildings[i].isSelected)
                    selected++;
            }
        // Every entry of the friend's city becomes a building, and two of them are selected.
        assertEquals(FriendServer.city(0).length, buildings);
        assertEquals(2, selected);
        // The visit leaves 3 of item 0 and meets quest 5's column 2.
        assertEquals(3, Game.getItemCount(0));
        assertEquals(5, QuestManager.questTable[5][2]);
        Play.tap(180, 310);
        assertSame(own, Game.grid);
        assertSame(house, Play.any(1));
        assertFalse(Game.visitingFriend);
    }

    @Test
    public void helpIsPaidWithAnItemAndCountedEvenWithout() throws Exception {
        visit();
        Building site = Play.find(1, 2);
        Play.tap(site);
        assertEquals(1, site.progress);
        assertEquals(2, Game.getItemCount(0));
        assertEquals(100, Game.coins);
        assertEquals(1, QuestManager.questTable[5][6]);
        Game.items[0] = 0;
        Play.tap(site);
        assertEquals(1, site.progress);
        assertEquals(2, QuestManager.questTable[5][6]);
    }

    @Test
    public void requestAsksThenHelps() throws Exception {
        visit();
        Building house = Play.find(1, 13);
        Play.tapButton(house, 40);
        assertEquals(Game.getText(10256), SceneDrawer.message);
        Play.tap(240, 160);
        Play.tapButton(house, 40);
        assertEquals(Game.getText(13352), SceneDrawer.message);
        Play.tap(160, 205);
        assertEquals(14, house.state);
        assertEquals(105, Game.coins);
        Building business = Play.any(101);
        business.setState(16);
        Play.tapButton(business, 40);
        Play.tap(160, 205);
        assertEquals(17, business.state);
        assertEquals(2, Game.getItemCount(1));
        assertEquals(6, Game.gems);
    }

    @Test
    public void ownCityPaysCoinsAndCountsNoHelp() throws Exception {
        Play.start();
        Play.activate(5);
        Building house = Play.any(1);
        house.setState(13);
        Play.tapButton(house, 0);
        assertEquals(14, house.state);
        assertEquals(99, Game.coins);
        assertEquals(0, QuestManager.questTable[5][6]);
    }

    @Test
    public void requestIconIdsAreEvenAndOddForTypeSeven() throws Exception {
        Play.start();
        Building house = Play.any(1);
        Field hover = Building.class.getDeclaredField("hoverAnim");
        hover.setAccessible(true);
        house.select(3, 7, 0);
        assertEquals(7, ((Sprite) hover.get(house)).animation);
        house.select(3, 0, 0);
        assertEquals(6, ((Sprite) hover.get(house)).animation);
        house.deselect();
        assertEquals(38, ((Sprite) hover.get(house)).animation);
    }
}

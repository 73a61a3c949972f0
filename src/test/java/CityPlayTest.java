/*
 * Plays the city through Play. Each test starts a fresh game, then taps buildings, their buttons
 * or dialog rows and steps the clock in 100 ms ticks, checking building states, coins, gems,
 * experience and quest rows. Together the tests cover construction paid per tap, production bought
 * and collected, timed zones, crops that ripen and wither, the bonus dialog, freeing and closed
 * buildings, and the pixels that paint leaves on Play.screen. They depend on Play.start resetting
 * the shared static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What a player does in the city, played by taps as the program routes them. */
public class CityPlayTest {
    @Test
    public void constructionIsPaidStepByStepThenWorks() throws Exception {
        Play.start();
        Play.activate(0);
        Building site = Play.find(1, 2);
        Game.coins = 1;
        Play.tap(site);
        Play.tap(site);
        assertEquals(1, site.progress);
        assertEquals(0, Game.coins);
        Game.coins = 10;
        Play.tap(site);
        Play.tap(site);
        assertEquals(15, site.state);
        assertEquals(8, Game.coins);
        assertEquals(3, Game.experience);
        // The quest's build step is met.
        assertEquals(5, QuestManager.questTable[0][1]);
    }

    @Test
    public void houseProducesForCoinsAndIsCollected() throws Exception {
        Play.start();
        Building house = Play.any(1);
        house.setState(15);
        Game.coins = 5;
        Play.tapButton(house, 0);
        assertEquals(15, house.state);
        Game.coins = 100;
        Play.tapButton(house, 0);
        assertEquals(3, house.state);
        assertEquals(90, Game.coins);
        Play.wait(20100);
        assertEquals(13, house.state);
        Play.tapButton(house, 0);
        assertEquals(14, house.state);
        Play.wait(1100);
        assertEquals(15, house.state);
        // 20 is the base income, plus the city bonus of 20 * cityTotal / 100.
        assertEquals(89 + 20 + 20 * Game.cityTotal / 100, Game.coins);
        assertEquals(1, Game.experience);
        int items = 0;
        for (int i = 0; i < ItemCollection.counts.length; i++)
            for (int j = 0; j < 4; j++)
                items += ItemCollection.counts[i][j];
        assertEquals(1, items);
    }

    @Test
    public void businessProducesForGems() throws Exception {
        Play.start();
        Building business = Play.any(101);
        business.setState(16);
        Game.gems = 0;
        Play.tapButton(business, 0);
        assertEquals(16, business.state);
        Game.gems = 5;
        Play.tapButton(business, 0);
        assertEquals(3, business.state);
        assertEquals(4, Game.gems);
        Play.wait(30100);
        assertEquals(13, business.state);
    }

    @Test
    public void timedZonesBecomeReadyAndAreCollectedUnlessLocked() throws Exception {
        Play.start();
        Building park = Play.any(201);
        Building locked = Play.any(202);
        Building zone4 = Play.any(401);
        Building bonus = Play.any(603);
        bonus.setState(3);
        Play.wait(40100);
        // Level 202 stays at 3 after the 40.1 s wait, while the three others reach 13.
        assertEquals(3, locked.state);
        int coins = Game.coins;
        // Back to front: a collected building keeps its main area where its button was on the screen.
        Building[] ready = {zone4, park, bonus};
        for (int i = 0; i < ready.length; i++) {
            assertEquals(13, ready[i].state);
            Play.tapButton(ready[i], 0);
        }
        Play.wait(1100);
        for (int i = 0; i < ready.length; i++)
            assertEquals(3, ready[i].state);
        // Three collect taps cost a coin each, and the rewards add 25, 15 and 30.
        assertEquals(coins - 3 + 25 + 15 + 30, Game.coins);
    }

    @Test
    public void cropsRipenAreHarvestedWitherAndAreReplanted() throws Exception {
        Play.start();
        Building crop = Play.find(501, 7);
        Building ripe = Play.find(501, 8);
        int x = crop.posX;
        int y = crop.posY;
        Play.wait(20100);
        assertEquals(8, crop.state);
        Play.tapButton(crop, 0);
        assertEquals(11, crop.state);
        Play.wait(1100);
        // The field is an empty plot in the same place.
        assertEquals(500, crop.levelId);
        assertEquals(3, crop.state);
        assertEquals(x, crop.posX);
        assertEquals(y, crop.posY);
        assertEquals(5, Game.population);
        Play.wait(9000);
        assertEquals(9, ripe.state);
        x = ripe.posX;
        Play.tapButton(ripe, 0);
        assertEquals(10, ripe.state);
        Play.wait(5100);
        assertEquals(500, ripe.levelId);
        assertEquals(x, ripe.posX);
        Play.tap(ripe);
        assertTrue(SceneDrawer.menuOpen);
        // The first row of the menu plants the first crop.
        Play.tap(240, (320 - 2 * 28) / 2 + 10);
        // The slot must no longer hold the old object, since the plot was disposed and replaced.
        assertNull(Game.grid.buildings[ripe.slot] == ripe ? ripe : null);
        Building planted = Game.grid.buildings[ripe.slot];
        assertEquals(501, planted.levelId);
        assertEquals(x, planted.posX);
        // The planted crop grows for its duration, then is ripe.
        assertEquals(7, planted.state);
        Play.wait(20100);
        assertEquals(8, planted.state);
    }

    @Test
    public void bonusBuildingAsksThenPlaysTheMiniGame() throws Exception {
        Play.start();
        Play.activate(3);
        Building fair = Play.any(600);
        fair.setState(3);
        Play.tapButton(fair, -60);
        assertEquals(Game.getText(13350), SceneDrawer.message);
        // x 320 is the no half of the bottom strip, so nothing happens; x 160 below is yes, which
        // plays the game and meets quest 3.
        Play.tap(320, 205);
        assertFalse(fair.isDone);
        Play.tapButton(fair, -60);
        Play.tap(160, 205);
        assertTrue(fair.isDone);
        assertSame(fair, Game.pendingBuilding);
        assertEquals(5, QuestManager.questTable[3][1]);
    }

    @Test
    public void frozenBuildingIsFreedForCoinsWithItsRewards() throws Exception {
        Play.start();
        Building house = Play.any(1);
        house.setState(15);
        house.consumeTick();
        assertEquals(17, house.state);
        Play.tapButton(house, 0);
        assertEquals(15, house.state);
        assertEquals(100 - 2 + 10, Game.coins);
        assertEquals(1, Game.population);
    }

    @Test
    public void closedBuildingShowsItsMessageUntilATap() throws Exception {
        Play.start();
        Building house = Play.any(1);
        house.deactivate();
        Play.tap(house);
        assertEquals(Game.getText(13370), SceneDrawer.message);
        assertEquals(1, Game.busyState);
        Play.tap(10, 10);
        assertNull(SceneDrawer.message);
        assertEquals(0, Game.busyState);
    }

    @Test
    public void workingBuildingDrawsItsTimerBarAndGhostsAreGrey() throws Exception {
        Play.start();
        Building house = Play.any(1);
        house.setState(15);
        Play.tapButton(house, 0);
        Play.wait(10000);
        // The bar fills (elapsed + 200) * 39 / limit pixels from its left end.
        int left = house.posX + 48 - Game.cameraX;
        int top = house.posY + 24 - 64 - Game.cameraY;
        int[] row = new int[40];
        Play.screen.getRGB(row, 0, 40, left, top + 2, 40, 1);
        assertEquals(0x00ff00, row[18] & 0xffffff);
        assertTrue((row[25] & 0xffffff) != 0x00ff00);
        Building ghost = Play.find(1, 4);
        Play.focus(ghost);
        Play.screen.getRGB(row, 0, 1, ghost.posX - Game.cameraX, ghost.posY - Game.cameraY, 1, 1);
        // The house at state 4 draws its outline in grey at its anchor pixel.
        assertEquals(0x808080, row[0] & 0xffffff);
    }
}

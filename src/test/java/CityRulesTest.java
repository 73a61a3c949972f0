/*
 * Checks individual rules through direct calls after a fresh start: how production seconds become
 * limits, how a boost shortens them, which tile kind a building reports, how income adds
 * percentages, and how hit tests and grid coordinates agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play in the city rests on. */
public class CityRulesTest {
    @Test
    public void durationsRoundDownToWholeHoursOrMinutes() throws Exception {
        Play.start();
        Building house = Play.any(1);
        int[] seconds = {5400, 90, 45};
        int[] limits = {3600000, 60000, 45000};
        for (int i = 0; i < seconds.length; i++) {
            CityGrid.stats[1][18] = seconds[i];
            house.setState(15);
            house.switchMode(false);
            assertEquals(limits[i], house.limit);
        }
    }

    @Test
    public void boostCutsTheRemainingLimitByAFifthEachTime() throws Exception {
        Play.start();
        Building house = Play.any(1);
        house.setState(3);
        house.limit = 60000;
        house.switchMode(false);
        assertEquals(48000, house.limit);
        house.switchMode(false);
        assertEquals(38400, house.limit);
    }

    @Test
    public void tileKindFollowsStateAndZone() throws Exception {
        Play.start();
        assertEquals(1, Play.find(300, 3).getKind());
        assertEquals(2, Play.find(500, 3).getKind());
        assertEquals(6, Play.find(501, 7).getKind());
        assertEquals(4, Play.find(1, 2).getKind());
        Building house = Play.any(1);
        house.setState(15);
        assertEquals(3, house.getKind());
        house.consumeTick();
        assertEquals(-1, house.getKind());
    }

    @Test
    public void incomeAddsTheBonusAndUpgradePercentsOfTheBase() throws Exception {
        Play.start();
        Building house = Play.any(1);
        house.bonusPercent = 10;
        house.itemCount = 2;
        // switchMode from state 13 collects without the coin a collect tap costs, so coins rise by
        // exactly 24 a second later.
        house.setState(13);
        house.switchMode(false);
        int coins = Game.coins;
        Play.wait(1100);
        // 20 base, 10% of it and the upgrade level's 10%.
        assertEquals(coins + 20 + 2 + 2, Game.coins);
    }

    @Test
    public void hitTestsCoverTheFrameEdgesAndTheFootprintCells() throws Exception {
        Play.start();
        Building house = Play.any(1);
        Play.focus(house);
        int x = house.posX - Game.cameraX;
        int y = house.posY - Game.cameraY;
        // The frame is 96 wide from the left corner, edges included.
        assertTrue(house.isInFrames(x + 96, y));
        assertFalse(house.isInFrames(x + 97, y));
        // The footprint is two columns from the anchor's and two rows up to it.
        CityGrid grid = Game.grid;
        int col = grid.toCol(house.posX, house.posY);
        int row = grid.toRow(house.posX, house.posY);
        // The test picks the far footprint cell at one column right and one row up; 48 pixels
        // further right falls outside the footprint.
        int farX = grid.toScreenX(col + 1, row - 1) + 24 - Game.cameraX;
        int farY = grid.toScreenY(col + 1, row - 1) - Game.cameraY;
        assertTrue(house.isNearTile(farX, farY));
        assertFalse(house.isNearTile(farX + 48, farY));
        // A cell converted to screen coordinates and back gives the same column and row.
        assertEquals(col, grid.toCol(grid.toScreenX(col, row), grid.toScreenY(col, row)));
        assertEquals(row, grid.toRow(grid.toScreenX(col, row), grid.toScreenY(col, row)));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLaysOutTheCityFromTheData() throws Exception {
        Play.start();
        int count = 0;
        for (int i = 0; i < Game.grid.buildings.length; i++)
            if (Game.grid.buildings[i] != null)
                count++;
        // Each row of the "/3" data places one building, so the filled grid slots must equal its
        // row count.
        assertEquals(new ResourceTable().load("/3", 1).rows, count);
        Building road = Play.find(300, 3);
        assertEquals(1, road.renderMode);
        Building site = Play.find(1, 2);
        assertEquals(3, site.progressTarget);
        // Its footprint is recorded as under construction, at the column and row of the data.
        assertEquals(4, Game.grid.tiles[3 + 24][2]);
        // The site's screen position must come from the same grid cell as its footprint.
        assertEquals(site.posX, Game.grid.toScreenX(3 + 24, 2));
        assertNotNull(Play.find(500, 3));
        assertEquals(1, Game.level);
        // The loop runs the timers: a crop grows ripe.
        Play.wait(21000);
        assertNotNull(Play.find(501, 8));
    }
}

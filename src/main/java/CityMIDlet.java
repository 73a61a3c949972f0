import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, lays out the starting city, loads the quests, shows it and
 * runs the loop.
 */
public final class CityMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again on resume after pauseApp, and this check keeps the city and quests
        // from being rebuilt. loadData comes first because layOut reads the stats.
        if (game == null) {
            Game.loadData();
            game = new Game(this);
            Game.grid = new CityGrid();
            Game.grid.layOut(new ResourceTable().load("/3", 1).cells);
            // A new game when nothing was saved.
            if (!QuestManager.loadQuests(0)) {
                QuestManager.reloadQuests();
                QuestManager.onSetLevel(1);
            }
        }
        Display.getDisplay(this).setCurrent(game);
        // Each start makes a new loop thread; the old one exits once stop has cleared loop.
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
        QuestManager.saveQuests(0);
    }
}

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the program as the phone does, on MicroEmulator's device, and plays it: taps and time. */
final class Play {
    static Image screen;
    static Game game;

    /** A new game: the state a fresh start has, then the MIDlet's own start. */
    static void start() throws Exception {
        // The emulator is set up once per JVM; later starts reuse it and the screen.
        if (screen == null) {
            // Headless keeps its emulator private, so reflection reaches it.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ArrayList params = new ArrayList();
            // Record stores live in memory, and the device is 480 by 320 to match the screen
            // image.
            params.add("--rms");
            params.add("memory");
            params.add("--resizableDevice");
            params.add("480");
            params.add("320");
            ((Common) emulator.get(new Headless())).initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(480, 320);
        }
        try {
            RecordStore.deleteRecordStore("questsave0");
        } catch (Exception e) {
            // Nothing saved yet.
        }
        // Statics outlive a test, so each one the tests read is reset before the MIDlet starts.
        Game.coins = 100;
        Game.gems = 5;
        Game.level = 1;
        Game.experience = 0;
        Game.population = 0;
        Game.visitingFriend = false;
        Game.friend = 0;
        Game.popupState = 0;
        Game.currentScreen = 26;
        Game.busyState = 0;
        Game.items = new int[16];
        ItemCollection.counts = new int[3][4];
        CityGrid.firstSelectTip = true;
        SceneDrawer.menuOpen = false;
        SceneDrawer.message = null;
        // The clock is the phone's again, as the loop that the start runs sets it.
        Game.currentTime = System.currentTimeMillis();
        CityMIDlet midlet = new CityMIDlet();
        midlet.startApp();
        game = Game.canvas;
        // The test steps the loop itself.
        Thread loop = game.loop;
        // The loop is stopped and joined, so only the test's own calls step the game.
        game.stop();
        loop.join();
        paint();
    }

    static void paint() {
        game.paint(screen.getGraphics());
    }

    /** Lets ms pass in the loop, in ticks of 100 ms, painting each. */
    static void wait(int ms) {
        // Time moves in 100 ms steps from the game's clock: 20100 ms is 201 steps, and any value
        // from 1 to 100 is one step.
        for (int t = 0; t < ms; t += 100) {
            Game.step(Game.currentTime + 100);
            paint();
        }
    }

    static void tap(int x, int y) {
        Game.tap(x, y);
        paint();
    }

    /** Centres the camera on a building, as a drag would. */
    static void focus(Building b) {
        Game.grid.focusBuilding(b);
        paint();
    }

    /** Taps a building's frame near its left corner. */
    static void tap(Building b) {
        focus(b);
        // This is 20 px right of the anchor, on its y.
        tap(b.posX - Game.cameraX + 20, b.posY - Game.cameraY);
    }

    /** Taps the button over a building, or with lift 40 the icon of its request. */
    static void tapButton(Building b, int lift) {
        focus(b);
        // Levels 600 and 604 have their button 50 px lower, and 603 has it 20 px lower.
        int offset = b.levelId == 600 || b.levelId == 604 ? 50 : b.levelId == 603 ? 20 : 0;
        tap(b.posX + b.size * 24 - Game.cameraX, b.posY + b.size * 12 - b.sprite.getHeight(0) + offset - lift
                - Game.cameraY - 8);
    }

    /**
     * Returns the first match in slot order, or null.
     */
    static Building any(int levelId) {
        Building[] list = Game.grid.buildings;
        for (int i = 0; i < list.length; i++)
            if (list[i] != null && list[i].levelId == levelId)
                return list[i];
        return null;
    }

    /** Unlocks a quest and makes it active, as its popups do. */
    static void activate(int quest) {
        // These are the steps a quest's popups take, in their order.
        QuestManager.startTracking(quest);
        QuestManager.activeQuest = quest;
        QuestManager.activateQuest();
        QuestManager.goToIdle(false);
    }

    static Building find(int levelId, int state) {
        Building[] list = Game.grid.buildings;
        for (int i = 0; i < list.length; i++)
            if (list[i] != null && list[i].levelId == levelId && list[i].state == state)
                return list[i];
        return null;
    }
}

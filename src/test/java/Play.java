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
    private static Image screen;
    static Game game;

    /** A new game: the state a fresh start has, then the MIDlet's own start. */
    static void start() throws Exception {
        if (screen == null) {
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ArrayList params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            ((Common) emulator.get(new Headless())).initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            screen = Image.createImage(480, 320);
        }
        try {
            RecordStore.deleteRecordStore("questsave0");
        } catch (Exception e) {
            // Nothing saved yet.
        }
        Game.coins = 100;
        Game.gems = 5;
        Game.level = 1;
        Game.experience = 0;
        Game.population = 0;
        Game.legacyMode = false;
        Game.popupState = 0;
        Game.currentScreen = 26;
        Game.busyState = 0;
        Game.items = new int[16];
        ItemCollection.counts = new int[3][4];
        CityGrid.firstSelectTip = true;
        SceneDrawer.menuOpen = false;
        Field message = SceneDrawer.class.getDeclaredField("message");
        message.setAccessible(true);
        message.set(null, null);
        CityMIDlet midlet = new CityMIDlet();
        midlet.startApp();
        game = Game.canvas;
        paint();
    }

    static void paint() {
        game.paint(screen.getGraphics());
    }

    /** Lets ms pass in the loop, in ticks of 100 ms, painting each. */
    static void wait(int ms) {
        for (int t = 0; t < ms; t += 100) {
            Game.step(Game.currentTime + 100);
            paint();
        }
    }

    static void tap(int x, int y) {
        Game.tap(x, y);
        paint();
    }

    /** Taps a building where only its frame is: its anchor on the screen, a little inside. */
    static void tap(Building b) {
        tap(b.posX - Game.cameraX + 12, b.posY - Game.cameraY + 6);
    }

    static Building find(int levelId, int state) {
        Building[] list = Game.grid.buildings;
        for (int i = 0; i < list.length; i++)
            if (list[i] != null && list[i].levelId == levelId && list[i].state == state)
                return list[i];
        return null;
    }
}

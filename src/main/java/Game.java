/*
 * Runs the city on a thread: run calls step, repaints, then sleeps 40 ms, looping until stop.
 * Step, paint, taps and the Visit, Home and Save commands all hold lock, so a tick never runs
 * halfway through a paint or a tap. The state lives in statics read by every class: the shown
 * grid, the camera, the wallet and level, texts, and a sheet cache counted by users. A visit swaps
 * grid for a friend's city and keeps the home grid and camera so goHome can restore them. loadData
 * fills the stats table that loadSprite and canBuild read.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and its state: the clock, the camera, the wallet, the sprite cache, records,
 * screens and the loop that ticks the city and the quests.
 */
public final class Game extends Canvas implements Runnable, CommandListener {
    // Cache slots: one per building level (zone*50+stage), then the shared animation sheets.
    private static final int SHEETS = 350;
    /**
     * Height of the drawn command bar; any tap with y at or below height-BAR picks a command
     * instead of a building.
     */
    private static final int BAR = 20;
    /**
     * One box colour per zone, picked by cache slot / 50, so seven entries cover slots 0 to 349.
     */
    private static final int[] ZONE_COLORS = {0x40a0ff, 0xff8040, 0xa0ff40, 0xc0c0c0, 0xff40a0, 0x40ff80,
            0xffe040};

    /**
     * Set at class load, so the first step measures its frameDelta from then.
     */
    static long currentTime = System.currentTimeMillis();
    /**
     * Milliseconds between the last two steps.
     */
    static int frameDelta;
    static int cameraX;
    static int cameraY;
    static int width = 480;
    static int height = 320;
    static Graphics graphics;
    static SpriteSheet[] fonts = {new SpriteSheet(-1, 0, 0, 0, 0, 0), new SpriteSheet(-1, 0, 0, 0, 0, 0),
            new SpriteSheet(-1, 0, 0, 0, 0, 0)};
    static boolean lowRes;
    static boolean directDraw;
    static int platform;
    static int variant;
    static boolean skipRender;

    static boolean tutorialActive;
    private static int tutorialStep;

    // The player is in a friend's city.
    static boolean visitingFriend;
    /**
     * The city being shown and ticked; visitFriend replaces it and goHome puts the home city back.
     */
    static CityGrid grid;
    /**
     * Holds the home city and its camera only while visitingFriend is true.
     */
    private static CityGrid home;
    private static int homeCameraX;
    private static int homeCameraY;
    static int friend;

    static int coins = 100;
    static int gems = 5;
    static int level = 1;
    static int experience;
    static int population;
    static int expansionLevel;
    static int cityTotal;
    /**
     * Help item counts by item index; each visit adds 3 to items 0, 1 and 2.
     */
    static int[] items = new int[16];
    static int[][] iconCache = new int[7][50];

    static int pendingChoice;
    static Building pendingBuilding;

    /**
     * Screen 26 is the city view, the only screen where taps reach buildings; 25 hides the grid
     * behind the all-done note.
     */
    static int currentScreen = 26;
    static int popupState;
    static int busyState;
    static int idleTicks;
    static int lastSound = -1;

    /**
     * -1 while no effect runs; otherwise a row index into effectParams, so it must stay below 14.
     */
    static int effect = -1;
    static int[][] effectParams = new int[14][3];

    private static Hashtable texts;
    private static int[][] rewards;
    /**
     * Slots 0 to 349 hold building levels and 350 to 517 the animation sheets; refs counts the
     * users of each slot.
     */
    private static final SpriteSheet[] cache = new SpriteSheet[SHEETS + 168];
    private static final int[] refs = new int[SHEETS + 168];
    private static final Random rand = new Random();
    static final Object lock = new Object();

    /**
     * Set by the constructor; markDirty does nothing until then.
     */
    static Game canvas;
    private final CityMIDlet midlet;
    private final Command visit = new Command("Visit", Command.SCREEN, 1);
    private final Command goHome = new Command("Home", Command.SCREEN, 2);
    private final Command save = new Command("Save", Command.SCREEN, 3);
    private final Command exit = new Command("Exit", Command.EXIT, 4);
    // Full screen hides the phone's soft keys, so the canvas draws its commands in a bar.
    private final Command[] commands = {visit, goHome, save, exit};
    /**
     * run keeps going only while this is its own thread, so stop ends it after the current tick
     * and start always makes a new thread.
     */
    Thread loop;
    /**
     * The last pointer point; each pan step moves it, so the camera moves by the change since the
     * previous event.
     */
    private int pressX;
    private int pressY;
    private boolean dragging;

    static {
        // -1 marks an icon not yet worked out.
        for (int i = 0; i < iconCache.length; i++)
            for (int j = 0; j < iconCache[i].length; j++)
                iconCache[i][j] = -1;
    }

    Game(CityMIDlet midlet) {
        this.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
        for (int i = 0; i < commands.length; i++)
            addCommand(commands[i]);
        setCommandListener(this);
    }

    /** Loads the tables: building stats, upgrades, rewards and texts. */
    static void loadData() {
        // A level id maps to zone*50+stage as id/100*50 + id%100, e.g. id 203 goes to 2*50+3 =
        // 103; the stage part must stay below 50.
        ResourceTable table = new ResourceTable().load("/1", 1);
        for (int row = 0; row < table.rows; row++) {
            int id = table.cells[row][0];
            CityGrid.stats[id / 100 * 50 + id % 100] = table.cells[row];
        }
        CityGrid.upgradeTable = new ResourceTable().load("/5", 1);
        rewards = new ResourceTable().load("/4", 1).cells;
        texts = new Hashtable();
        Vector lines = ResourceTable.readLines("/2");
        // Each line is number=text, split at the first '=', so the text itself may hold further
        // '=' signs.
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int mark = line.indexOf('=');
            texts.put(Integer.valueOf(line.substring(0, mark)), line.substring(mark + 1));
        }
    }

    void start() {
        loop = new Thread(this);
        loop.start();
    }

    void stop() {
        loop = null;
    }

    public void run() {
        // Each pass is one tick and one full repaint, then a fixed 40 ms sleep, so a frame takes
        // about 40 ms plus its work; frameDelta holds the true gap.
        for (Thread self = Thread.currentThread(); loop == self;) {
            step(System.currentTimeMillis());
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One tick of the loop at time now: every building, then the quests. */
    static void step(long now) {
        synchronized (lock) {
            // Cast to int, so gaps up to about 24 days fit.
            frameDelta = (int) (now - currentTime);
            currentTime = now;
            Building[] list = grid.buildings;
            for (int i = 0; i < list.length; i++)
                if (list[i] != null)
                    list[i].tick();
            QuestManager.update();
            // Counts ticks with nothing busy and no popup; tap and changeMode set it back to 0.
            if (busyState == 0 && popupState == 0)
                idleTicks++;
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            graphics = g;
            width = getWidth();
            height = getHeight();
            g.setColor(0x203820);
            g.fillRect(0, 0, width, height);
            // Paint order is background, city, HUD, command bar, then SceneDrawer on top; width
            // and height are read each time so the layout follows the screen.
            if (currentScreen != 25)
                grid.paint();
            Hud.paint(g);
            g.setColor(0);
            g.fillRect(0, height - BAR, width, BAR);
            g.setColor(0xffffff);
            for (int i = 0; i < commands.length; i++)
                g.drawString(commands[i].getLabel(), width * (2 * i + 1) / (2 * commands.length), height - BAR + 3,
                        Graphics.HCENTER | Graphics.TOP);
            SceneDrawer.paint(g);
        }
    }

    protected void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        dragging = false;
    }

    // A drag pans the camera.
    protected void pointerDragged(int x, int y) {
        // A move under 8 pixels (x plus y distance) from the press is not a drag, so a shaky tap
        // still taps; once dragging, every move pans.
        if (!dragging && Math.abs(x - pressX) + Math.abs(y - pressY) < 8)
            return;
        dragging = true;
        // The camera moves against the finger, so the city follows it.
        cameraX -= x - pressX;
        cameraY -= y - pressY;
        pressX = x;
        pressY = y;
    }

    protected void pointerReleased(int x, int y) {
        if (!dragging)
            tap(x, y);
    }

    /** Routes a tap: the open message or menu, the HUD, then the front-most building hit. */
    static void tap(int x, int y) {
        synchronized (lock) {
            idleTicks = 0;
            // Layers take a tap front to back: SceneDrawer, then Hud, then the command bar, then
            // the front-most building.
            if (SceneDrawer.tap(x, y) || Hud.tap(x, y))
                return;
            if (y >= height - BAR) {
                // Picks the cell under x: x*n/width, e.g. x 479 of 480 with 4 commands gives 3,
                // Exit.
                Command c = canvas.commands[x * canvas.commands.length / width];
                canvas.commandAction(c, canvas);
                return;
            }
            if (currentScreen != 26)
                return;
            Building hit = grid.hit(x, y);
            if (hit != null)
                hit.onClick();
        }
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (lock) {
            if (c == visit)
                visitFriend();
            else if (c == goHome)
                goHome();
            else if (c == save)
                QuestManager.saveQuests(0);
        }
        // Exit runs outside the lock; destroyApp stops the loop and saves the quests.
        if (c == exit) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /** Lays out the next friend's city, served by the social server, and gives help items. */
    static void visitFriend() {
        // Home is kept only on the first visit, so going from friend to friend still returns to
        // the player's own city.
        if (!visitingFriend) {
            home = grid;
            homeCameraX = cameraX;
            homeCameraY = cameraY;
        }
        visitingFriend = true;
        grid = new CityGrid();
        grid.layOut(FriendServer.city(friend));
        for (int i = 0; i < 3; i++)
            items[i] += 3;
        SceneDrawer.currentItem = 0;
        QuestManager.onVisitFriend(friend);
        // Friends are visited in turn, wrapping back to 0 after the last.
        friend = (friend + 1) % FriendServer.FRIENDS;
    }

    static void goHome() {
        // Does nothing when already home.
        if (visitingFriend) {
            grid = home;
            cameraX = homeCameraX;
            cameraY = homeCameraY;
            visitingFriend = false;
            // The city total is the home city's again.
            grid.updateScores();
        }
    }

    static int getSpeedFactor() {
        return 1;
    }

    /** A random int from min to max-1. */
    static int random(int min, int max) {
        // max must exceed min; e.g. random(0, 4) gives 0 to 3.
        return min + rand.nextInt(max - min);
    }

    static void addCoins(int amount, Building from) {
        coins += amount;
    }

    static boolean spendCoins(int amount) {
        // Leaves the coins as they are when short, and reports whether it paid.
        if (coins < amount)
            return false;
        coins -= amount;
        return true;
    }

    static void addGems(int amount, Building from) {
        gems += amount;
    }

    static boolean spendGems(int amount) {
        if (gems < amount)
            return false;
        gems -= amount;
        return true;
    }

    /** Each level takes level*10 experience; every level reached unlocks its quests. */
    static void addExperience(int amount, Building from) {
        experience += amount;
        // May pass several levels at once, e.g. level 1 with 0 experience given 25: 25 becomes 15
        // at level 2, and 15 stays below 20, so the player ends at level 2 with 15/20.
        while (experience >= level * 10) {
            experience -= level * 10;
            level++;
            QuestManager.onSetLevel(level);
        }
    }

    static void addPopulation(int amount, Building from) {
        population += amount;
        QuestManager.checkPopulation();
    }

    static void addToTotal(int amount) {
        cityTotal += amount;
    }

    /** Coins, experience, population and gems for an effect type. */
    static int[] getRewards(boolean free, int effectType) {
        // Returns the table's own row, so a caller that changes it changes the table.
        return rewards[effectType];
    }

    static int getItemCount(int item) {
        return items[item];
    }

    static void useItem(int item, int action) {
        items[item]--;
    }

    static boolean canBuild(int levelId) {
        // Column 1 is the level needed; a level with no row reads 0 and can be built at any level.
        return level >= CityGrid.getStat(levelId / 100 * 50 + levelId % 100, 1);
    }

    static void onConstructionDone(Building b) {
        QuestManager.onBuild(b);
    }

    static void onCollect(Building b) {
        QuestManager.onHarvest(b);
    }

    static void onRebuildDone(Building b) {
        grid.updateScores();
        grid.resetScores();
    }

    // The tutorial is not part of this program: it never becomes active.
    static void triggerEvent(int event) {
    }

    static int getTutorialStep() {
        return tutorialStep;
    }

    static Sprite createAnim(int sheet) {
        // Animation sheets sit in the cache after the building slots, at SHEETS + sheet.
        return new Sprite(loadSprite(SHEETS + sheet));
    }

    static Sprite loadAnim(int index, int mode) {
        Sprite anim = new Sprite(loadSprite(index));
        anim.setAnimation(0, -1);
        return anim;
    }

    /**
     * Loads a sheet into the cache, counting its users. The art is missing: a building level gets
     * a box over its footprint, an animation sheet a small box.
     */
    static SpriteSheet loadSprite(int index) {
        // Only the first load of a slot builds its sheet; every call, first or not, adds one user
        // that releaseSprite must take back.
        if (cache[index] == null) {
            if (index < SHEETS) {
                // The footprint width comes from stat column 24, at least 1; zones 3 and 5 get a
                // flat 24-high box, others a taller one, e.g. size 2 in zone 0 is 96 wide, 64
                // high, offset -40.
                int size = Math.max(1, CityGrid.getStat(index, 24));
                int zone = index / 50;
                int h = zone == 3 || zone == 5 ? 24 : size * 24 + 16;
                cache[index] = new SpriteSheet(index, 0, size * 12 - h, size * 48, h, ZONE_COLORS[zone]);
            } else {
                // Sheets 163 and 167 get 12- and 20-pixel boxes, the others 16.
                int s = index == SHEETS + 163 ? 12 : index == SHEETS + 167 ? 20 : 16;
                cache[index] = new SpriteSheet(index, -s / 2, -s, s, s, index == SHEETS + 167 ? 0xff40ff : 0x40ffff);
            }
        }
        refs[index]++;
        return cache[index];
    }

    static boolean isCached(int index) {
        return cache[index] != null;
    }

    static int getCacheIndex(int group, int stage) {
        // Maps a group and stage to a building slot, e.g. group 3, stage 4 gives 54.
        return (group - 2) * 50 + stage;
    }

    static int getSpriteSlot(SpriteSheet s) {
        return s.slot;
    }

    static void releaseAnim(Sprite anim) {
        releaseSprite(anim.source);
    }

    static void releaseSprite(SpriteSheet s) {
        // Sheets made with slot -1 are never counted or dropped; when the count reaches zero the
        // slot is cleared so the next load builds it again.
        if (s.slot >= 0 && --refs[s.slot] <= 0) {
            refs[s.slot] = 0;
            cache[s.slot] = null;
        }
    }

    /** Asks for a repaint of the screen area of a frame at a world point. */
    static void markDirty(SpriteSheet s, int frame, int x, int y) {
        if (canvas == null)
            return;
        int[] b = new int[4];
        // The frame bounds are inclusive corners, hence the +1 in the width and height.
        s.getFrameBounds(b, frame, Entity.screenX(x), Entity.screenY(y), 0, false);
        canvas.repaint(b[0], b[1], b[2] - b[0] + 1, b[3] - b[1] + 1);
    }

    // An effect draws the sheets in its ghost look until it ends.
    static void beginEffect(int id, boolean flag) {
        effect = id;
    }

    static void endEffect(int id, boolean flag) {
        effect = -1;
    }

    static void setEffectLevel(int value) {
        // Needs beginEffect first, as effect is -1 otherwise.
        effectParams[effect][0] = value;
    }

    static String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        // A missing text shows as its number.
        return text == null ? String.valueOf(id) : text;
    }

    // Stand-in for the phone's speaker: the last sound asked for.
    static void playSound(int id, int count) {
        lastSound = id;
    }

    static void changeMode(int mode, boolean flag) {
        currentScreen = mode;
        idleTicks = 0;
        // Mode 18 opens the popup of the current phase, loading its frame at 12 + popupState, the
        // one paintPopup draws.
        if (mode == 18) {
            Hud.createSprites(12 + popupState, 2);
            if (popupState == 5)
                QuestManager.computeRewards();
        }
    }

    static void saveRecord(String name, byte[] data) {
        try {
            // Each store keeps one record, id 1: the first save adds it and later saves overwrite
            // it; any store error becomes a RuntimeException.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The saved record, or null when there is none. */
    static byte[] loadRecord(String name) {
        try {
            // Opening without create makes a missing store throw, which returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static int writeInt(byte[] data, int off, int value) {
        // Writes four bytes, high byte first, and returns the offset after them.
        for (int shift = 24; shift >= 0; shift -= 8)
            data[off++] = (byte) (value >> shift);
        return off;
    }

    static int writeByte(byte[] data, int off, byte value) {
        data[off] = value;
        return off + 1;
    }

    static int readInt(byte[] data, int off) {
        // Masks each byte so sign bits do not spread into the result.
        return (data[off] & 0xff) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8
                | data[off + 3] & 0xff;
    }

    static int readByte(byte[] data, int off) {
        // The byte is sign-extended, so 0xff reads as -1.
        return data[off];
    }
}

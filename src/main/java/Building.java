/**
 * Models one building as an integer state machine: setState runs each state's entry actions and
 * may chain into another state, tick fires timed transitions, and onClick, switchMode and
 * consumeTick drive tapped ones, charging through tryCost and rewarding through applyEffects.
 * loadLevel decodes levelId into zone and stage, which pick the stats row, footprint, timers and
 * cache slot. paint draws the image by state, while drawAll draws buttons, timer bars and text and
 * records hasAmount, hasTimer and isHovered for hit tests. create builds and registers it,
 * loadResources loads its graphics, and releaseAll frees them and empties its grid slot.
 */
public final class Building extends Entity {

    /**
     * Grid that owns this building: it supplies tile types, usage counts, the buildings array
     * cleared on release, and the conversion between tiles and screen positions.
     */
    private CityGrid world;

    /**
     * When true, isInMainArea, isInFrames and isNearTile report no hit.
     */
    boolean inactive;
    /**
     * Time after which tick flips overlayMode for overlay buildings; setOverlayMode schedules it
     * 5000 ms plus Game.random(0, 2000) ahead, and stopAuto parks it at Long.MAX_VALUE.
     */
    long autoSwitchTime;

    /**
     * Percentage added to the state 14 coin payout of non-bonus buildings; drawAll also shows it,
     * summed with extraPercent, as the "+N%" label.
     */
    int bonusPercent;
    int extraPercent;

    boolean showPercent;
    /**
     * Bit set read by drawFlags and by the renderMode 1 branch of paint to choose which tile
     * layers to draw.
     */
    int tileFlags;

    /**
     * Index of this building in world.buildings, cleared by releaseAll and passed with every
     * setTileType call.
     */
    int slot;
    int hitCount;

    /**
     * Last value computed by getKind; state 1 returns it unchanged.
     */
    private int category;
    /**
     * Current state number; within this class only setState writes it, and most methods switch on
     * it.
     */
    int state;

    int priority;
    /**
     * State before the latest setState call, read by drawBadge and setState(17). Chained calls
     * overwrite it, so after setState(6) it holds 6.
     */
    int previousState;

    /**
     * Holds zone * 100 + stage; loadLevel splits it back, so stage must stay below 100. Levels
     * 300, 500 and 600 to 604 get special handling in many methods.
     */
    int levelId;
    int zone;
    int stage;
    /**
     * Row in CityGrid stats: zone * 50 + stage, so zone 2, stage 3 gives 103.
     */
    int levelIndex;

    /**
     * Steps done in state 2, counted up by advance toward progressTarget; it also picks the
     * construction frame (size - 2) * 5 + progress.
     */
    int progress;
    int progressTarget;
    /**
     * Side of the square footprint in tiles, from stats column 24; it scales draw offsets (48 by
     * 24 pixels per tile), hit tests and the usage count removed by loadLevel.
     */
    int size;

    /**
     * Time in ms from stats column 21 scaled by the speed factor; tick moves state 8 to 9 once
     * elapsed exceeds it.
     */
    private int duration;
    /**
     * Row of CityGrid.upgradeTable used in the coin payout, the icon count minus one in
     * drawOverlay, and the number of quarter steps in updatePercent.
     */
    int itemCount;
    int extra;
    /**
     * Whole minutes of Game.currentTime at the moment tick moved the building from state 3 to 13.
     */
    int elapsedMinutes;

    /**
     * True for zones 0 and 1; enables the icon row, iconAnim updates in tick and
     * CityGrid.notifyHarvest after a payout.
     */
    private boolean isSimple;
    /**
     * startTime, limit and elapsed form the running timer: tick sets elapsed to currentTime -
     * startTime (pausing some zones), and a state moves on once elapsed passes limit, or a fixed
     * time in states 10 and 11.
     */
    long startTime;
    int limit;
    int elapsed;

    /**
     * Animation played above the construction site on each step; loadResources creates it except
     * in zone 5.
     */
    private Sprite counterAnim;
    /**
     * Shared by buttons, the state 1 and 4 look and drawBadge; its last drawn frame is the hit
     * area of isInMainArea.
     */
    private Sprite mainAnim;
    /**
     * Selection marker drawn above the building, created on first need.
     */
    private Sprite hoverAnim;
    /**
     * Activation feedback animation; its source also supplies the small icons drawOverlay draws in
     * a row.
     */
    private Sprite iconAnim;
    /**
     * Drawn by drawButton when the building is inactive or hidden; only zones 0 and 1 create it.
     */
    private Sprite shadowAnim;

    /**
     * Blocks the timed move from state 3 to 13; set for zone 2 when stats column 9 is 1.
     */
    boolean isLocked;
    /**
     * Set for zone 6; such buildings get the base coin payout without percentage bonuses.
     */
    boolean isBonus;
    boolean isActive;
    boolean isVisible;
    /**
     * For zone 6 and levels 600 to 604 in state 3, false means a button is shown and a tap opens
     * the choice dialog; a bonus building's state 14 payout resets it.
     */
    boolean isDone;
    boolean isSelected;
    boolean hasHover;

    /**
     * Tool stored by select: selectedId picks the hover animation pair and becomes
     * SceneDrawer.currentItem on tap, selectedType 7 makes deselect use consumeTick, and
     * selectedIndex must be 0 for the marker to show.
     */
    int selectedId;
    int selectedType;
    int selectedIndex;
    int savedFlags;

    /**
     * Cache slot from Game.getCacheIndex(2 + zone, stage); it also indexes world.usageCounts.
     */
    int cacheIndex;
    /**
     * State restored when leaving 17; the assignments in this class skip state 4.
     */
    int savedState;
    int lastLevelId;

    boolean finished;
    /**
     * Set when drawButton drew mainAnim in the last drawAll; makes isInMainArea use mainAnim's
     * current frame and lets tick update mainAnim.
     */
    boolean hasAmount;
    /**
     * Set when drawTimer ran in the last drawAll; enables startCountdown and the state 3 bubble
     * text.
     */
    private boolean hasTimer;
    /**
     * While true, drawTimer also prints the remaining time; tick clears it after more than 4 s.
     */
    private boolean timerDone;

    private int timerStart;
    /**
     * Text bubble flag set by startBubble; setState clears it, as does tick after more than 3 s
     * and drawAll when counterAnim finishes.
     */
    private boolean bubbleShown;
    private int bubbleStart;

    /**
     * Whether the hover marker was drawn in the last drawAll; isInHoverArea answers false without
     * it.
     */
    boolean isHovered;
    /**
     * Value between stats columns 13 and 14, set by updatePercent and moved by adjustAmount.
     */
    int amount;

    /**
     * Display state last chosen by resolveState.
     */
    private int resolvedState;
    private int cacheMode;

    private static int gcCounter;

    /**
     * Refreshes this building's screen area; nothing happens while Game.skipRender is set.
     */
    public final void render() {

        if (Game.skipRender)
            return;

        switch (state) {
        case 2:
            // Construction frame: five frames per size starting at size 2, offset by progress.
            // Size 3 with progress 2 gives 7; size 4 with progress 6 gives 16, capped to 14.
            int offset = (size - 2) * 5;
            int frame = offset + progress;

            if (frame > 14)
                frame = 14;

            Game.markDirty(CityGrid.constructionSprite, frame, posX, posY);
            break;
        default:

            // Other states go through Entity.render only when canUpdate allows.
            if (!canUpdate())
                return;

            super.render();
            break;
        }
    }

    /**
     * Runs one construction step: tryCost with action 3 charges one coin at home or an item away,
     * then the building either finishes or plays the step feedback. Tutorial step 13 blocks it.
     */
    private void advance() {
        if (Game.tutorialActive && Game.getTutorialStep() == 13)
            return;

        if (tryCost(1, 3)) {
            progress++;

            // Refreshes the frame for the new progress before any state change.
            render();
            startBubble();

            if (progress >= progressTarget) {
                Game.addExperience(1, this);
                // setState(6) restarts the timer and moves on to the zone's working state; render
                // runs again so the finished look replaces the last construction frame.
                setState(6);

                render();

                Game.onConstructionDone(this);
                world.updateScores();
                world.resetScores();

                switch (zone) {
                case 4:
                case 6:
                    Game.playSound(21, 1);
                    break;
                default:
                    Game.playSound(12, 1);
                    break;
                }
            } else {
                Game.triggerEvent(12);
                Game.addExperience(1, this);

                counterAnim.setAnimation(0, 1);

                Game.playSound(11, 1);
            }

            // Re-registers the tile type for the current state: 4 while still building, the new
            // kind after completion.
            world.setTileType(posX, posY, getKind(), slot, size);
        }
    }

    /**
     * Picks a starting state from zone and Game.random(0, 3). Zones 0, 1, 2, 4 and 6 first pass
     * through setState(6), so a roll that matches no case keeps the state that setState(6) chose;
     * zone 3 only gets that.
     */
    public final void decide() {
        switch (zone) {
        case 0:
            setState(6);
            switch (Game.random(0, 3)) {
            case 0:
                setState(15);
                rollMiniEvent();
                break;
            case 1:
                randomizeTimer();
                setState(3);
                rollMiniEvent();
                break;
            case 2:
                setState(13);
                rollMiniEvent();
                break;
            default:
                break;
            }
            break;

        case 1:
            setState(6);
            switch (Game.random(0, 3)) {
            case 0:
                setState(16);
                rollMiniEvent();
                break;
            case 1:
                randomizeTimer();
                setState(3);
                rollMiniEvent();
                break;
            case 2:
                setState(13);
                rollMiniEvent();
                break;
            default:
                break;
            }
            break;

        case 2:
        case 4:
        case 6:
            setState(6);
            // Levels 200 to 202 keep the state from setState(6) without a roll.
            if (levelId >= 200 && levelId <= 202)
                break;

            switch (Game.random(0, 3)) {
            case 0:
            case 1:
                // randomizeTimer runs before setState(3), whose entry leaves the timer alone, so
                // limit keeps the full duration.
                randomizeTimer();
                setState(3);

                rollMiniEvent();

                break;

            case 2:
                setState(13);
                rollMiniEvent();
                break;

            }
            break;

        case 3:
            setState(6);
            break;

        case 5:
            // Zone 5 skips setState(6), and level 500 keeps its current state. Other levels start
            // in 19 (chaining to 7), 8 or 9; the entries of 19 and 8 reset elapsed to 0 after
            // randomizeTimer.
            if (levelId != 500) {
                switch (Game.random(0, 3)) {
                case 0:
                    randomizeTimer();
                    setState(19);
                    rollMiniEvent();
                    break;
                case 1:
                    randomizeTimer();
                    setState(8);
                    rollMiniEvent();
                    break;
                case 2:
                    setState(9);
                    rollMiniEvent();
                    break;
                }
            }
            break;

        }
    }

    private void rollMiniEvent() {
        // In a friend's city, each random roll has roughly a one-in-ten chance to put the building
        // into state 17. The state check avoids re-entering it.
        if (Game.visitingFriend && Game.random(0, 10) == 3) {
            if (state != 17)
                setState(17);
        }
    }

    /**
     * Sets limit to the full duration and elapsed to a random multiple of a tenth of it: for
     * 60,000 ms, a roll of 4 gives 24,000.
     */
    private void randomizeTimer() {
        elapsed = getDuration() / 10 * Game.random(0, 10);
        limit = getDuration();
    }

    /**
     * Plays activation feedback on iconAnim: action 1 uses animation 15 and, if CityGrid.busy is
     * set, shows a message and clears it; action 2 uses 16; any other action does nothing.
     */
    public final void onActivate(int action) {
        switch (action) {
        case 0:
            return;
        case 1:
            if (CityGrid.busy) {
                SceneDrawer.showMessageCode(1, 13351, true, true);
                CityGrid.busy = false;
            }

            iconAnim.setAnimation(15, 5);
            return;
        case 2:
            iconAnim.setAnimation(16, 5);
            break;
        }
    }

    private void drawOverlay() {

        int x = posX;
        int y = posY;
        int s = size;

        // Centres the icon row: after the loop's first 10 px step, the first icon sits 5 *
        // (itemCount + 1) px left of the footprint centre, so itemCount 2 draws icons at centre -
        // 15, centre - 5 and centre + 5.
        x += s * 48 / 2 - (itemCount + 1) * 10 / 2 - 10;
        y += s * 24 / 2 - getHeight() + 40;

        if (!iconAnim.isFinished()) {
            drawSpriteAt(iconAnim, x, y);
            iconAnim.loops = -1;
            iconAnim.paint();
        }

        // Only the directly drawn icons use halved coordinates; iconAnim above is placed through
        // drawSpriteAt with full ones.
        if (Game.lowRes) {
            x /= 2;
            y /= 2;
        }

        for (int i = 0; i < itemCount + 1; i++) {
            x += 10;
            iconAnim.source.drawModule(Game.graphics, 0x1e, x - Game.cameraX, y - Game.cameraY, 0, 0, 0);
        }
    }

    /**
     * Maps the state, and in state 3 the zone and level, to the tile type given to
     * world.setTileType, caching it in category. State 1 returns the previous cached value; states
     * without a case return -1 and leave the cache alone.
     */
    public final int getKind() {
        switch (state) {
        case 1:
            break;
        case 2:
            category = 4;
            break;
        case 3:
            switch (zone) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
                category = 3;
                break;
            case 3:
                switch (levelId) {
                case 300:
                    category = 1;
                    break;
                default:
                    category = 3;
                    break;
                }
                break;
            case 5:
                switch (levelId) {
                case 500:
                    category = 2;
                    break;
                default:
                    category = 6;
                }
                break;
            default:
                category = 3;
                break;
            }
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 19:
            category = 6;
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            category = 3;
            break;
        default:
            return -1;
        }
        return category;
    }

    public final boolean isFree() {
        if (isSelected)
            return false;

        return true;
    }

    public final boolean isSelectedId(int id) {
        if (isSelected && selectedId == id)
            return true;

        return false;
    }

    /**
     * Marks the building selected with a tool and starts the hover animation. Each id owns two
     * animations, even for ordinary types and odd for type 7: id 3 gives 6, or 7 for type 7.
     */
    public final void select(int id, int type, int index) {

        isSelected = true;
        hasHover = true;
        selectedId = id;
        selectedType = type;
        selectedIndex = index;

        if (hoverAnim == null)
            hoverAnim = Game.createAnim(167);

        switch (type) {
        case 7:

            id = (id << 1) + 1;

            hoverAnim.setAnimation(id, -1);

            break;
        default:
            id = id << 1;

            hoverAnim.setAnimation(id, -1);

            break;
        }
    }

    /**
     * Applies the selected tool and plays its closing animation, 32 after the opening one: id 3
     * ends with 38, or 39 for type 7. Type 7 goes through consumeTick, others through
     * switchMode(false).
     */
    public final void deselect() {
        if (!isSelected) {
            return;
        }

        isSelected = false;
        selectedIndex = 0;

        int off;

        switch (selectedType) {
        case 7:
            consumeTick();
            off = 32 + (selectedId << 1) + 1;

            break;
        default:
            switchMode(false);
            off = 32 + (selectedId << 1);

            break;
        }

        hoverAnim.setAnimation(off, 3);
    }

    /**
     * Fetches amounts for the payload from Game.getRewards and grants each positive entry: index 0
     * coins, 1 experience, 2 population, and index 3 gems only when free is set and the array is
     * long enough.
     */
    private void applyEffects(boolean free, int payload) {
        int[] data = Game.getRewards(free, payload);

        if (data[0] > 0)
            Game.addCoins(data[0], this);

        if (data[1] > 0)
            Game.addExperience(data[1], this);

        if (data[2] > 0)
            Game.addPopulation(data[2], this);

        if (free) {

            if (data.length > 3 && data[3] > 0)
                Game.addGems(data[3], this);
        }
    }

    /**
     * Payload for applyEffects by state; switchMode calls it after changing state, so the
     * resulting state decides. Unlisted states give 0.
     */
    public final int getEffectType() {
        switch (state) {
        case 2:
            return 3;
        case 3:
        case 7:
            return 0;
        case 8:
            return 4;
        case 9:
            return 5;
        case 13:
            return 2;
        case 15:
            return 1;
        case 16:
            return 1;
        case 17:
            return 6;
        }

        return 0;
    }

    /**
     * Applies a tool by state, then grants rewards for the resulting state.
     */
    public final void switchMode(boolean free) {
        switch (state) {
        case 2:
            advance();
            break;
        case 3:
        case 7:

            // Cuts limit by 20%, rounding the cut down: 60,000 ms becomes 48,000.
            limit = limit - limit * 20 / 100;

            break;
        case 8:
            setState(11);

            break;
        case 9:
            setState(8);

            break;
        case 13:
            setState(14);
            break;

        case 15:
            // States 15 and 16 skip payment here and start the timer with the full duration.
            startTime = Game.currentTime;
            elapsed = 0;
            limit = getDuration();

            setState(3);

            break;

        case 16:
            startTime = Game.currentTime;
            elapsed = 0;
            limit = getDuration();

            setState(3);
            break;

        case 17:
            // Leaves state 17 for the state saved on entry.
            setState(savedState);
            break;
        default:
            break;
        }

        applyEffects(free, getEffectType());
    }

    public final void consumeTick() {
        if (state != 17) {

            // In a friend's city, entering state 17 charges an item and grants its rewards. At
            // home it is free and records the prior state first.
            if (Game.visitingFriend) {
                if (tryCost(1, 7)) {
                    applyEffects(true, 7);
                    setState(17);
                }
            } else {
                // State 4 keeps the earlier savedState, as setState(17) does.
                if (state != 4)
                    savedState = state;
                setState(17);
            }
        }
    }

    /**
     * Switches state, records previousState, hides the bubble and runs the new state's entry
     * actions. Entries 6 and 19 call setState again, so the final state may differ from value.
     * Re-entering 17 is ignored; any other repeated value reruns its entry.
     */
    public final void setState(int value) {
        if (state == 17 && value == 17)
            return;

        previousState = state;
        state = value;
        bubbleShown = false;

        switch (value) {
        case 1:
            progress = 0;
            // Size-based animation, 7 for size 2; state 4 uses the same one without resetting
            // progress.
            mainAnim.setAnimation(6 + size - 1, -1);
            setDisplayState(4);
            break;

        case 2:
            startBubble();
            world.setTileType(posX, posY, 4, slot, size);
            setDisplayState(2);
            break;

        case 3:
            switch (zone) {
            // Zone 6 falls through after setting its animation so it also starts the bubble.
            case 6:
                mainAnim.setAnimation(11, -1);
            case 0:
            case 1:
            case 2:
            case 4:
                startBubble();
                break;
            default:
                break;
            }

            if (hasOverlay && overlay != null)
                overlay.setAnimation(0, -1);

            resolveState();
            world.setTileType(posX, posY, getKind(), slot, size);

            break;

        case 4:
            mainAnim.setAnimation(6 + size - 1, -1);
            setDisplayState(4);
            break;

        case 5:
            break;

        case 6:
            // Restarts the timer with the full duration, then moves on: zone 0 to 15, zone 1 to
            // 16, zones 2, 3, 5 and 6 to 3, and zone 4 by stats column 9 (4 to 15, 5 to 16, 6 to
            // 3). Zone 4 with another value and other zones stay in 6.
            startTime = Game.currentTime;
            elapsed = 0;
            limit = getDuration();

            switch (zone) {
            case 0:
                setState(15);
                break;
            case 1:
                setState(16);
                break;
            case 2:
            case 6:
                setState(3);
                world.setTileType(posX, posY, getKind(), slot, size);
                break;
            case 3:
            case 5:
                setState(3);
                world.setTileType(posX, posY, getKind(), slot, size);
                break;
            case 4:
                int niche = CityGrid.getStat(levelIndex, 9);

                switch (niche) {
                case 4:
                    setState(15);

                    resolveState();
                    world.setTileType(posX, posY, getKind(), slot, size);
                    // Returns here because resolveState and the tile update were done already; the
                    // shared ones after the switch would repeat them.
                    return;

                case 5:
                    setState(16);

                    resolveState();
                    world.setTileType(posX, posY, getKind(), slot, size);
                    return;

                case 6:
                    setState(3);

                    resolveState();
                    world.setTileType(posX, posY, getKind(), slot, size);
                    return;
                }
                break;
            }

            // Runs after the nested setState, so getKind reflects the final state; a building that
            // stays in 6 passes -1.
            resolveState();
            world.setTileType(posX, posY, getKind(), slot, size);

            break;

        case 7:
            world.setTileType(posX, posY, 6, slot, size);

            break;

        case 8:
            world.setTileType(posX, posY, 6, slot, size);
            mainAnim.setAnimation(3, -1);

            startTime = Game.currentTime;
            // Index 1 is also what tick sets when it moves state 7 to 8.
            spriteIndex = 1;
            elapsed = 0;
            resolveState();
            render();
            break;

        case 9:
            mainAnim.setAnimation(4, -1);
            resolveState();
            render();
            break;

        case 10:
            startTime = Game.currentTime;
            elapsed = 0;
            startBubble();
            break;

        case 11:
            startTime = Game.currentTime;
            elapsed = 0;
            startBubble();
            resolveState();
            break;

        case 12:
            break;

        case 13:
            switch (zone) {
            case 0:
            case 1:
            case 2:
            case 4:
                mainAnim.setAnimation(1, -1);
                break;
            case 6:
                mainAnim.setAnimation(10, -1);
                break;
            default:
                break;
            }

            if (hasOverlay && overlay != null) {
                overlay.setAnimation(0, -1);
            }
            break;

        case 14:
            startTime = Game.currentTime;
            elapsed = 0;
            // The wait in state 14 is 1000 ms, matching the bar maximum in drawAll; tick switches
            // to the full duration after paying.
            limit = 1000;

            startBubble();
            if (hasOverlay && overlay != null)
                overlay.setAnimation(0, -1);
            break;

        case 15:
            mainAnim.setAnimation(0, -1);
            break;

        case 16:
            mainAnim.setAnimation(2, -1);
            break;

        case 17:

            // Recorded unless the previous state is 4, so savedState names the state to restore
            // when leaving 17.
            if (previousState != 4)
                savedState = previousState;

            mainAnim.setAnimation(13, -1);

            render();
            resolveState();

            break;

        case 18:
            break;

        case 19:
            // Times the building from now, overriding any elapsed value set before, and continues
            // to 7.
            startTime = Game.currentTime;
            limit = getDuration();
            elapsed = 0;

            setState(7);
            break;

        case 100:
            setDisplayState(0);
            break;

        }

    }

    /**
     * Chooses the display state: 1 for level 300, otherwise 3 in overlay mode or 2 without, the
     * same pair setOverlayMode uses.
     */
    public final void resolveState() {
        if (levelId == 300) {
            resolvedState = 1;

        } else if (overlayMode) {
            resolvedState = 3;

        } else {
            resolvedState = 2;

        }

        setDisplayState(resolvedState);
    }

    /**
     * Builds a building, registers it with the grid and, when first is set, focuses the grid on
     * it; loadResources still has to load its graphics.
     */
    public static Building create(CityGrid grid, int x, int y, int category,
            int[] levelData, boolean first) {

        Building building = new Building(grid, x, y, category, levelData);
        grid.addBuilding(building);

        if (first)
            grid.focusBuilding(building);

        return building;
    }

    /**
     * levelData holds the stage (negative becomes 0) and the initial sprite index. The category
     * minus 2 gives the zone, so category 4 with stage 3 becomes zone 2 and levelId 203.
     */
    private Building(CityGrid grid, int col, int row, int category,
            int[] levelData) {

        layer = 0;

        world = grid;
        zone = category - 2;

        stage = levelData[0];

        if (stage < 0)
            stage = 0;

        spriteIndex = levelData[1];
        levelId = zone * 100 + stage;

        // Only mainAnim and iconAnim are created here; the others are created on first need or by
        // loadResources.
        mainAnim = Game.createAnim(166);
        iconAnim = Game.createAnim(166);

        renderMode = 2;

        // col and row are tile coordinates; loadLevel converts them to the screen position.
        loadLevel(levelId, col, row);
    }

    /**
     * Re-initialises the building for a level id: resets the interaction flags, reads its stats,
     * drops the old sprite's usage, registers the new cache slot and moves to the tile's screen
     * position. tick also uses it to turn a building into level 500 in place.
     */
    private void loadLevel(int value, int col, int row) {

        hasAmount = false;
        hasTimer = false;
        timerDone = false;
        bubbleShown = false;
        inactive = false;
        isSelected = false;
        hasHover = false;
        isActive = true;
        isVisible = true;
        finished = false;
        showPercent = false;

        levelId = value;
        zone = levelId / 100;
        stage = levelId % 100;

        if (zone == 0 || zone == 1) {
            isSimple = true;

        } else {
            isSimple = false;

        }

        // group reverses the constructor's category - 2 for the cache lookup.
        int group = 2 + zone;

        levelIndex = zone * 50 + stage;
        isLocked = zone == 2 && CityGrid.getStat(levelIndex, 9) == 1;
        isBonus = zone == 6;
        // Stats column 21 is in seconds, scaled down by the speed factor: 30 s at factor 2 gives
        // 15,000 ms.
        duration = CityGrid.getStat(levelIndex, 21) * 1000 / Game.getSpeedFactor();

        // Stats column 2 equal to 1 gives an animated overlay, which also starts in overlay mode.
        boolean animated = CityGrid.getStat(levelIndex, 2) == 1;
        hasOverlay = animated;
        overlayMode = animated;

        if (zone == 0 || zone == 1) {
            if (shadowAnim == null)
                shadowAnim = Game.createAnim(166);

        } else if (shadowAnim != null)
            Game.releaseAnim(shadowAnim);

        int oldSize = size;
        // A missing stats row keeps the previous size and progress target.
        if (CityGrid.stats[levelIndex] != null) {
            progressTarget = CityGrid.stats[levelIndex][25];
            size = CityGrid.stats[levelIndex][24];
        }

        if (sprite != null) {
            // Removes this sprite's old footprint (the old size squared) from the shared usage
            // counts before releasing it.
            world.usageCounts[Game.getSpriteSlot(sprite)] -= oldSize * oldSize;
            Game.releaseSprite(sprite);
        }

        // Level 500 draws the shared CityGrid.rubbleSprite, which loadResources does not replace
        // and releaseAll does not release.
        if (levelId == 500) {
            sprite = CityGrid.rubbleSprite;
            spriteIndex = 0;
        }

        cacheIndex = Game.getCacheIndex(group, stage);

        // Overlay buildings and levels 300 and 500 set their slot to a fixed large count instead
        // of incrementing it.
        if (hasOverlay || levelId == 300 || levelId == 500) {
            world.usageCounts[cacheIndex] = 0xfffffff;

        } else {
            world.usageCounts[cacheIndex]++;
        }

        // The +24 column offset is undone by callers that recompute the tile, as tick does with
        // toCol(...) - 24.
        int sx = world.toScreenX(col + 24, row);
        int sy = world.toScreenY(col + 24, row);

        setPosition(sx, sy);
    }

    /**
     * Loads drawing resources for the current level: an overlay animation whose source becomes the
     * sprite, or the sprite alone; level 500 keeps the rubble sprite from loadLevel. getHeight and
     * the paint methods read the sprite, so this runs before drawing.
     */
    final void loadResources() {
        if (levelId != 500) {
            cacheMode = 1;

            if (hasOverlay) {
                overlay = Game.loadAnim(cacheIndex, cacheMode);
                sprite = overlay.source;
            } else if (levelId == 300 || zone == 5 || zone == 0) {
                sprite = Game.loadSprite(cacheIndex);
            } else if (!Game.isCached(cacheIndex)) {

                // Checks free heap before loading an uncached sprite; the sprite is loaded either
                // way.
                long free = Runtime.getRuntime().freeMemory();

                if (free < 3000000) {
                    cacheMode = 0;

                    new StringBuffer().append("NO cache freemem:")
                            .append(free / 1000).append("kb").toString();

                    gcCounter++;

                    if (gcCounter == 3) {
                        free = Runtime.getRuntime().freeMemory();

                        new StringBuffer().append("GC :").append(free / 1000)
                                .append("kb").toString();

                        gcCounter = 0;
                    }
                }

                sprite = Game.loadSprite(cacheIndex);
            } else
                sprite = Game.loadSprite(cacheIndex);

        }

        // Zone 5 gets no counterAnim.
        if (zone != 5 && counterAnim == null) {
            counterAnim = Game.createAnim(163);
        }
    }

    final void dispose() {
        releaseAll(true);
    }

    /**
     * Frees the animations and sprite, then removes the building from the grid and empties its
     * slot. With selfRemove its screen area is refreshed first, while the graphics still exist.
     */
    final void releaseAll(boolean selfRemove) {
        if (selfRemove)
            render();

        if (counterAnim != null)
            Game.releaseAnim(counterAnim);

        if (mainAnim != null)
            Game.releaseAnim(mainAnim);

        if (hoverAnim != null)
            Game.releaseAnim(hoverAnim);

        if (iconAnim != null)
            Game.releaseAnim(iconAnim);

        if (shadowAnim != null)
            Game.releaseAnim(shadowAnim);

        // With an overlay the sprite is the overlay's source, so only the overlay is released;
        // level 500's shared rubble sprite is kept.
        if (overlay != null)
            Game.releaseAnim(overlay);
        else if (sprite != null && levelId != 500) {
            Game.releaseSprite(sprite);
        }

        counterAnim = null;
        mainAnim = null;
        hoverAnim = null;
        iconAnim = null;
        shadowAnim = null;
        overlay = null;
        sprite = null;

        world.removeBuilding(this);
        world.buildings[slot] = null;
    }

    /**
     * Tests one bit: value 5 (binary 101) has bits 0 and 2 set, so bit 1 gives false.
     */
    static boolean isBitSet(int value, int bit) {
        if (((value >> bit) & 0x1) == 1) {
            return true;
        }

        return false;
    }

    // Draws the tile layers selected by the bits of tileFlags.
    private void drawFlags() {

        // Overlay buildings draw no tile layers.
        if (hasOverlay)
            return;

        int flags = tileFlags;
        int x = posX;
        int y = posY;

        SpriteSheet spr = sprite;

        // Low resolution draws from CityGrid.roadSprite instead of the building's own sheet.
        if (Game.lowRes) {
            spr = CityGrid.roadSprite;
        }

        // Layer 0 is always drawn. Bits 0 to 7 each fill one slot (layers 1 to 8): a clear bit, or
        // a set bit without its partner, draws the base layer; a set bit with a set partner draws
        // a joined layer (9 to 16 or 17 to 24) only when the pair's gate bit (18 to 21) is set,
        // otherwise nothing.
        drawLayer(spr, 0, x, y, 0, false);

        if (!isBitSet(flags, 0))
            drawLayer(spr, 1, x, y, 0, false);
        else {
            // Bit 0 pairs with bit 1 (layer 9) or bit 4 (layer 17) under gate 18. Bits 0, 1 and 18
            // set draw layers 0, 9, 10, 3, 4, 5, 6, 7 and 8.
            if (isBitSet(flags, 0) && isBitSet(flags, 1) || isBitSet(flags, 0)
                    && isBitSet(flags, 4)) {
                if (isBitSet(flags, 18)) {
                    if (isBitSet(flags, 1))
                        drawLayer(spr, 9, x, y, 0, false);
                    else
                        drawLayer(spr, 17, x, y, 0, false);
                }
            } else
                drawLayer(spr, 1, x, y, 0, false);
        }
        if (!isBitSet(flags, 1))
            drawLayer(spr, 2, x, y, 0, false);
        else {
            // Bit 1 pairs with bit 0 (layer 10) or bit 6 (layer 18) under gate 18.
            if (isBitSet(flags, 0) && isBitSet(flags, 1)
                    || isBitSet(flags, 1) && isBitSet(flags, 6)) {

                if (isBitSet(flags, 18)) {
                    if (isBitSet(flags, 0))
                        drawLayer(spr, 10, x, y, 0, false);
                    else
                        drawLayer(spr, 18, x, y, 0, false);
                }
            } else
                drawLayer(spr, 2, x, y, 0, false);
        }
        if (!isBitSet(flags, 2))
            drawLayer(spr, 3, x, y, 0, false);
        else {
            // Bit 2 pairs with bit 3 (layer 11) or bit 5 (layer 19) under gate 19.
            if (isBitSet(flags, 2) && isBitSet(flags, 3)
                    || isBitSet(flags, 2) && isBitSet(flags, 5)) {

                if (isBitSet(flags, 19)) {
                    if (isBitSet(flags, 3))
                        drawLayer(spr, 11, x, y, 0, false);
                    else
                        drawLayer(spr, 19, x, y, 0, false);
                }
            } else
                drawLayer(spr, 3, x, y, 0, false);
        }
        if (!isBitSet(flags, 3))
            drawLayer(spr, 4, x, y, 0, false);
        else {
            // Bit 3 pairs with bit 2 (layer 12) or bit 7 (layer 20) under gate 19.
            if (isBitSet(flags, 2) && isBitSet(flags, 3)
                    || isBitSet(flags, 3) && isBitSet(flags, 7)) {

                if (isBitSet(flags, 19)) {
                    if (isBitSet(flags, 2))
                        drawLayer(spr, 12, x, y, 0, false);
                    else
                        drawLayer(spr, 20, x, y, 0, false);
                }
            } else
                drawLayer(spr, 4, x, y, 0, false);
        }

        if (!isBitSet(flags, 4))
            drawLayer(spr, 5, x, y, 0, false);
        else {
            // Bit 4 pairs with bit 5 (layer 13) or bit 0 (layer 21) under gate 20.
            if (isBitSet(flags, 5) && isBitSet(flags, 4)
                    || isBitSet(flags, 4) && isBitSet(flags, 0)) {

                if (isBitSet(flags, 20)) {
                    if (isBitSet(flags, 5))
                        drawLayer(spr, 13, x, y, 0, false);
                    else
                        drawLayer(spr, 21, x, y, 0, false);
                }
            } else
                drawLayer(spr, 5, x, y, 0, false);
        }
        if (!isBitSet(flags, 5))
            drawLayer(spr, 6, x, y, 0, false);
        else {
            // Bit 5 pairs with bit 4 (layer 14) or bit 2 (layer 22) under gate 20.
            if (isBitSet(flags, 5) && isBitSet(flags, 4)
                    || isBitSet(flags, 5) && isBitSet(flags, 2)) {

                if (isBitSet(flags, 20)) {
                    if (isBitSet(flags, 4))
                        drawLayer(spr, 14, x, y, 0, false);
                    else
                        drawLayer(spr, 22, x, y, 0, false);
                }
            } else
                drawLayer(spr, 6, x, y, 0, false);
        }
        if (!isBitSet(flags, 6))
            drawLayer(spr, 7, x, y, 0, false);
        else {
            // Bit 6 pairs with bit 7 (layer 15) or bit 1 (layer 23) under gate 21.
            if (isBitSet(flags, 7) && isBitSet(flags, 6)
                    || isBitSet(flags, 6) && isBitSet(flags, 1)) {

                if (isBitSet(flags, 21)) {
                    if (isBitSet(flags, 7))
                        drawLayer(spr, 15, x, y, 0, false);
                    else
                        drawLayer(spr, 23, x, y, 0, false);
                }
            } else
                drawLayer(spr, 7, x, y, 0, false);
        }
        if (!isBitSet(flags, 7))
            drawLayer(spr, 8, x, y, 0, false);
        else {
            // Bit 7 pairs with bit 6 (layer 16) or bit 3 (layer 24) under gate 21.
            if (isBitSet(flags, 7) && isBitSet(flags, 6)
                    || isBitSet(flags, 7) && isBitSet(flags, 3)) {

                if (isBitSet(flags, 21)) {
                    if (isBitSet(flags, 6))
                        drawLayer(spr, 16, x, y, 0, false);
                    else
                        drawLayer(spr, 24, x, y, 0, false);
                }
            } else
                drawLayer(spr, 8, x, y, 0, false);
        }

        // Bits 16 and 17 add layers 30 and 29; bits 22 to 25 each add a pair of layers.
        if (isBitSet(flags, 16))
            drawLayer(spr, 30, x, y, 0, false);

        if (isBitSet(flags, 17))
            drawLayer(spr, 29, x, y, 0, false);

        if (isBitSet(flags, 23)) {
            drawLayer(spr, 25, x, y, 0, false);
            drawLayer(spr, 32, x, y, 0, false);
        }
        if (isBitSet(flags, 22)) {
            drawLayer(spr, 26, x, y, 0, false);
            drawLayer(spr, 31, x, y, 0, false);
        }
        if (isBitSet(flags, 24)) {
            drawLayer(spr, 28, x, y, 0, false);
            drawLayer(spr, 33, x, y, 0, false);
        }
        if (isBitSet(flags, 25)) {
            drawLayer(spr, 27, x, y, 0, false);
            drawLayer(spr, 34, x, y, 0, false);
        }
    }

    /**
     * Draws the building through drawLayerAt: the construction frame in state 2, rubble frame 1 in
     * states 9 and 10 and in 17 entered from 9, otherwise the sprite.
     */
    public final void paintSelected() {
        switch (state) {
        case 2:
            int offset = (size - 2) * 5;
            int frame = offset + progress;

            drawLayerAt(CityGrid.constructionSprite, frame, posX, posY, 0);
            break;
        case 9:
            drawLayerAt(CityGrid.rubbleSprite, 1, posX, posY, 0);
            break;
        case 10:
            drawLayerAt(CityGrid.rubbleSprite, 1, posX, posY, 0);
            break;
        case 17:
            if (savedState == 9)
                drawLayerAt(CityGrid.rubbleSprite, 1, posX, posY, 0);
            else
                drawLayerAt(sprite, spriteIndex, posX, posY, 0);
            break;
        default:
            drawLayerAt(sprite, spriteIndex, posX, posY, 0);
            break;
        }
    }

    /**
     * Draws the building image: renderMode 1 draws the tile layers chosen by tileFlags, other
     * modes draw by state.
     */
    final void paint() {
        if (spriteIndex < 0) {
            return;
        }

        // With Game.directDraw drawFlags does the work; otherwise the same bit rules are repeated
        // below with drawLayerOverlay, so a change to the layer rules belongs in both.
        if (renderMode == 1) {
            if (Game.directDraw) {
                drawFlags();
                return;
            }

            if (hasOverlay)
                return;

            int flags = tileFlags;
            int x = posX;
            int y = posY;

            SpriteSheet spr = sprite;

            if (Game.lowRes) {
                spr = CityGrid.roadSprite;
            }

            drawLayerOverlay(spr, 0, x, y, 0, false);

            if (!isBitSet(flags, 0))
                drawLayerOverlay(spr, 1, x, y, 0, false);
            else {
                if (isBitSet(flags, 0) && isBitSet(flags, 1)
                        || isBitSet(flags, 0) && isBitSet(flags, 4)) {
                    if (isBitSet(flags, 18)) {
                        if (isBitSet(flags, 1))
                            drawLayerOverlay(spr, 9, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 17, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 1, x, y, 0, false);
            }
            if (!isBitSet(flags, 1))
                drawLayerOverlay(spr, 2, x, y, 0, false);
            else {
                if (isBitSet(flags, 0) && isBitSet(flags, 1)
                        || isBitSet(flags, 1) && isBitSet(flags, 6)) {

                    if (isBitSet(flags, 18)) {
                        if (isBitSet(flags, 0))
                            drawLayerOverlay(spr, 10, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 18, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 2, x, y, 0, false);
            }
            if (!isBitSet(flags, 2))
                drawLayerOverlay(spr, 3, x, y, 0, false);
            else {
                if (isBitSet(flags, 2) && isBitSet(flags, 3)
                        || isBitSet(flags, 2) && isBitSet(flags, 5)) {

                    if (isBitSet(flags, 19)) {
                        if (isBitSet(flags, 3))
                            drawLayerOverlay(spr, 11, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 19, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 3, x, y, 0, false);
            }
            if (!isBitSet(flags, 3))
                drawLayerOverlay(spr, 4, x, y, 0, false);
            else {
                if (isBitSet(flags, 2) && isBitSet(flags, 3)
                        || isBitSet(flags, 3) && isBitSet(flags, 7)) {

                    if (isBitSet(flags, 19)) {
                        if (isBitSet(flags, 2))
                            drawLayerOverlay(spr, 12, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 20, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 4, x, y, 0, false);
            }

            if (!isBitSet(flags, 4))
                drawLayerOverlay(spr, 5, x, y, 0, false);
            else {
                if (isBitSet(flags, 5) && isBitSet(flags, 4)
                        || isBitSet(flags, 4) && isBitSet(flags, 0)) {

                    if (isBitSet(flags, 20)) {
                        if (isBitSet(flags, 5))
                            drawLayerOverlay(spr, 13, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 21, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 5, x, y, 0, false);
            }
            if (!isBitSet(flags, 5))
                drawLayerOverlay(spr, 6, x, y, 0, false);
            else {
                if (isBitSet(flags, 5) && isBitSet(flags, 4)
                        || isBitSet(flags, 5) && isBitSet(flags, 2)) {

                    if (isBitSet(flags, 20)) {
                        if (isBitSet(flags, 4))
                            drawLayerOverlay(spr, 14, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 22, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 6, x, y, 0, false);
            }
            if (!isBitSet(flags, 6))
                drawLayerOverlay(spr, 7, x, y, 0, false);
            else {
                if (isBitSet(flags, 7) && isBitSet(flags, 6)
                        || isBitSet(flags, 6) && isBitSet(flags, 1)) {

                    if (isBitSet(flags, 21)) {
                        if (isBitSet(flags, 7))
                            drawLayerOverlay(spr, 15, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 23, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 7, x, y, 0, false);
            }
            if (!isBitSet(flags, 7))
                drawLayerOverlay(spr, 8, x, y, 0, false);
            else {
                if (isBitSet(flags, 7) && isBitSet(flags, 6)
                        || isBitSet(flags, 7) && isBitSet(flags, 3)) {

                    if (isBitSet(flags, 21)) {
                        if (isBitSet(flags, 6))
                            drawLayerOverlay(spr, 16, x, y, 0, false);
                        else
                            drawLayerOverlay(spr, 24, x, y, 0, false);
                    }
                } else
                    drawLayerOverlay(spr, 8, x, y, 0, false);
            }

            if (isBitSet(flags, 16))
                drawLayerOverlay(spr, 30, x, y, 0, false);

            if (isBitSet(flags, 17))
                drawLayerOverlay(spr, 29, x, y, 0, false);

            if (isBitSet(flags, 23)) {
                drawLayerOverlay(spr, 25, x, y, 0, false);
                drawLayerOverlay(spr, 32, x, y, 0, false);
            }
            if (isBitSet(flags, 22)) {
                drawLayerOverlay(spr, 26, x, y, 0, false);
                drawLayerOverlay(spr, 31, x, y, 0, false);
            }
            if (isBitSet(flags, 24)) {
                drawLayerOverlay(spr, 28, x, y, 0, false);
                drawLayerOverlay(spr, 33, x, y, 0, false);
            }
            if (isBitSet(flags, 25)) {
                drawLayerOverlay(spr, 27, x, y, 0, false);
                drawLayerOverlay(spr, 34, x, y, 0, false);
            }

            return;
        }

        // States 5, 6, 12, 19 and 100 have no case and draw nothing here.
        switch (state) {
        case 2:
            drawPrimary(CityGrid.constructionSprite, (size - 2) * 5 + progress, posX, posY, 0);
            break;
        case 3:
            // In overlay mode the overlay animation replaces the still sprite; a null overlay
            // draws nothing.
            if (overlayMode) {
                if (overlay != null) {
                    beginDraw(overlay);

                    drawSpriteAt(overlay, posX, posY);

                    overlay.paint();
                }
            } else
                drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 4:
            // States 1 and 4 draw through drawBadge.
            drawBadge();
            break;
        case 8:
            drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 9:
        case 10:
            drawSpecial();
            break;
        case 11:
            drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;

        case 15:
            drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;

        case 16:
            drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 7:
            drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 1:
            drawBadge();
            break;
        // State 17 keeps the rubble look when entered from 9.
        case 17:
            if (savedState == 9)
                drawSpecial();
            else
                drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 18:
            drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 13:
            if (overlayMode) {
                if (overlay != null) {
                    beginDraw(overlay);

                    drawSpriteAt(overlay, posX, posY);

                    overlay.paint();
                }
            } else
                drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        case 14:
            if (overlayMode) {
                if (overlay != null) {
                    beginDraw(overlay);
                    drawSpriteAt(overlay, posX, posY);

                    overlay.paint();
                }
            } else
                drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        }
    }

    /**
     * Draws what sits over the building: buttons or timer bars by state, the hover marker, the
     * icon row, bubble text and the percent label. The hit tests depend on the hasAmount, hasTimer
     * and isHovered values it leaves behind.
     */
    final void drawAll() {
        if (sprite == null && overlay == null) {
            return;
        }

        // Cleared before the early returns, so hit tests only see what this frame drew; in
        // renderMode 1 both stay false.
        hasAmount = false;
        hasTimer = false;

        if (spriteIndex < 0)
            return;

        if (renderMode == 1)
            return;

        switch (state) {
        case 3:
            // A zone 6 building not yet done shows a button raised by 60 px (120 in low
            // resolution) plus its timer. Otherwise an active, visible building shows its timer
            // except in zone 3 and level 500, and an inactive or hidden one shows a button.
            if (!isDone && zone == 6) {
                int buttonOffset = Game.lowRes ? 120 : 60;

                drawButton(posX, posY + buttonOffset, this.size);
                drawTimer(posX, posY, this.size, elapsed, limit);
            } else if (isActive && isVisible) {
                if (zone != 3 && levelId != 500)
                    drawTimer(posX, posY, this.size, elapsed, limit);
            } else
                drawButton(posX, posY, this.size);
            break;
        case 2:
            int x = posX;
            int y = posY;
            int s = size;

            x += s * 48 / 2;
            // counterAnim starts 24 px above posY and rises 12 px per step, sitting 48 px above at
            // progress 2.
            drawSpriteAt(counterAnim, x, y - 24 - progress * 12);
            if (!counterAnim.isFinished())
                counterAnim.paint();
            else {
                // The finished step animation also hides the bubble.
                bubbleShown = false;
            }

            x = posX - Game.cameraX + s * 48 / 2;
            y = posY - Game.cameraY - 24 + 40;

            // Low resolution recomputes from halved values: 8 px below half posY instead of 16 px
            // below posY.
            if (Game.lowRes) {
                x = posX / 2 - Game.cameraX + (s * 48) / 4;
                y = posY / 2 - Game.cameraY + 8;
            }

            int fontIdx = 2;
            int palette = Game.fonts[fontIdx].getPalette();

            // The palette is switched for the "progress/target" text, such as "2/5", and restored
            // afterwards.
            Game.fonts[fontIdx].setPalette(0);

            Game.fonts[fontIdx].drawString(Game.graphics, new StringBuffer().append(progress)
                    .append("/").append(progressTarget).toString(), x, y, 33);

            Game.fonts[fontIdx].setPalette(palette);
            break;
        case 8:
            drawButton(posX, posY, size);
            break;
        case 13:
            drawButton(posX, posY, this.size);
            break;
        case 11:
            drawTimer(posX, posY, this.size, elapsed, 1000);
            break;
        case 14:
            drawTimer(posX, posY, this.size, elapsed, 1000);
            break;
        case 9:
            drawButton(posX, posY, this.size);
            break;
        case 7:
            drawTimer(posX, posY, this.size, elapsed, limit);
            break;
        case 10:
            drawTimer(posX, posY, this.size, elapsed, 5000);
            break;

        case 15:
            drawButton(posX, posY, this.size);
            break;

        case 16:
            drawButton(posX, posY, this.size);
            break;
        case 17:
            drawButton(posX, posY, this.size);
            break;
        }

        // The marker needs a selection with index 0 on a visible, active building outside state 4;
        // isHovered records whether it was drawn.
        if (hasHover && selectedIndex == 0 && state != 4 && isVisible && isActive) {
            isHovered = true;

            int x = posX;
            int y = posY;
            int s = size;

            if (hoverAnim == null)
                hoverAnim = Game.createAnim(167);

            int hoverY;
            int lift;

            x += s * 48 / 2;
            hoverY = y + s * 24 / 2 - getHeight() - 40;

            lift = getDrawOffset();
            hoverY += lift;
            drawSpriteAt(hoverAnim, x, hoverY);
            hoverAnim.paint();

            // When the marker animation ends, the selection is dropped.
            if (hoverAnim.isFinished()) {
                isSelected = false;
                hasHover = false;
            }
        } else
            isHovered = false;

        // The icon row shows at home for zones 0 and 1 outside screen 10 and states 1, 2 and 4; an
        // unfinished iconAnim shows it regardless, since the || is evaluated last.
        if (!Game.visitingFriend && SceneDrawer.showIcons && isSimple
                && Game.currentScreen != 10
                && state != 1
                && state != 4
                && state != 2
                || !iconAnim.isFinished())
            drawOverlay();

        // State 3 shows text only after a timer was drawn and outside zones 2 and 6, choosing
        // between two messages by zone 0 or stats column 9 equal to 4; states 2, 10, 11 and 14
        // have fixed texts.
        if (bubbleShown) {

            int x = posX;
            int y = posY;
            int cameraX = Game.cameraX;
            int cameraY = Game.cameraY;

            String text = null;

            switch (state) {
            case 3:
                if (!hasTimer || zone == 2 || zone == 6)
                    break;

                if (zone == 0 || CityGrid.getStat(levelIndex, 9) == 4) {
                    text = Game.getText(13366);
                } else {
                    text = Game.getText(13365);
                }

                break;
            case 2:
                text = Game.getText(13364);

                break;
            case 11:
                text = Game.getText(13363);

                break;

            case 14:
                text = Game.getText(13363);

                break;

            case 10:
                text = Game.getText(13367);

                break;
            }

            if (text != null) {
                int w = size * 48 / 2;
                int h = size * 24 / 2 - getHeight();
                int lift = getDrawOffset();

                y += lift;

                if (Game.lowRes) {
                    x /= 2;
                    y /= 2;
                    w /= 2;
                    h /= 2;
                }

                // The text sits over the footprint centre at the building's top, 15 px up plus the
                // level's lift; platform 15 moves it 2 px higher.
                y -= 15;

                x = x + (w - cameraX);
                y = y + (h - cameraY);

                switch (Game.platform) {
                case 15:
                    y -= 2;
                    break;
                }

                Game.graphics.setColor(0xff00);

                Game.fonts[2].setPalette(1);

                Game.fonts[2].drawString(Game.graphics, text, x, y, 33);
            }
        }

        // Prints "+N%" above the building: bonusPercent 10 and extraPercent 5 give "+15%".
        if (showPercent) {
            int x = posX;
            int y = posY;
            int cameraX = Game.cameraX;
            int cameraY = Game.cameraY;

            int w = size * 48 / 2;
            int h = size * 24 / 2 - getHeight() + 40;

            if (Game.lowRes) {
                x = x / 2;
                y = y / 2;
                w = w / 2;
                h = h / 2;
            }

            x = x + (w - cameraX);
            y = y + (h - cameraY);

            String perc = new StringBuffer().append("+")
                    .append(bonusPercent + extraPercent).append("%").toString();

            Game.fonts[2].setPalette(0);
            Game.fonts[2].drawString(Game.graphics, perc, x, y, 33);
        }
    }

    /**
     * Extra vertical shift for levels 600 to 604 (50, 0, 0, 20 and 50 px), applied to buttons,
     * timers, bubbles and the hover marker; other levels get 0.
     */
    private int getDrawOffset() {
        int offset = 0;

        switch (levelId) {
        case 600:
            offset = 50;

            break;
        case 601:
            offset = 0;

            break;
        case 602:
            offset = 0;

            break;
        case 603:
            offset = 20;

            break;
        case 604:
            offset = 50;

            break;
        }

        return offset;
    }

    /**
     * Hit-tests a touch against the marker's current frame, only if drawAll drew it last frame;
     * touch coordinates are halved in low resolution.
     */
    public final boolean isInHoverArea(int touchX, int touchY) {

        if (!isHovered)
            return false;

        if (Game.lowRes) {
            touchX = touchX / 2;
            touchY = touchY / 2;
        }

        int animation = hoverAnim.animation;

        if (animation == -1)
            return false;

        int frame = hoverAnim.frame;
        int frameId = hoverAnim.getFrameId();

        int[] arr = new int[4];
        // getFrameBounds yields left, top, right and bottom, the form inRectCorners takes; both
        // corners then shift by the frame's offset.
        hoverAnim.source.getFrameBounds(arr, frameId, hoverAnim.x, hoverAnim.y, 0, false);

        int frameX = hoverAnim.source.getOffsetX(animation, frame);
        int frameY = hoverAnim.source.getOffsetY(animation, frame);

        arr[0] += frameX;
        arr[1] += frameY;
        arr[2] += frameX;
        arr[3] += frameY;

        return inRectCorners(touchX, touchY, arr[0], arr[1], arr[2], arr[3]);
    }

    /**
     * Hit-tests against mainAnim, which works only after drawAll drew a button (hasAmount) or a
     * timer (hasTimer). With only a timer, frame 0 at mainAnim's position is tested without frame
     * offsets.
     */
    public final boolean isInMainArea(int touchX, int touchY) {

        if (inactive)
            return false;

        int frameId = 0;
        int frameX = 0;
        int frameY = 0;

        if (!hasAmount && !hasTimer) {
            return false;
        }

        if (Game.lowRes) {
            touchX = touchX / 2;
            touchY = touchY / 2;
        }

        if (hasAmount) {
            frameId = mainAnim.getFrameId();

            int animation = mainAnim.animation;
            int frame = mainAnim.frame;

            frameX = mainAnim.source.getOffsetX(animation, frame);
            frameY = mainAnim.source.getOffsetY(animation, frame);
        }

        int[] arr = new int[4];
        mainAnim.source.getFrameBounds(arr, frameId, mainAnim.x, mainAnim.y, 0, false);

        arr[0] += frameX;
        arr[1] += frameY;
        arr[2] += frameX;
        arr[3] += frameY;

        return inRectCorners(touchX, touchY, arr[0], arr[1], arr[2], arr[3]);
    }

    /**
     * Hit-tests against rectangles stored with the sprite, or with the construction sheet in state
     * 2, relative to the screen position. Rectangles are x, y, width and height, halved along with
     * the touch in low resolution.
     */
    public final boolean isInFrames(int touchX, int touchY) {

        if (inactive)
            return false;

        if (Game.lowRes) {
            touchX = touchX / 2;
            touchY = touchY / 2;
        }

        int gameX;
        int gameY;

        if (Game.lowRes) {
            gameX = posX / 2 - Game.cameraX;
            gameY = posY / 2 - Game.cameraY;
        } else {
            gameX = posX - Game.cameraX;
            gameY = posY - Game.cameraY;
        }

        int[] arr = new int[4];
        int length;

        if (state == 2) {
            int offset = (size - 2) * 5, frame = offset + progress;

            length = CityGrid.constructionSprite.getRectCount(frame);

            for (int i = 0; i < length; i++) {
                CityGrid.constructionSprite.getRect(0, i, arr, 0);

                if (Game.lowRes) {
                    arr[0] = arr[0] / 2;
                    arr[1] = arr[1] / 2;
                    arr[2] = arr[2] / 2;
                    arr[3] = arr[3] / 2;
                }

                if (inRect(touchX, touchY, gameX + arr[0], gameY + arr[1],
                        arr[2], arr[3])) {
                    return true;
                }
            }
        } else {
            length = sprite.getRectCount(0);

            for (int i = 0; i < length; i++) {
                sprite.getRect(0, i, arr, 0);

                if (Game.lowRes) {
                    arr[0] = arr[0] / 2;
                    arr[1] = arr[1] / 2;
                    arr[2] = arr[2] / 2;
                    arr[3] = arr[3] / 2;
                }

                if (inRect(touchX, touchY, gameX + arr[0], gameY + arr[1],
                        arr[2], arr[3])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests whether the touched tile lies inside the building's footprint.
     */
    public final boolean isNearTile(int touchX, int touchY) {

        if (inactive)
            return false;

        int cameraX = Game.cameraX;
        int cameraY = Game.cameraY;

        // The camera is kept in half units in low resolution, so it is doubled to match the
        // full-size touch coordinates.
        if (Game.lowRes) {
            cameraX = cameraX << 1;
            cameraY = cameraY << 1;
        }

        int col1 = world.toCol(posX, posY);
        int row1 = world.toRow(posX, posY);
        int col = world.toCol((touchX + cameraX), touchY + cameraY);
        int row = world.toRow((touchX + cameraX), touchY + cameraY);
        // The footprint covers size columns right of the anchor and size rows up to it: size 2 at
        // column 5, row 8 covers columns 5 to 6 and rows 7 to 8.
        int s = size - 1;

        int ty1 = row1 - s;

        if (col >= col1 && col <= col1 + s && row >= ty1 && row <= ty1 + s) {
            return true;
        }

        return false;
    }

    /**
     * Rectangle given as origin and size, edges included: x 10 with w 5 accepts px from 10 to 15.
     */
    private static boolean inRect(int px, int py, int x, int y, int w, int h) {
        if (px < x)
            return false;
        else if (px > x + w)
            return false;
        else if (py < y)
            return false;
        else if (py > y + h)
            return false;

        return true;
    }

    /**
     * Same test with w and h as the right and bottom edges, both included.
     */
    private static boolean inRectCorners(int px, int py, int x, int y, int w,
            int h) {
        if (px < x)
            return false;
        else if (px > w)
            return false;
        else if (py < y)
            return false;
        else if (py > h)
            return false;

        return true;
    }

    /**
     * Draws the action button at the top centre of the footprint.
     */
    private void drawButton(int baseX, int baseY, int size) {
        // While world.active is set, only the building whose levelId equals world.pendingAction
        // draws its button.
        if (world.active && world.pendingAction != levelId)
            return;

        int x = baseX + size * 48 / 2;
        int y = baseY + size * 24 / 2 - getHeight();

        // Only the extra lift is halved in low resolution.
        int lift = getDrawOffset();
        int offset = y + (Game.lowRes ? lift >> 1 : lift);

        // Inactive and hidden buildings show shadowAnim animations 12 and 14, updated here because
        // tick does not; only an active, visible one draws mainAnim and sets hasAmount, which
        // enables isInMainArea and mainAnim updates in tick.
        if (!isActive) {
            if (shadowAnim.animation != 12)
                shadowAnim.setAnimation(12, -1);

            shadowAnim.update(Game.frameDelta);
            drawSpriteAt(shadowAnim, x, offset);
            shadowAnim.paint();
        } else if (!isVisible) {
            if (shadowAnim.animation != 14)
                shadowAnim.setAnimation(14, -1);

            shadowAnim.update(Game.frameDelta);

            drawSpriteAt(shadowAnim, x, offset);
            shadowAnim.paint();
        } else {
            drawSpriteAt(mainAnim, x, offset);
            mainAnim.loops = -1;

            hasAmount = true;
            mainAnim.paint();
        }
    }

    /**
     * In a friend's city, the item in use pays, and quests are tracked even when payment fails.
     * At home, coins pay and only demolition is tracked.
     */
    public final boolean tryCost(int cost, int action) {
        boolean paid;

        if (Game.visitingFriend) {
            // Away, cost is not used: holding at least one of SceneDrawer.currentItem is enough.
            paid = Game.getItemCount(SceneDrawer.currentItem) > 0;

            if (paid)
                Game.useItem(SceneDrawer.currentItem, action);

            switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                QuestManager.onHelpFriend(this);
                break;
            case 5:
                QuestManager.onCleanCrop(this);
                QuestManager.onHelpFriend(this);
                break;
            case 6:
                QuestManager.onCleanDump(this);
                QuestManager.onHelpFriend(this);
                break;
            case 7:
                QuestManager.onDump(this);
                break;
            }
        } else {
            paid = Game.spendCoins(cost);

            switch (action) {
            case 5:
                QuestManager.onCleanCrop(this);
                break;
            }
        }

        return paid;
    }

    /**
     * Shows the remaining time for a few seconds, only when a timer was drawn and no countdown is
     * running; tick clears timerDone after more than 4 s.
     */
    public final void startCountdown() {
        if (hasTimer && !timerDone) {
            timerDone = true;
            timerStart = (int) (Game.currentTime / 1000);
            startBubble();
        }
    }

    /**
     * Shows the bubble from now; tick hides it after more than 3 s, and calls while it is shown
     * keep the original start.
     */
    private void startBubble() {
        if (!bubbleShown) {
            bubbleShown = true;
            bubbleStart = (int) (Game.currentTime / 1000);
        }
    }

    public final void deactivate() {
        isActive = false;
    }

    public final void setVisible(boolean value) {

        isVisible = value;
    }

    /**
     * Handles a tap on the building by state.
     */
    public final void onClick() {
        if (state != 2) {
            // Outside state 2, an inactive building only shows a message and plays a sound, and a
            // hidden one ignores the tap.
            if (!isActive) {
                SceneDrawer.showMessageCode(1, 13370, true, true);
                Game.playSound(33, 1);

                return;
            }
        }

        if ((state != 2)
                && (!isActive || !isVisible))
            return;

        // Any accepted tap first shows the countdown if a timer is up.
        startCountdown();

        // With a tool selected at index 0, the tap only records the tool and shows a tip on the
        // first use or a message otherwise.
        if (isSelected && selectedIndex == 0) {

            SceneDrawer.currentItem = selectedId;

            if (CityGrid.firstSelectTip) {
                SceneDrawer.showMessageCode(1, 10256, true, true);

                CityGrid.firstSelectTip = false;
            } else {
                SceneDrawer.showMessageCode(2, 13352, true, true);
            }

            SceneDrawer.dialogType = 1;

            return;
        }

        // Otherwise the selection flag is cleared and the tap acts on the state.
        isSelected = false;

        switch (state) {
        case 2:
            // advance runs only when Game.canBuild allows the level; otherwise the tap does
            // nothing more.
            if (Game.canBuild(levelId)) {
                advance();
                return;
            }
            break;
        case 3:
            // Level 500 opens menu 5 and queues this building on the grid.
            if (levelId == 500) {
                SceneDrawer.menuScrolling = false;
                SceneDrawer.menuOpen = true;
                SceneDrawer.menuIndex = 0;
                SceneDrawer.menuOffset = 0;
                SceneDrawer.openMenu(5, -1);

                world.queued = this;
            }

            // Levels 600 to 604 not yet done ask for a choice: pendingChoice is 0 for 600, 1 for
            // 602, 2 for 601, 3 for 603 and 4 for 604.
            if (levelId == 600 && !isDone) {
                Game.pendingChoice = 0;
                Game.pendingBuilding = this;
                SceneDrawer.dialogType = 2;
                SceneDrawer.showMessageCode(2, 13350, true, true);
                break;
            }

            if (levelId == 602 && !isDone) {
                Game.pendingChoice = 1;
                Game.pendingBuilding = this;
                SceneDrawer.dialogType = 2;
                SceneDrawer.showMessageCode(2, 13350, true, true);
                break;
            }

            if (levelId == 601 && !isDone) {
                Game.pendingChoice = 2;
                Game.pendingBuilding = this;
                SceneDrawer.dialogType = 2;
                SceneDrawer.showMessageCode(2, 13350, true, true);
                break;
            }

            if (levelId == 603 && !isDone) {
                Game.pendingChoice = 3;
                Game.pendingBuilding = this;
                SceneDrawer.dialogType = 2;
                SceneDrawer.showMessageCode(2, 13350, true, true);
                break;
            }

            if (levelId == 604 && !isDone) {
                Game.pendingChoice = 4;
                Game.pendingBuilding = this;
                SceneDrawer.dialogType = 2;
                SceneDrawer.showMessageCode(2, 13350, true, true);
                break;
            }

            break;
        // States 10 and 11 ignore taps; tick finishes them on its own.
        case 10:

            return;
        case 11:

            return;
        // At home, state 15 pays the stats column 22 price in coins and state 16 the column 23
        // price in gems to start a timed run; tutorial step 0 blocks state 15.
        case 15:
            if (!Game.visitingFriend) {
                if (Game.tutorialActive && Game.getTutorialStep() == 0)
                    return;

                if (Game.spendCoins(CityGrid
                        .getStat(levelIndex, 22))) {
                    startTime = Game.currentTime;
                    elapsed = 0;
                    limit = getDuration();

                    QuestManager.onInvest(this);
                    setState(3);
                    return;
                }
            }
            break;
        case 16:
            if (!Game.visitingFriend) {
                if (Game.spendGems(CityGrid
                        .getStat(levelIndex, 23))) {
                    startTime = Game.currentTime;
                    elapsed = 0;
                    limit = getDuration();

                    QuestManager.onInvest(this);
                    setState(3);
                    return;
                }
            }
            break;
        // State 17 costs 2 coins at home, or an item away, then returns to the saved state and
        // grants payload 6 without the gem entry.
        case 17:

            if (tryCost(2, 6)) {
                setState(savedState);
                applyEffects(false, 6);
            }

            return;
        // States 13, 8 and 9 each cost 1 and move on to 14, 11 and 10.
        case 13:
            if (tryCost(1, 2)) {
                setState(14);
            }
            break;
        case 8:
            if (tryCost(1, 4)) {
                setState(11);
            }
            break;
        case 9:
            if (tryCost(1, 5)) {
                setState(10);
            }
            break;
        }
    }

    // Rounds down to whole hours or whole minutes.
    private int getDuration() {
        // Stats column 18 plus Game.variant holds seconds, scaled by the speed factor. 5,400,000
        // ms becomes one hour (3,600,000), 150,000 ms becomes two minutes, and anything under a
        // minute is kept.
        int calculated = CityGrid.getStat(levelIndex, 18 + Game.variant)
                * 1000 / Game.getSpeedFactor();
        int tmp = 0;

        if ((tmp = calculated / (3600 * 1000)) > 0)
            return tmp * 3600 * 1000;

        if ((tmp = calculated / (60 * 1000)) > 0)
            return tmp * 60 * 1000;

        return calculated;
    }

    /**
     * Draws rubble frame 1 only for levels above 500 whose stats column 33 is 1; otherwise
     * nothing.
     */
    private void drawSpecial() {
        if (levelId > 500) {
            int type = CityGrid.getStat(levelIndex, 33);

            switch (type) {
            case 1:
                drawPrimary(CityGrid.rubbleSprite, 1, posX, posY, 0);

                break;
            }
        }
    }

    /**
     * Draws a progress bar over the building and, while timerDone, the remaining time as HH:MM:SS.
     */
    private void drawTimer(int baseX, int baseY, int size, int timer, int maxTime) {
        // Set before the early return, so a timer counts for isInMainArea and startCountdown even
        // when no bar is drawn.
        hasTimer = true;

        int cameraX = Game.cameraX;
        int cameraY = Game.cameraY;

        int x = baseX;
        int w = size * 48 / 2;
        int h = size * 24 / 2 - getHeight();
        int y = baseY + getDrawOffset();

        if (Game.lowRes) {
            x = x / 2;
            y = y / 2;
            w = w / 2;
            h = h / 2;
        }

        // The bar runs 200 ms ahead; filled counts 1 px segments out of 39, so timer 10,000 of
        // 60,000 gives 10,200 * 39 / 60,000 = 6.
        timer += 200;

        if (maxTime == 0 || !isActive)
            return;

        int startX;
        int startY;

        startX = x + (w - cameraX);
        startY = y + (h - cameraY);

        int filled = timer * 39 / maxTime;

        if (filled > 39) {
            filled = 39;
        }

        CityGrid.timerBar.source.drawModule(Game.graphics, 31,
                startX,
                startY, 0, 0, 0);

        // Modules 32 and 34 cap the ends and 33 fills between; with one segment only the left cap
        // is drawn.
        for (int segment = 0; segment < filled; segment++) {
            int segmentX = startX + segment;

            if (segment == 0)
                CityGrid.timerBar.source.drawModule(Game.graphics, 32,
                        startX, startY, 0,
                        0, 0);

            else if (segment == filled - 1)
                CityGrid.timerBar.source.drawModule(Game.graphics, 34,
                        segmentX, startY, 0, 0, 0);

            else
                CityGrid.timerBar.source.drawModule(Game.graphics, 33,
                        segmentX, startY, 0, 0, 0);

        }

        timer -= 200;

        if (timerDone) {
            // Remaining time includes 300 ms of slack: maxTime 60,000 with timer 10,000 leaves
            // 50,300 ms, shown as 00:00:50.
            int total = maxTime + 300;

            int textX = posX;

            int offsetX = this.size * 48 / 2;
            int offsetY = this.size * 24 / 2 - getHeight();

            int textY = posY + getDrawOffset();

            if (Game.lowRes) {
                textX = textX / 2;
                textY = textY / 2;
                offsetX = offsetX / 2;
                offsetY = offsetY / 2;
            }

            textX = textX + (offsetX - cameraX);
            textY = textY + (offsetY - cameraY);

            int diff = total - timer;
            int secs = diff / 1000;

            Game.graphics.setColor(0xff00);

            int hour1 = secs / 3600 / 10;
            int hour2 = secs / 3600 % 10;
            int min1 = secs / 60 % 60 / 10;
            int min2 = secs / 60 % 60 % 10;

            int sec1 = secs % 60 / 10;
            int sec2 = secs % 10;

            String timerText = new StringBuffer().append(hour1).append(hour2)
                    .append(":").append(min1).append(min2)
                    .append(":").append(sec1).append(sec2).toString();

            Game.fonts[1].setPalette(4);

            Game.fonts[1].drawString(Game.graphics, timerText, textX, textY, 3);
        }
    }

    /**
     * Height of frame 0 of the overlay's source in overlay mode, otherwise of the sprite;
     * whichever is read must be loaded.
     */
    private int getHeight() {
        if (overlayMode) {
            return overlay.source.getHeight(0);
        }

        return sprite.getHeight(0);
    }

    /**
     * Draws mainAnim, then the building image, each between Game.beginEffect and Game.endEffect.
     * Low resolution uses effect 13 at level 50, otherwise effect 12; for the image, level 300
     * uses effect 12 even in low resolution.
     */
    private void drawBadge() {
        boolean lowResEffect = Game.lowRes && levelId != 300;

        if (Game.lowRes) {
            Game.beginEffect(13, false);
            Game.setEffectLevel(50);

            Game.effectParams[13][2] = 127;
        } else {
            Game.beginEffect(12, false);
            Game.effectParams[12][1] = 127;

            mainAnim.loops = -1;
        }

        mainAnim.paint();

        if (Game.lowRes)
            Game.endEffect(13, true);
        else
            Game.endEffect(12, false);

        if (lowResEffect) {
            Game.beginEffect(13, false);
            Game.setEffectLevel(50);

            Game.effectParams[13][2] = 127;
        } else {
            Game.beginEffect(12, false);
            Game.effectParams[12][1] = 127;

        }

        // Level 300 draws its tile layers; others show rubble after states 9, 10, or 17 entered
        // from 9, and the sprite otherwise.
        switch (levelId) {
        case 300:
            drawFlags();

            break;
        default:
            if (previousState == 9 || previousState == 10 || (previousState == 17 && savedState == 9)) {
                drawSpecial();
            } else
                drawPrimary(sprite, spriteIndex, posX, posY, 0);
            break;
        }

        if (lowResEffect)
            Game.endEffect(13, true);
        else
            Game.endEffect(12, false);
    }

    /**
     * Advances one frame: updates elapsed, expires the countdown and bubble, steps the animations,
     * fires timed state changes and toggles overlay mode.
     */
    final void tick() {

        switch (zone) {
        case 0:
            // Zone 0 pauses while hidden, and zone 1 unless active and visible, by moving
            // startTime forward each frame: three hidden 50 ms frames shift it by 150 ms.
            if (!isVisible) {
                startTime += Game.frameDelta;
            } else
                elapsed = (int) (Game.currentTime - startTime);

            break;
        case 1:
            if (isActive && isVisible) {
                elapsed = (int) (Game.currentTime - startTime);
            } else
                startTime += Game.frameDelta;
            break;

        default:
            elapsed = (int) (Game.currentTime - startTime);
            break;

        }

        if (timerDone) {
            if (Game.currentTime / 1000 - timerStart > 4) {
                timerDone = false;
            }
        }

        if (bubbleShown) {
            long seconds = Game.currentTime / 1000 - bubbleStart;

            if (seconds > 3) {
                bubbleShown = false;
            }
        }

        if (hasHover && selectedIndex == 0 && state != 4) {
            if (hoverAnim != null) {
                hoverAnim.update(Game.frameDelta);
            }
        }

        if (hasAmount) {
            if (mainAnim != null) {
                mainAnim.update(Game.frameDelta);
            }
        }

        if (isSimple && !iconAnim.isFinished()) {
            iconAnim.update(Game.frameDelta);
        }

        switch (state) {
        case 1:
            drawSpriteAt(mainAnim, posX, posY);
            mainAnim.update(Game.frameDelta);
            break;

        case 2:
            counterAnim.update(Game.frameDelta);
            break;

        case 3:
            // Only zones 0, 1, 2, 4 and 6 leave state 3 on their own, once elapsed passes limit
            // and the building is not locked; zones 3 and 5 stay.
            switch (zone) {
            case 2:

                if (elapsed > limit && !isLocked) {
                    elapsedMinutes = (int) ((Game.currentTime / 1000) / 60);

                    setState(13);
                }
                break;
            case 0:
            case 1:
            case 4:
            case 6:
                if (elapsed > limit && !isLocked) {
                    elapsedMinutes = (int) ((Game.currentTime / 1000) / 60);

                    setState(13);
                }
                break;
            }

            if (overlayMode)
                overlay.update(Game.frameDelta);

            break;
        case 4:
            drawSpriteAt(mainAnim, posX, posY);
            mainAnim.update(Game.frameDelta);
            break;

        case 7:
            // Only levels above 500 leave state 7; the image switches to index 1 before
            // setState(8).
            if (levelId > 500 && elapsed > limit) {
                spriteIndex = 1;
                render();
                setState(8);

                if (canUpdate()) {
                    Game.playSound(18, 1);
                }
            }
            break;
        case 8:
            // State 8 waits for duration rather than limit.
            if (elapsed > duration) {
                setState(9);
            }

            break;
        case 9:
            break;

        case 10:
            // After 5000 ms the building becomes level 500 in place and restarts in state 3; the
            // -24 undoes the column offset loadLevel adds.
            if (elapsed > 5000) {
                Game.onRebuildDone(this);
                loadLevel(500, world.toCol(posX, posY) - 24, world.toRow(posX, posY));
                setState(3);
                render();
            }
            break;

        case 11:
            // After 1000 ms the collection is reported; at home it also grants 1 experience and
            // the population from stats column 31, then the building becomes level 500.
            if (elapsed > 1000) {
                Game.onCollect(this);

                if (!Game.visitingFriend) {
                    Game.addExperience(1, this);

                    int reward = CityGrid.getStat(levelIndex, 31);

                    Game.addPopulation(reward, this);
                }

                resolveState();
                render();

                loadLevel(500, world.toCol(posX, posY) - 24, world.toRow(posX, posY));
                setState(3);

                if (canUpdate()) {
                    Game.playSound(19, 1);
                }

            }

            break;
        case 13:

            if (overlayMode)
                overlay.update(Game.frameDelta);

            break;

        case 14:

            if (overlayMode)
                overlay.update(Game.frameDelta);

            // After the wait, pays at home: base coins from stats column 15 plus Game.variant,
            // plus bonusPercent and the upgradeTable percentage for non-bonus buildings. Base 100,
            // bonusPercent 10 and table value 5 give 115. The timer restarts with the full
            // duration either way.
            if (elapsed > limit) {
                startTime = Game.currentTime;
                elapsed = 0;
                limit = getDuration();

                if (!Game.visitingFriend) {
                    if (isBonus) {
                        isDone = false;
                        Game.addCoins(CityGrid.getStat(levelIndex, 15 + Game.variant), this);
                        Game.addExperience(1, this);
                    } else {
                        int earned = CityGrid.getStat(levelIndex, 15 + Game.variant);
                        int bonus = CityGrid.getStat(levelIndex, 15 + Game.variant)
                                * bonusPercent / 100
                                + CityGrid.getStat(levelIndex, 15 + Game.variant)
                                * CityGrid.upgradeTable.cells[itemCount][3] / 100;

                        Game.addCoins(earned + bonus, this);
                        Game.addExperience(1, this);
                    }

                }

                Game.onCollect(this);

                if (isSimple)
                    CityGrid.notifyHarvest(this);

                // Next state as in setState(6); zones 3 and 5 have no case, stay in 14 and pay
                // again after each full duration.
                switch (zone) {
                case 0:
                    setState(15);
                    break;
                case 1:
                    setState(16);
                    break;
                case 2:
                case 6:
                    setState(3);
                    break;
                }

                if (zone == 4) {
                    int niche = CityGrid.getStat(levelIndex, 9);

                    switch (niche) {
                    case 4:
                        setState(15);

                        break;

                    case 5:
                        setState(16);
                        break;

                    case 6:
                        setState(3);
                        break;
                    }
                }
            }
            break;
        }

        // Overlay buildings switch between overlay and still image at autoSwitchTime; stopAuto
        // forces the still image and stops further switching.
        if (isAutoSpawning()) {
            if (stopAuto) {
                setOverlayMode(false);
                autoSwitchTime = Long.MAX_VALUE;
            } else if (Game.currentTime > autoSwitchTime) {
                setOverlayMode(!overlayMode);
            }
        }
    }

    /**
     * True for overlay buildings outside states 1, 2 and 4.
     */
    final boolean isAutoSpawning() {

        if (!hasOverlay || state == 1 || state == 2 || state == 4)
            return false;

        return true;
    }

    /**
     * Sort key with rows first while posX stays below 1024: posY 100 and posX 50 give 102,450.
     * States 1 and 4 add 1,048,576, sorting as if 1024 px lower.
     */
    final void computeDrawOrder() {
        drawOrder = (posY << 10) + posX;

        if (state == 1 || state == 4)
            drawOrder += 1048576;
    }

    /**
     * Sets amount between stats columns 13 and 14 in quarter steps by itemCount: 10 and 30 with
     * itemCount 2 give 20. If either column is 0, amount is 0.
     */
    public final void updatePercent() {
        int low = CityGrid.getStat(levelIndex, 13);
        int high = CityGrid.getStat(levelIndex, 14);

        if (low == 0 || high == 0) {
            amount = 0;
            return;
        }

        int diff = high - low;

        amount = low + itemCount * diff / 4;
    }

    /**
     * Moves amount by the quarter steps between oldVal and newVal and adds the same offset to the
     * game total before clamping: min 10, max 30, going from 1 to 3 adds 10. The total gets the
     * unclamped offset.
     */
    public final void adjustAmount(int oldVal, int newVal) {
        int minValue = CityGrid.getStat(levelIndex, 13);
        int maxValue = CityGrid.getStat(levelIndex, 14);
        int diffValue = maxValue - minValue;
        int offset = (newVal - oldVal) * diffValue / 4;

        amount = offset + amount;
        Game.addToTotal(offset);

        if (amount < minValue) {
            amount = minValue;
        }

        if (amount > maxValue) {
            amount = maxValue;
        }
    }

    /**
     * In state 2, swaps in the construction sheet and frame for Entity.paintAt, then restores
     * sprite and spriteIndex so the stored look is unchanged.
     */
    final void paintAt() {
        SpriteSheet savedSprite = sprite;
        int savedIndex = spriteIndex;

        if (state == 2) {
            sprite = CityGrid.constructionSprite;

            int offset = (size - 2) * 5;
            int frame = offset + progress;

            spriteIndex = frame;
        }

        super.paintAt();

        sprite = savedSprite;
        spriteIndex = savedIndex;
    }

    /**
     * Switches overlay mode, sets display state 3 or 2 as resolveState would, and schedules the
     * next switch 5000 ms plus Game.random(0, 2000) ahead. Passing the current value does nothing
     * and keeps the schedule.
     */
    private void setOverlayMode(boolean value) {
        if (overlayMode == value)
            return;

        overlayMode = value;
        autoSwitchTime = Game.currentTime + 5000 + Game.random(0, 2000);

        if (value)
            setDisplayState(3);
        else
            setDisplayState(2);
    }
}

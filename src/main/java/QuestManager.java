/**
 * Tracks quests through a life cycle kept in the shared static questTable: loadTemplates fills up
 * to 288 quest rows from a resource table, and column 1 moves from 0 (locked) to 1 (queued), 2
 * (listed on the HUD), 4 (active), 5 (cleared, awaiting its popup) and 6 (done). Unlock triggers
 * such as onSetLevel, checkPopulation and completeActive queue locked quests, and update, called
 * repeatedly, promotes queued quests into a ten-entry HUD list and opens the completion popup for
 * cleared ones. Game event handlers such as onBuild or onHarvest scan each active quest's steps,
 * raise progress through advanceProgress and pass finished steps to completeStep, which moves a
 * fully cleared quest to state 5. setPhase drives Game.popupState for the intro (4), progress (5)
 * and completion (6) popups, and saveQuests/loadQuests persist the per-quest state.
 */
public final class QuestManager implements FeatureFlags {
    // Per quest: [1] state, [2..4] step cleared flags, [5..7] step progress, [8] timestamp,
    // [9] step count, [10..11] unlock condition, [12..14] step types, [15..17] required amounts,
    // [21..23] step targets, [24..26] extra step parameter, [27..28] rewards, [29] visited friends bitmask
    static int[][] questTable;
    /**
     * Number of quest rows filled by loadTemplates, later overwritten by the saved count in
     * loadQuests; every scan loop stops here rather than at 288.
     */
    private static int questCount;
    /**
     * Index of the quest whose popup is open or was last opened; activateQuest, completeActive,
     * computeRewards and getQuestText all read it instead of taking a parameter.
     */
    static int activeQuest;
    /**
     * Queue of state-1 quests waiting to appear on the HUD, 100 slots with -1 meaning empty;
     * insertSlot fills the lowest free slot, so after removals the order is by slot, not strictly
     * by arrival.
     */
    private static int[] trackedQuests;
    /**
     * HUD list of quests in states 2 and 4; only the first trackedCount entries are valid, and
     * finishTracking keeps them packed by shifting.
     */
    private static int[] shownQuests;
    /**
     * Quests in state 5 whose completion popup update has not yet opened; 10 slots, -1 meaning
     * empty.
     */
    private static int[] preClearedQuests;
    static int trackedCount;
    /**
     * Set once every loaded quest is done, so update stops rescanning and the finale mode change
     * fires only once per session or load.
     */
    private static boolean allDone;
    /**
     * Sprite ids shown in the progress popup, one per quest step, with -1 meaning no sprite held;
     * setPhase releases each held id when that popup closes.
     */
    static int[] rewardTypes = {-1, -1, -1};
    static int[] rewardAmounts = new int[3];
    /**
     * True while the progress popup was opened from another popup and computeRewards ran, false
     * when it was opened from the idle state.
     */
    private static boolean rewardPending;

    static void reloadQuests() {
        // resetState must run first because it allocates the table that loadTemplates writes into.
        resetState();
        loadTemplates();
    }

    private static void loadTemplates() {
        ResourceTable table = new ResourceTable().load("/7", 1);
        int i = 0;
        // A quest spans one resource row per step, so the loop may jump ahead; rows whose first
        // cell is 0 are skipped and at most 288 quests are kept.
        for (int row = 0; row < table.rows && i < 288; row++) {
            int id = table.cells[row][0];
            if (id != 0) {
                // Second cell is the number of rows, and so steps, this quest takes; it is stored
                // as the step count in column 9.
                int rowsConsumed = table.cells[row][1];
                questTable[i][0] = id;
                for (int col = 1; col <= 11; col++) {
                    questTable[i][col] = 0;
                }
                // -1 marks no timestamp yet; update only acts on stamps above 0.
                questTable[i][8] = -1;
                questTable[i][9] = rowsConsumed;
                questTable[i][10] = table.cells[row][2];
                questTable[i][11] = table.cells[row][3];
                questTable[i][12] = table.cells[row][4];
                questTable[i][15] = table.cells[row][5];
                questTable[i][18] = table.cells[row][6];
                questTable[i][21] = table.cells[row][7];
                questTable[i][24] = table.cells[row][8];
                questTable[i][27] = table.cells[row][9];
                questTable[i][28] = table.cells[row][10];
                questTable[i][29] = 0;
                questTable[i][30] = table.cells[row][12];
                questTable[i][31] = table.cells[row][13];
                // Further steps of a multi-step quest follow on the next rows
                if (rowsConsumed > 1) {
                    for (int sub = 1; sub < rowsConsumed; sub++) {
                        // Step sub goes into the sub-th slot of each three-wide step group, e.g. a
                        // third row (sub 2) fills columns 14, 17, 20, 23 and 26.
                        questTable[i][sub + 12] = table.cells[row + sub][4];
                        questTable[i][sub + 15] = table.cells[row + sub][5];
                        questTable[i][sub + 18] = table.cells[row + sub][6];
                        questTable[i][sub + 21] = table.cells[row + sub][7];
                        questTable[i][sub + 24] = table.cells[row + sub][8];
                    }
                    // Skips the rows just consumed; with the loop's own increment a three-step
                    // quest starting at row 10 resumes at row 13.
                    row += rowsConsumed - 1;
                }
                i++;
            }
        }
        questCount = i;
    }

    private static void resetState() {
        questTable = new int[288][32];
        trackedCount = 0;
        activeQuest = 0;
        allDone = false;
        // Each list is refilled with -1 so firstEntry and insertSlot see every slot as empty.
        clearSlots(trackedQuests = new int[100], -1);
        clearSlots(shownQuests = new int[10], -1);
        clearSlots(preClearedQuests = new int[10], -1);
    }

    public static void saveQuests(int namespace) {
        // Layout: quest count, then 7 state bytes and the visit bitmask per quest, then the all-done flag
        byte[] data = new byte[3173];
        // writeInt and writeByte return the next free offset, which is threaded through every
        // write.
        int off = Game.writeInt(data, 0, questCount);
        int q = 0;
        // All 288 rows are written, not just questCount, so the file size is fixed and loadQuests
        // can read by position.
        while (q < 288) {
            // Columns 1..7 are narrowed to bytes, so state, cleared flags and step progress must
            // stay in byte range to survive a round trip.
            off = Game.writeByte(data, off, (byte) questTable[q][1]);
            off = Game.writeByte(data, off, (byte) questTable[q][2]);
            off = Game.writeByte(data, off, (byte) questTable[q][3]);
            off = Game.writeByte(data, off, (byte) questTable[q][4]);
            off = Game.writeByte(data, off, (byte) questTable[q][5]);
            off = Game.writeByte(data, off, (byte) questTable[q][6]);
            off = Game.writeByte(data, off, (byte) questTable[q][7]);
            off = Game.writeInt(data, off, questTable[q][29]);
            q++;
        }
        Game.writeByte(data, off, (byte) (allDone ? 1 : 0));
        Game.saveRecord("questsave" + namespace, data);
    }

    public static boolean loadQuests(int namespace) {
        // Templates are rebuilt before the save is applied, so the saved bytes only overlay
        // states, flags, progress and visit masks on fresh template data.
        resetState();
        loadTemplates();
        byte[] data = Game.loadRecord("questsave" + namespace);
        // Without a saved record the quests stay at their template defaults and false tells the
        // caller nothing was loaded.
        if (data == null) return false;
        int off = 0;
        questCount = Game.readInt(data, off);
        // readInt does not return an offset, so the position is advanced by hand here and after
        // the mask below.
        off += 4;
        for (int q = 0; q < 288; q++) {
            questTable[q][1] = Game.readByte(data, off++);
            questTable[q][2] = Game.readByte(data, off++);
            questTable[q][3] = Game.readByte(data, off++);
            questTable[q][4] = Game.readByte(data, off++);
            questTable[q][5] = Game.readByte(data, off++);
            questTable[q][6] = Game.readByte(data, off++);
            questTable[q][7] = Game.readByte(data, off++);
            questTable[q][29] = Game.readInt(data, off);
            off += 4;
            // Rebuilds the transient lists from saved states: shown and active quests go back on
            // the HUD, queued and cleared ones get a fresh stamp so their usual delays restart.
            int qs = questTable[q][1];
            if (qs == 2 || qs == 4) {
                addTracked(q);
            } else if (qs == 1) {
                insertSlot(trackedQuests, q);
                questTable[q][8] = (int) (System.currentTimeMillis() & 0xffffff);
            } else if (qs == 5) {
                insertSlot(preClearedQuests, q);
                questTable[q][8] = (int) (System.currentTimeMillis() & 0xffffff);
            }
        }
        // The flag byte sits right after the last quest, at offset 3172.
        allDone = Game.readByte(data, off) == 1;
        return true;
    }

    static void update() {
        // Nothing advances while any popup is open.
        if (Game.popupState != 0) return;
        // The all-done scan runs only while the HUD list is empty; with questCount 0 the loop
        // never clears done, so an empty quest set counts as all done.
        if (!allDone && trackedCount == 0) {
            boolean done = true;
            for (int i = 0; i < questCount; i++) {
                // All quests count as done only when every loaded quest is in state 6.
                if (questTable[i][1] != 6) { done = false; break; }
            }
            if (done) {
                allDone = true;
                Hud.ready = true;
                Game.changeMode(25, true);
                Game.playSound(35, 1);
                return;
            }
        }
        // At most one cleared quest gets its completion popup per call, and only when the game is
        // not busy, has been idle more than 5 ticks and over 1000 time units have passed since it
        // was cleared.
        int preClearedId = firstEntry(preClearedQuests);
        if (preClearedId != -1 && questTable[preClearedId][1] == 5 &&
            Game.busyState == 0 &&
            Game.idleTicks > 5 &&
            questTable[preClearedId][8] > 0 &&
            (((int) (Game.currentTime & 0xffffff) - questTable[preClearedId][8]) & 0xffffff) > 1000) {
            activeQuest = preClearedId;
            setPhase(6, false);
            Game.playSound(35, 1);
            removeSlot(preClearedQuests, preClearedId);
        }
        // At most one queued quest is promoted per call, once more than 500 time units have passed
        // since it was queued.
        int trackedId = firstEntry(trackedQuests);
        if (trackedId != -1 && questTable[trackedId][1] == 1 &&
            questTable[trackedId][8] > 0 &&
            (((int) (Game.currentTime & 0xffffff) - questTable[trackedId][8]) & 0xffffff) > 500) {
            // addTracked fails when the HUD list already holds 10 quests or this one; the quest
            // then stays queued and is retried on later calls.
            if (addTracked(trackedId)) {
                removeSlot(trackedQuests, trackedId);
                questTable[trackedId][8] = (int) (Game.currentTime & 0xffffff);
                questTable[trackedId][1] = 2;
                Hud.clampScroll();
                Game.playSound(37, 1);
            }
        }
    }

    /**
     * Clears steps whose goal the player already meets on activation, reading current game values
     * instead of step progress.
     */
    private static void checkAlreadyMet(int questId) {
        int numSteps = questTable[questId][9];
        for (int si = 0; si < numSteps; si++) {
            int type = questTable[questId][12 + si];
            switch (type) {
                case 15:
                    // Expansion steps compare the required amount column against the level;
                    // population steps compare the target column.
                    if (questTable[questId][15 + si] <= Game.expansionLevel)
                        completeStep(questId, si, "Expand - already");
                    break;
                case 26:
                    if (questTable[questId][21 + si] <= Game.population)
                        completeStep(questId, si, "Population - already");
                    break;
                case 16: {
                    int catIdx = questTable[questId][21 + si];
                    boolean hasAll = true;
                    // A collection step needs at least one of each of the four sub-items of the
                    // category.
                    for (int sub = 0; sub < 4; sub++) {
                        if (ItemCollection.counts[catIdx][sub] == 0) { hasAll = false; break; }
                    }
                    if (hasAll)
                        completeStep(questId, si, "CollectItem_Collection - already");
                    break;
                }
                case 17: {
                    int slot = questTable[questId][21 + si];
                    int catIdx = ItemCollection.categoryOf(slot);
                    int subIdx = ItemCollection.subIndexOf(slot);
                    int reqQty = questTable[questId][15 + si];
                    if (reqQty <= ItemCollection.counts[catIdx][subIdx])
                        completeStep(questId, si, "CollectItem - already");
                    break;
                }
            }
        }
    }

    /**
     * Every unlock path ends here; only a quest still in state 0 is queued, so repeated triggers
     * are ignored.
     */
    static void preActivate(int questId, String source) {
        startTracking(questId);
    }

    static void startTracking(int questId) {
        if (questTable[questId][1] == 0) {
            questTable[questId][1] = 1;
            questTable[questId][8] = (int) (Game.currentTime & 0xffffff);
            insertSlot(trackedQuests, questId);
        }
    }

    private static int firstEntry(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != -1) return arr[i];
        }
        return -1;
    }

    /**
     * Maps a HUD row to a quest index, -1 for rows past the current list length.
     */
    static int trackedAt(int i) {
        return i < trackedCount ? shownQuests[i] : -1;
    }

    private static boolean addTracked(int questId) {
        if (trackedCount >= 10) return false;
        for (int i = 0; i < trackedCount; i++) {
            if (shownQuests[i] == questId) return false;
        }
        shownQuests[trackedCount] = questId;
        trackedCount++;
        return true;
    }

    private static void clearSlots(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) arr[i] = val;
    }

    private static boolean insertSlot(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) {
            // The second test only rejects inserting -1 itself; the array is not checked for an
            // existing copy of val.
            if (arr[i] == -1 && arr[i] != val) {
                arr[i] = val;
                return true;
            }
        }
        return false;
    }

    private static boolean removeSlot(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) {
                arr[i] = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a quest to the cleared state without checking its steps.
     */
    static void preClearDebug(int questId) {
        finishTracking(questId);
    }

    /**
     * Marks a step cleared with the value 5 and, once every step of an active (state 4) quest is
     * cleared, hands it to finishTracking; a partial clear only refreshes Hud.lastTickTime.
     */
    private static void completeStep(int questId, int stepIdx, String label) {
        int numSteps = questTable[questId][9];
        Game.playSound(36, 1);
        boolean allCleared = true;
        if (numSteps != 1) {
            // A quest with two steps checks only columns 2 and 3, so a leftover value in column 4
            // does not block completion.
            questTable[questId][stepIdx + 2] = 5;
            for (int si = 0; si < numSteps; si++) {
                if (questTable[questId][2 + si] != 5) {
                    allCleared = false; break;
                }
            }
        } else {
            questTable[questId][2] = 5;
        }
        if (allCleared) {
            if (questTable[questId][1] == 4)
                finishTracking(questId);
        } else {
            Hud.lastTickTime = Game.currentTime;
        }
    }

    private static void finishTracking(int questId) {
        // The state changes to 5 only when a preCleared slot was free; the removal from the HUD
        // list below happens either way.
        if (insertSlot(preClearedQuests, questId)) {
            questTable[questId][1] = 5;
            questTable[questId][8] = (int) (Game.currentTime & 0xffffff);
        }
        int pos = -1;
        for (int i = 0; i < trackedCount; i++) {
            if (shownQuests[i] == questId) pos = i;
        }
        // Closing the gap keeps shownQuests packed so trackedAt stays valid, and the scroll offset
        // follows the shorter list without going below 0.
        if (pos >= 0) {
            for (int i = pos + 1; i < trackedCount; i++) {
                shownQuests[i - 1] = shownQuests[i];
            }
            trackedCount--;
            Hud.scrollOffset--;
            if (Hud.scrollOffset < 0) Hud.scrollOffset = 0;
        }
    }

    /**
     * State must become 4 before checkAlreadyMet, because completeStep only finishes quests in
     * state 4.
     */
    static void activateQuest() {
        int qi = activeQuest;
        questTable[qi][1] = 4;
        questTable[qi][5] = 0;
        questTable[qi][6] = 0;
        questTable[qi][7] = 0;
        int stepCount = questTable[qi][9];
        // Some steps start from the current game value instead of 0: expansion progress starts at
        // the present level, so at level 3 a required 5 needs two onExpand calls; item steps start
        // at the owned count.
        for (int si = 0; si < stepCount; si++) {
            int type = questTable[qi][12 + si];
            switch (type) {
                case 15:
                    questTable[qi][5 + si] = Game.expansionLevel;
                    break;
                case 17: {
                    int slot = questTable[qi][21 + si];
                    int catIdx = ItemCollection.categoryOf(slot);
                    int subIdx = ItemCollection.subIndexOf(slot);
                    questTable[qi][5 + si] = ItemCollection.counts[catIdx][subIdx];
                    break;
                }
                case 18:
                    // Visit steps start with no friends counted.
                    questTable[qi][29] = 0;
                    break;
            }
        }
        checkAlreadyMet(activeQuest);
        setPhase(5, false);
    }

    static void goToIdle(boolean skipSound) {
        setPhase(0, skipSound);
    }

    static void completeActive() {
        // The popup is closed before the rewards, and the state becomes 6 before the dependants
        // are scanned.
        setPhase(0, false);
        int qi = activeQuest;
        questTable[qi][1] = 6;
        // Unlock quests that require this one to be cleared
        for (int i = 0; i < questCount; i++) {
            if (questTable[i][1] == 0) {
                int reqType = questTable[i][10];
                // Column 11 holds a 1-based quest index here: a value of 5 unlocks this quest when
                // the quest at index 4 completes.
                if (reqType == 13 && (questTable[i][11] - 1) == activeQuest) {
                    preActivate(i, "ClearQuest");
                }
            }
        }
        // Coins and experience are granted only when positive.
        if (questTable[activeQuest][27] > 0)
            Game.addCoins(questTable[activeQuest][27], null);
        if (questTable[activeQuest][28] > 0)
            Game.addExperience(questTable[activeQuest][28], null);
    }

    static void startQuest(int questInfo) {
        activeQuest = questInfo;
        setPhase(4, false);
        Hud.questOpened = true;
    }

    /**
     * Reopens the progress popup only for a quest already active; other states leave the popup as
     * is.
     */
    public static void resumeQuest(int questInfo) {
        activeQuest = questInfo;
        if (questTable[activeQuest][1] == 4)
            setPhase(5, false);
    }

    /**
     * Picks a sprite per quest step for the progress popup and takes a reference on each through
     * Hud.getSprite; setPhase gives those references back when leaving phase 5.
     */
    public static void computeRewards() {
        // One entry per step, so a step count above 3 would run past rewardTypes.
        int numRewards = questTable[activeQuest][9];
        for (int si = 0; si < numRewards; si++) {
            int type = questTable[activeQuest][12 + si];
            int spriteIdx = -1;
            int countOrPrice = 0;
            switch (type) {
                case 17:
                    int slot = questTable[activeQuest][21 + si];
                    // decodeSlot yields the sprite and the amount shown; every other type leaves
                    // the amount 0.
                    int[] pair = ItemCollection.decodeSlot(slot);
                    spriteIdx = pair[0];
                    countOrPrice = pair[1];
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 10:
                case 11:
                    int bldgLvlId = questTable[activeQuest][21 + si];
                    // Building ids split into group and column, e.g. 203 gives group 2, column 3;
                    // a miss in Game.iconCache computes 43 plus the item index and caches it.
                    int grp = bldgLvlId / 100;
                    int col = bldgLvlId % 100;
                    if (Game.iconCache[grp][col] != -1)
                        spriteIdx = Game.iconCache[grp][col];
                    else {
                        spriteIdx = 43 + Hud.indexOfItem(bldgLvlId);
                        Game.iconCache[grp][col] = spriteIdx;
                    }
                    break;
                case 16:
                    int catIdx = questTable[activeQuest][21 + si];
                    spriteIdx = ItemCollection.toSpriteId(catIdx);
                    break;
                case 12:
                    spriteIdx = 43;
                    break;
                case 15:
                    spriteIdx = 149;
                    break;
                case 19:
                    spriteIdx = 159;
                    break;
                case 26:
                    spriteIdx = 52;
                    break;
                case 18:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    spriteIdx = 158;
                    break;
            }
            // Steps of unlisted types leave their entry untouched.
            if (spriteIdx != -1) {
                rewardTypes[si] = spriteIdx;
                rewardAmounts[si] = countOrPrice;
                Hud.getSprite(spriteIdx, 1);
            }
        }
    }

    /**
     * First releases what the old popup held, then sets Game.popupState and does the mode work of
     * the new phase.
     */
    private static void setPhase(int phase, boolean playSound) {
        int prev = Game.popupState;
        switch (prev) {
            case 4: Hud.releaseSprite(16); break;
            case 5:
                Hud.releaseSprite(17);
                for (int i = 0; i < 3; i++) {
                    if (rewardTypes[i] != -1) {
                        Hud.decrementSpriteRef(rewardTypes[i]);
                        rewardTypes[i] = -1;
                    }
                }
                break;
            case 6: Hud.releaseSprite(18); break;
        }
        Game.popupState = phase;
        switch (phase) {
            case 0:
                // With the flag true, closing to idle skips the mode change entirely.
                if (!playSound) Game.changeMode(26, true);
                return;
            case 4:
                Game.changeMode(18, true);
                return;
            case 6: {
                // Opening from idle changes mode, while opening from another popup only builds the
                // sprites; only that second path computes the reward sprites.
                if (prev == 0) {
                    Game.changeMode(18, true);
                } else {
                    Hud.createSprites(18, 2);
                }
                return;
            }
            case 5: {
                if (prev == 0) {
                    Game.changeMode(18, true);
                    rewardPending = false;
                } else {
                    Hud.createSprites(17, 2);
                    computeRewards();
                    rewardPending = true;
                }
                return;
            }
        }
    }

    /**
     * Text ids are a group shifted left by 10 plus activeQuest, e.g. type 6 for quest 12 reads id
     * 5*1024+12 = 5132; types 4 and 5 build step text, and types 7 and unknown give null.
     */
    public static String getQuestText(int type, int stepIdx) {
        int offset = 0;
        switch (type) {
            case 0: offset = 0 << 10; break;
            case 1: offset = 1 << 10; break;
            case 2: offset = 2 << 10; break;
            case 3: offset = 4 << 10; break;
            case 4:
                // Step descriptions are stored in one text separated by '#'
                if (stepIdx >= 0 && stepIdx < questTable[activeQuest][9]) {
                    offset = 3 << 10;
                    String text = Game.getText(offset + activeQuest);
                    if (stepIdx == 0) {
                        // Step 0 is the text before the first '#', step 1 is the text between
                        // the first and last '#', and step 2 is the text after the last '#'.
                        // With fewer separators, the later steps return null.
                        int mark = text.indexOf('#');
                        if (mark < 0) return text;
                        return text.substring(0, mark);
                    } else if (stepIdx == 1) {
                        int firstMark = text.indexOf('#');
                        int lastMark = text.lastIndexOf('#');
                        // With a single '#' step 1 returns everything after it, the same text as
                        // step 2.
                        if (firstMark >= 0) {
                            if (lastMark >= 0 && firstMark != lastMark)
                                return text.substring(firstMark + 1, lastMark);
                            return text.substring(firstMark + 1);
                        }
                        return null;
                    } else if (stepIdx == 2) {
                        int last = text.lastIndexOf('#');
                        if (last >= 0) return text.substring(last + 1);
                        return null;
                    }
                }
                return null;
            case 5:
                // Progress text such as "2/5" is shown only for steps not yet cleared; a cleared
                // or out-of-range step gives null.
                if (stepIdx >= 0 && stepIdx < questTable[activeQuest][9] &&
                    questTable[activeQuest][stepIdx + 2] != 5) {
                    int required = questTable[activeQuest][15 + stepIdx];
                    int completed = questTable[activeQuest][5 + stepIdx];
                    return completed + "/" + required;
                }
                return null;
            case 6: offset = 5 << 10; break;
            case 7: return null;
            case 8: offset = 6 << 10; break;
            default:
                return null;
        }
        return Game.getText(offset + activeQuest);
    }

    /**
     * Gives the building target of a build step (types 8 or 10), or -2 for any other step type.
     */
    public static int getBuildTarget(int questId, int reqIdx) {
        int type = questTable[questId][12 + reqIdx];
        switch (type) {
            case 8:
            case 10:
                return questTable[questId][21 + reqIdx];
        }
        return -2;
    }

    /**
     * Maps the first step's type to a category number; building types use the hundreds group of
     * the target id, e.g. 305 gives 4.
     */
    public static int getCategory(int questId) {
        int type = questTable[questId][12];
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11: {
                int bldgId = questTable[questId][21];
                // Ids 200 to 202 are taken out before the group switch; groups above 6 fall
                // through to -1.
                if (bldgId == 200 || bldgId == 201 || bldgId == 202)
                    return 5;
                switch (bldgId / 100) {
                    case 0: return 1;
                    case 1: return 2;
                    case 2: return 3;
                    case 3: return 4;
                    case 4: return 8;
                    case 5: return 0;
                    case 6: return 6;
                }
                break;
            }
            case 12:
                return 0;
            case 15:
                return 10;
            case 26:
                return 1;
            case 19:
                return 9;
            case 16:
            case 17:
                return 11;
            case 18:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                return 7;
        }
        return -1;
    }

    /**
     * Like every handler below, scans only active (state 4) quests and each of their steps,
     * matching the event against the step type and target.
     */
    static void onMove(Building bldg) {
        int bldgId = bldg.levelId;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 3:
                        if (questTable[qi][21 + si] == bldgId)
                            advanceProgress(qi, si, bldg, "Move");
                        break;
                }
            }
        }
    }

    static void onBuild(Building bldg) {
        int bldgId = bldg.levelId;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 8:
                    case 10:
                        if (questTable[qi][21 + si] == bldgId)
                            advanceProgress(qi, si, bldg, "Build");
                        break;
                }
            }
        }
    }

    public static void onHarvest(Building bldg) {
        int zone = bldg.zone;
        int bldgId = bldg.levelId;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 30:
                        // Helping a friend's harvest counts any zone-5 building, with no target
                        // check.
                        if (Game.visitingFriend && zone == 5)
                            advanceProgress(qi, si, bldg, "Harvest Help harvest");
                        break;
                    case 4:
                    case 11:
                        if (!Game.visitingFriend && questTable[qi][21 + si] == bldgId)
                            advanceProgress(qi, si, bldg, "Harvest");
                        break;
                }
            }
        }
    }

    public static void onSetLevel(int level) {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 0) continue;
            int reqType = questTable[qi][10];
            switch (reqType) {
                case 1:
                    // Unlocking needs an exact level match, not a level at or above the value.
                    if (questTable[qi][11] == level)
                        preActivate(qi, "SetLevel");
                    break;
            }
        }
    }

    public static void onCleanCrop(Building bldg) {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 12:
                        if (!Game.visitingFriend)
                            advanceProgress(qi, si, bldg, "Clean Crop");
                        break;
                    case 29:
                        if (Game.visitingFriend)
                            advanceProgress(qi, si, bldg, "Clean Crop _ helpCleanCrop");
                        break;
                }
            }
        }
    }

    public static void onVisitFriend(int friendIdx) {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 18:
                        // Each friend counts only once per quest
                        int bit = 1 << friendIdx;
                        if ((questTable[qi][29] & bit) == 0) {
                            questTable[qi][29] |= bit;
                            advanceProgress(qi, si, null, "VisitFriend");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Serves both roles: queues locked quests whose population threshold is reached and clears
     * active population steps directly, without step progress.
     */
    public static void checkPopulation() {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] == 0) {
                int reqType = questTable[qi][10];
                if (reqType == 2 && questTable[qi][11] <= Game.population)
                    preActivate(qi, "ReachPopulation");
            } else if (questTable[qi][1] == 4) {
                int numSubs = questTable[qi][9];
                for (int si = 0; si < numSubs; si++) {
                    int type = questTable[qi][12 + si];
                    switch (type) {
                        case 26:
                            if (questTable[qi][21 + si] <= Game.population)
                                completeStep(qi, si, "Population");
                            break;
                    }
                }
            }
        }
    }

    static void onInvest(Building bldg) {
        if (Game.visitingFriend) return;
        int bldgId = bldg.levelId;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 5:
                        if (questTable[qi][21 + si] == bldgId)
                            advanceProgress(qi, si, bldg, "Invest");
                        break;
                }
            }
        }
    }

    static void onHelpFriend(Building bldg) {
        if (!Game.visitingFriend) return;
        int zone = bldg.zone;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 27:
                        // Any helped building counts; business and house help need zones 1 and 0.
                        advanceProgress(qi, si, bldg, "Help action");
                        break;
                    case 28:
                        if (zone == 1)
                            advanceProgress(qi, si, bldg, "Help business");
                        break;
                    case 32:
                        if (zone == 0)
                            advanceProgress(qi, si, bldg, "Help house");
                        break;
                }
            }
        }
    }

    static void onExpand() {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 15:
                        advanceProgress(qi, si, null, "Expand");
                        break;
                }
            }
        }
    }

    static void onMiniGame(Building bldg, int gameIdx) {
        int bldgId = bldg.levelId;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    // One matching mini-game play clears the step outright.
                    case 19:
                        if (questTable[qi][21 + si] == bldgId)
                            completeStep(qi, si, "PlayMiniGame");
                        break;
                }
            }
        }
    }

    static void onCollectItem(int catId, int subIdx) {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 16:
                        // Reads ItemCollection.counts as it stands when called, so the counts must
                        // already include the new item for the collection check to see it.
                        if (questTable[qi][21 + si] == catId) {
                            boolean hasAll = true;
                            for (int sub = 0; sub < 4; sub++) {
                                if (ItemCollection.counts[catId][sub] == 0) { hasAll = false; break; }
                            }
                            if (hasAll)
                                completeStep(qi, si, "CollectItem_Collection");
                        }
                        break;
                    case 17:
                        int slot = ItemCollection.slotIndex(catId, subIdx);
                        if (questTable[qi][21 + si] == slot)
                            advanceProgress(qi, si, null, "CollectItem");
                        break;
                }
            }
        }
    }

    static void onDump(Building bldg) {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 33:
                        advanceProgress(qi, si, bldg, "Upgrade");
                        break;
                }
            }
        }
    }

    public static void onCleanDump(Building bldg) {
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 31:
                        advanceProgress(qi, si, bldg, "CleanDump");
                        break;
                }
            }
        }
    }

    /**
     * The step's extra column must equal the zone passed in as well as the building id.
     */
    public static void onUpgrade(Building bldg, int zone) {
        int bldgId = bldg.levelId;
        if (Game.visitingFriend) return;
        for (int qi = 0; qi < questCount; qi++) {
            if (questTable[qi][1] != 4) continue;
            int numSubs = questTable[qi][9];
            for (int si = 0; si < numSubs; si++) {
                int type = questTable[qi][12 + si];
                switch (type) {
                    case 7:
                        if (questTable[qi][21 + si] == bldgId &&
                            questTable[qi][24 + si] == zone)
                            advanceProgress(qi, si, bldg, "Upgrade");
                        break;
                }
            }
        }
    }

    /**
     * Adds one to the step's progress and clears it on reaching the required amount, e.g. required
     * 3 and progress 2 clear on this call; cleared steps are skipped so progress stops growing.
     */
    private static void advanceProgress(int questId, int stepIdx, Building bldg, String source) {
        int cleared = questTable[questId][2 + stepIdx];
        if (cleared == 5) return;
        questTable[questId][5 + stepIdx]++;
        int current = questTable[questId][5 + stepIdx];
        int required = questTable[questId][15 + stepIdx];
        if (current >= required)
            completeStep(questId, stepIdx, source);
    }
}

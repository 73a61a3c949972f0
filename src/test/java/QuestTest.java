/*
 * Tests QuestManager through fresh games and Play: table rows filled from templates, unlocks by
 * level and population, the tracked list that shows quests after a delay, popups opened by taps,
 * the finish popup paying rewards and unlocking the next quest, and saving to and loading from the
 * questsave0 record store. Column 1 of a quest row holds its state; the tests see 0 locked, 1
 * unlocked, 4 active, 5 met and 6 paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The quests, driven by the program's events and taps. */
public class QuestTest {
    @Test
    public void templatesSpanTheirRows() throws Exception {
        Play.start();
        int[] busy = QuestManager.questTable[1];
        assertEquals(3, busy[9]);
        assertEquals(5, busy[12]);
        assertEquals(4, busy[13]);
        assertEquals(12, busy[14]);
        assertEquals(80, busy[27]);
        // The next quest starts after the rows of the one before.
        assertEquals(26, QuestManager.questTable[2][13]);
        assertEquals(10, QuestManager.questTable[2][22]);
    }

    @Test
    public void questsUnlockByLevelAndPopulation() throws Exception {
        Play.start();
        assertEquals(1, QuestManager.questTable[0][1]);
        assertEquals(0, QuestManager.questTable[2][1]);
        Game.addExperience(10, null);
        assertEquals(2, Game.level);
        assertEquals(1, QuestManager.questTable[2][1]);
        Game.addPopulation(9, null);
        assertEquals(0, QuestManager.questTable[3][1]);
        Game.addPopulation(1, null);
        assertEquals(1, QuestManager.questTable[3][1]);
    }

    @Test
    public void unlockedQuestIsListedAfterHalfASecondAndOpensByTaps() throws Exception {
        Play.start();
        Play.wait(300);
        assertEquals(-1, QuestManager.trackedAt(0));
        Play.wait(300);
        assertEquals(0, QuestManager.trackedAt(0));
        Play.tap(60, 36);
        assertEquals(4, Game.popupState);
        assertEquals(18, Game.currentScreen);
        Play.tap(240, 160);
        assertEquals(5, Game.popupState);
        assertEquals(4, QuestManager.questTable[0][1]);
        Play.tap(240, 160);
        assertEquals(0, Game.popupState);
        assertEquals(26, Game.currentScreen);
        Play.tap(60, 36);
        assertEquals(5, Game.popupState);
    }

    @Test
    public void finishedQuestPopsUpWhenIdleThenPaysAndUnlocksItsFollower() throws Exception {
        Play.start();
        Play.wait(600);
        Play.activate(0);
        Building site = Play.find(1, 2);
        for (int i = 0; i < 3; i++)
            Play.tap(site);
        assertEquals(5, QuestManager.questTable[0][1]);
        assertEquals(0, QuestManager.trackedCount);
        Play.wait(1200);
        assertEquals(6, Game.popupState);
        int coins = Game.coins;
        Play.tap(240, 160);
        assertEquals(6, QuestManager.questTable[0][1]);
        assertEquals(coins + 50, Game.coins);
        assertEquals(3 + 5, Game.experience);
        assertEquals(1, QuestManager.questTable[1][1]);
    }

    @Test
    public void multiStepQuestClearsOnlyWhenEveryStepIsMet() throws Exception {
        Play.start();
        Play.activate(1);
        Building house = Play.any(1);
        house.setState(15);
        Play.tapButton(house, 0);
        assertEquals(5, QuestManager.questTable[1][2]);
        Play.wait(20100);
        Play.tapButton(house, 0);
        Play.wait(1100);
        assertEquals(5, QuestManager.questTable[1][3]);
        assertEquals(4, QuestManager.questTable[1][1]);
        Play.tapButton(Play.find(502, 9), 0);
        assertEquals(5, QuestManager.questTable[1][1]);
    }

    @Test
    public void stepCompletesWhenItsCountReachesOrPassesTheAmount() throws Exception {
        Play.start();
        Play.activate(1);
        // Lowering column 5 to 3 lets a single production start still meet the step.
        QuestManager.questTable[1][5] = 3;
        Building house = Play.any(1);
        house.setState(15);
        Play.tapButton(house, 0);
        assertEquals(5, QuestManager.questTable[1][2]);
    }

    @Test
    public void unlockedQuestIsListedWhenTheQuestClockWrapsWhileItWaits() throws Exception {
        Play.start();
        // The quest clock keeps 24 bits of the time: it wraps 200 ms after this unlock.
        Game.currentTime = (Game.currentTime | 0xffffff) - 200;
        QuestManager.startTracking(2);
        // The wait crosses the wrap, yet quest 2 still appears, second after quest 0.
        Play.wait(1000);
        assertEquals(2, QuestManager.trackedAt(1));
    }

    @Test
    public void shownListHoldsTenQuests() throws Exception {
        Play.start();
        // Twelve unlocks are tracked, but only ten are kept; a scroll offset of 9 is clamped to 5.
        for (int i = 0; i < 12; i++)
            QuestManager.startTracking(i);
        Play.wait(2000);
        assertEquals(10, QuestManager.trackedCount);
        assertEquals(-1, QuestManager.trackedAt(10));
        Hud.scrollOffset = 9;
        Hud.clampScroll();
        assertEquals(5, Hud.scrollOffset);
    }

    @Test
    public void allQuestsDoneShowsItsScreenUntilATap() throws Exception {
        Play.start();
        // With all six quests paid, the next tick shows screen 25, and a tap returns to 26.
        for (int i = 0; i < 6; i++)
            QuestManager.questTable[i][1] = 6;
        Play.wait(100);
        assertEquals(25, Game.currentScreen);
        Play.tap(240, 160);
        assertEquals(26, Game.currentScreen);
    }

    @Test
    public void savedStatesAndProgressLoadBack() throws Exception {
        Play.start();
        assertFalse(QuestManager.loadQuests(0));
        Play.activate(1);
        Play.tapButton(Play.find(502, 9), 0);
        QuestManager.questTable[5][29] = 5;
        QuestManager.saveQuests(0);
        QuestManager.reloadQuests();
        assertEquals(0, QuestManager.questTable[1][1]);
        assertTrue(QuestManager.loadQuests(0));
        assertEquals(4, QuestManager.questTable[1][1]);
        assertEquals(1, QuestManager.questTable[1][7]);
        assertEquals(5, QuestManager.questTable[1][4]);
        assertEquals(5, QuestManager.questTable[5][29]);
        assertEquals(1, QuestManager.trackedAt(0));
        assertEquals(3173, RecordStore.openRecordStore("questsave0", false).getRecordSize(1));
    }
}

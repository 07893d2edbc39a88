/*
 * Walks through the main menu's seven entries in turn. The @Before hook boots once, or reuses the
 * menu, with sound declined at the prompt. choose(entry) steps right until menu.state matches and
 * then confirms. menu.state is reused as the cursor inside the sound panel and the help topics,
 * and each test backs out to state 1 for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu's entries, with sound turned off at the prompt. */
public class HomeMenuTest {

	MenuData menu;

	@Before
	public void atTheMainMenu() {
		menu = Game.mainMenu();
	}

	/** Moves the main-menu cursor to entry and selects it. */
	void choose(int entry) {
		// Right wraps over the seven entries, so this loop always reaches the entry.
		while (menu.state != entry) {
			Game.press(-4);
		}
		Game.press(-5);
	}

	@Test
	public void leftAndRightWrapOverTheSevenEntries() {
		int start = menu.state;
		Game.press(-3);
		// Left from the start wraps backwards. From 0 it gives (0 + 6) % 7 = 6. Seven rights land
		// on 6 again, and one more returns to the start.
		assertEquals((start + 6) % 7, menu.state);
		for (int i = 0; i < 7; i++) {
			Game.press(-4);
		}
		assertEquals((start + 6) % 7, menu.state);
		Game.press(-4);
		assertEquals(start, menu.state);
	}

	@Test
	public void continueListsThreeEmptySlotsWhereConfirmDoesNothing() {
		choose(1);
		assertEquals(3, menu.screenState);
		// -1 marks an empty slot. Up wraps from the first slot to the third (2), and two downs go
		// 2 → 0 → 1.
		assertEquals(-1, GameScreen.slotStatus[0]);
		Game.press(-1);
		assertEquals(2, GameScreen.selectedSlot);
		Game.press(-2);
		Game.press(-2);
		assertEquals(1, GameScreen.selectedSlot);
		// The left soft key on an empty slot leaves the slot list (3) as it is.
		Game.press(-6);
		assertEquals(3, menu.screenState);
		Game.press(-7);
		assertEquals(1, menu.screenState);
		assertEquals(1, menu.state);
	}

	@Test
	public void aSlotWhoseRecordEndsEarlyStaysInTheSlotList() throws Exception {
		choose(1);
		Game.press(-7);
		// Record 3 of the save store is replaced by a short record. Its slot, index 2, then shows
		// status 1, yet confirming it leaves the menu on the slot list.
		RecordStore store = RecordStore.openRecordStore("SRMSN7370", false);
		byte[] summaryOnly = {1, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0};
		store.setRecord(3, summaryOnly, 0, summaryOnly.length);
		store.closeRecordStore();
		choose(1);
		assertEquals(1, GameScreen.slotStatus[2]);
		Game.press(-1);
		Game.press(-5);
		Game.until("the load", () -> menu.screenState != 12);
		assertEquals(menu, GameMain.currentScreen);
		assertEquals(3, menu.screenState);
		Game.press(-7);
	}

	@Test
	public void soundPanelTurnsTheMusicOnAndOff() {
		choose(3);
		assertEquals(5, menu.screenState);
		Game.press(-5);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(0, GameScreen.currentSoundIndex);
		// Confirm in the sound panel turns sound on, starts music player 0 and returns to the menu
		// on entry 3.
		assertEquals(Player.STARTED, GameScreen.musicPlayers[0].getState());
		assertEquals(1, menu.screenState);
		assertEquals(3, menu.state);
		Game.press(-5);
		// Inside the reopened panel, down moves menu.state to 1, and confirming there turns sound
		// off.
		Game.press(-2);
		assertEquals(1, menu.state);
		Game.press(-5);
		assertFalse(GameScreen.soundEnabled);
		assertTrue(GameScreen.musicPlayers[0].getState() != Player.STARTED);
	}

	@Test
	public void helpPagesThroughTopics() {
		choose(4);
		assertEquals(2, menu.screenState);
		// Help lists counts[14] topics, and topic 1 has two pages. Down in a topic goes to the
		// next page and sets rowOffsets[1] to that page's line count.
		assertEquals(GameData.counts[14], GameScreen.rowCells.length);
		Game.press(-2);
		assertEquals(1, menu.state);
		Game.press(-5);
		assertEquals(14, menu.screenState);
		assertEquals(2, menu.pageCount);
		Game.press(-2);
		assertEquals(1, menu.pageIndex);
		assertEquals(GameScreen.linesPerPage[1], GameScreen.rowOffsets[1]);
		// Right and left switch topic inside the page view and reset it to page 0. With two pages,
		// two downs wrap back to page 0.
		Game.press(-4);
		assertEquals(2, menu.state);
		Game.press(-3);
		assertEquals(0, menu.pageIndex);
		assertEquals(0, GameScreen.rowOffsets[1]);
		Game.press(-2);
		Game.press(-2);
		assertEquals(0, menu.pageIndex);
		Game.press(-3);
		assertEquals(0, menu.state);
		// Left from topic 0 wraps to the last topic.
		Game.press(-3);
		assertEquals(GameData.counts[14] - 1, menu.state);
		Game.press(-7);
		assertEquals(2, menu.screenState);
		Game.press(-7);
		assertEquals(1, menu.screenState);
		assertEquals(4, menu.state);
	}

	@Test
	public void aboutShowsItsBoxUntilBack() {
		choose(5);
		assertEquals(4, menu.screenState);
		Game.press(-7);
		assertEquals(1, menu.screenState);
	}

	@Test
	public void exitConfirmGoesBackToTheMenuOnTheLeftSoftKey() {
		choose(6);
		assertEquals(15, menu.screenState);
		// The left soft key cancels the exit confirm.
		Game.press(-6);
		assertEquals(1, menu.screenState);
	}
}

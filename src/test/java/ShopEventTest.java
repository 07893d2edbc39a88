/*
 * Drives the shop, the map event and the quest log on map 0's shared map. shop() walks through the
 * wall's gap to the counter and opens the list. It then takes entry 4's group, where item 8 is
 * focused, and reaches the count screen (27). The buy tests change gold and the potion stack and
 * check the totals and the refusal screen (46). The event test pages a dialog that advances
 * trigger 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop, the event with its pages and the quest log, reached on map 0. */
public class ShopEventTest {

	GameLogic map;

	/** Walks into the shop at (12, 4) and opens its list of potions and other battle items. */
	void shop() {
		map = Game.map();
		Game.toTheGap();
		Game.walkTo(7, 3);
		Game.walkTo(12, 3);
		// Pressing down at the counter opens the shop list (28). Three downs move the cursor to
		// the entry that holds 4.
		Game.press(-2);
		assertEquals(28, map.screenState);
		Game.press(-2);
		Game.press(-2);
		Game.press(-2);
		assertEquals(4, map.shopItems[map.listCursor]);
		Game.press(-5);
		assertEquals(26, map.screenState);
		assertEquals(8, GameScreen.focusedItem.id);
		Game.press(-5);
		assertEquals(27, map.screenState);
	}

	@Test
	public void buyingThreePotionsCostsThreePrices() {
		Game.map();
		Enemy.gold = 100;
		shop();
		// The count starts at 1 and each right adds one, so 3 potions at 10 cost 30, taking gold
		// from 100 to 70.
		Game.press(-4);
		Game.press(-4);
		assertEquals(3, GameLogic.buyCount);
		assertEquals(3 * 10, GameLogic.totalCost);
		Game.press(-5);
		// The purchase ends on state 41, and confirm there returns to the item list (26).
		assertEquals(41, map.screenState);
		assertEquals(70, Enemy.gold);
		Item potion = (Item) GameScreen.inventory.elementAt(0);
		assertEquals(8, potion.id);
		assertEquals(3, potion.quantity);
		Game.press(-5);
		assertEquals(26, map.screenState);
		while (map.screenState != 0) {
			Game.press(-7);
		}
	}

	@Test
	public void buyingStopsAtWhatTheStackStillTakes() {
		Game.map();
		GameScreen.inventory.removeAllElements();
		GameScreen.addItemById((short) 8);
		Item potion = (Item) GameScreen.inventory.elementAt(0);
		// A stack of 97 takes only 2 more up to 99, so four rights stop at 2, and 2 × 10 takes 20
		// gold.
		potion.quantity = 97;
		Enemy.gold = 100;
		shop();
		for (int i = 0; i < 4; i++) {
			Game.press(-4);
		}
		assertEquals(2, GameLogic.buyCount);
		Game.press(-5);
		assertEquals(99, potion.quantity);
		assertEquals(80, Enemy.gold);
		Game.press(-5);
		Game.press(-5);
		Game.press(-5);
		// With the stack full, another purchase ends on the refusal screen (46) and costs nothing.
		assertEquals(46, map.screenState);
		assertEquals(80, Enemy.gold);
		Game.press(-5);
		// Back out of the group: the front list's window still holds the cursor's row.
		Game.press(-7);
		Game.press(-7);
		assertEquals(28, map.screenState);
		// The cursor must sit within the list's three visible rows.
		assertTrue(map.listCursor - map.listOffset >= 0 && map.listCursor - map.listOffset < 3);
		Game.press(-7);
		GameScreen.inventory.removeAllElements();
	}

	@Test
	public void buyingIsRefusedWithoutTheMoney() {
		Game.map();
		Enemy.gold = 5;
		int items = GameScreen.inventory.size();
		shop();
		// 5 gold is less than one potion's 10, so confirm shows the refusal (46) and the next
		// confirm returns to the count screen (27).
		Game.press(-5);
		assertEquals(46, map.screenState);
		assertEquals(5, Enemy.gold);
		assertEquals(items, GameScreen.inventory.size());
		Game.press(-5);
		assertEquals(27, map.screenState);
		while (map.screenState != 0) {
			Game.press(-7);
		}
	}

	@Test
	public void aSkillIsLearnedFromTheSkillsTab() {
		Game.map();
		Enemy.gold = 500;
		Enemy leader = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		int known = leader.skillCount;
		map = Game.map();
		Game.toTheGap();
		Game.walkTo(7, 3);
		Game.walkTo(12, 3);
		Game.press(-2);
		// Right switches to the skills tab (1), and down then confirm opens skill purchase (29).
		Game.press(-4);
		assertEquals(1, GameLogic.shopTab);
		Game.press(-2);
		Game.press(-5);
		assertEquals(29, map.screenState);
		Game.press(-5);
		assertEquals(46, map.screenState);
		// The learned skill goes in at index skillCount.
		assertEquals(known + 1, leader.skillCount);
		assertEquals(3, leader.skills[known][0]);
		// The skill the leader learns at a later level is still to come.
		assertEquals(5, leader.skills[known + 1][0]);
		// The skill's price is its cost times 30.
		assertEquals(500 - GameData.skills[3].cost * 30, Enemy.gold);
		Game.press(-5);
		Game.press(-7);
		assertEquals(0, map.screenState);
	}

	@Test
	public void theEventRunsItsPagesAndAdvancesTheQuest() {
		Game.map();
		map = Game.map();
		Trigger quest = Game.main.mapScreen.triggers[0];
		int progress = quest.progress;
		Game.toTheGap();
		Game.walkTo(7, 13);
		Game.walkTo(4, 15);
		Game.press(-2);
		assertEquals(31, map.screenState);
		Game.press(-5);
		assertEquals(32, map.screenState);
		Game.until("the text", () -> map.tickCount >= GameScreen.textTables[17].length * 12);
		// Each confirm turns one dialog page (33, pageIndex = page). The confirm on the last page
		// returns to the map and advances both the quest's progress and channel 0's copy in
		// data[0][2].
		for (int page = 1; page < GameData.dialogLines[0].length; page++) {
			Game.press(-5);
			assertEquals(33, map.screenState);
			assertEquals(page, map.dialog.pageIndex);
		}
		Game.press(-5);
		assertEquals(0, map.screenState);
		assertEquals(progress + 1, quest.progress);
		assertEquals(progress + 1, GameLogic.channels[0].data[0][2]);
	}

	@Test
	public void theQuestLogListsTheActiveQuestsSteps() {
		map = Game.map();
		Game.press(-6);
		// Menu entry 6 is the quest log (34) for trigger 0, with one row per step id of that
		// trigger.
		while (GameLogic.optionIndex != 6) {
			Game.press(-2);
		}
		Game.press(-5);
		assertEquals(34, map.screenState);
		assertEquals(0, GameLogic.triggerIndex);
		assertEquals(GameData.triggers[0].stepIds.length, GameScreen.rowCells.length);
		assertTrue(GameScreen.rowCells[0].length > 0);
		Game.press(-7);
		Game.press(-7);
		assertEquals(0, map.screenState);
	}
}

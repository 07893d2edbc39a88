/*
 * Starts a new game from the main menu, waits through the navigator's loading steps, then checks
 * the loaded map, the party slots and the leader's start cell. After that it walks down and up and
 * checks position and facing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameLoadsTheHeroesAndWalksTheMap() {
		Game.mainMenu();
		GameMain main = Game.main;
		Game.press(-5);
		Game.until("the loading screen", () -> GameMain.currentScreen == main.navigator);
		Game.until("a loading step", () -> main.navigator.step > 0);
		Game.until("the map", () -> GameMain.currentScreen == main.mapScreen && main.mapScreen.screenState == 0);

		assertEquals(GameData.counts[1], GameLogic.mapView.mapId);
		assertEquals(3, GameScreen.unitSlots.length);
		// Three unit slots are loaded, yet only one unit counts as being in the party.
		assertEquals(101, GameScreen.unitSlots[1].mapAnimId);
		assertEquals(45, GameScreen.unitSlots[1].maxHp);
		assertEquals(1, GameScreen.unitCount);
		Enemy leader = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		assertTrue(leader.active);
		// counts[0] holds the start cell on a 16-wide grid, so x = value % 16 and y = value / 16.
		// For example, 37 would give (5, 2).
		assertEquals(GameData.counts[0] % 16, leader.gridX);
		assertEquals(GameData.counts[0] / 16, leader.gridY);

		Game.press(-2);
		assertEquals(GameData.counts[0] / 16 + 1, leader.gridY);
		// A step down leaves facing 2, and a step up leaves facing 0.
		assertEquals(2, leader.facing);
		Game.press(-1);
		Game.press(-1);
		assertEquals(1, leader.gridY);
		assertEquals(0, leader.facing);
	}
}

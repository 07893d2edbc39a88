import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void continueReturnsToTheSavedMapAndPlace() {
		MenuData menu = Game.mainMenu();
		GameMain main = Game.main;
		Game.press(-5);
		Game.until("the map", () -> GameMain.currentScreen == main.gameScreen2 && main.gameScreen2.screenState == 0);
		Enemy leader = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		Game.press(-2);
		Game.press(-4);
		Game.press(-4);
		main.gameScreen2.loadSaveSlots();
		main.gameScreen2.saveGame(1);
		short x = leader.gridX;
		short y = leader.gridY;

		main.gameScreen2.reset();
		main.gameScreen2.clear();
		main.navigator.enter(main.gameScreen2, menu, (byte) 13);
		Game.mainMenu();
		Game.press(-4);
		Game.press(-5);
		Game.press(-2);
		assertEquals(1, GameScreen.slotStatus[1]);
		Game.press(-5);
		Game.until("the map", () -> GameMain.currentScreen == main.gameScreen2 && main.gameScreen2.screenState == 0);

		Enemy restored = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		assertEquals(GameData.counts[1], GameLogic.mapView.mapId);
		assertEquals(x, restored.gridX);
		assertEquals(y, restored.gridY);
		assertEquals(1, restored.facing);
		assertEquals(GameScreen.unitSlots[1].maxHp, 45);
	}
}

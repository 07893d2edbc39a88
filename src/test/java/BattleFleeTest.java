/*
 * With the hero's speed at 100 the flee succeeds. The map comes back with the leader on the
 * encounter's column and the encounter's switch flag set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleFleeTest {

	@Test
	public void fleeFromSlowerMonstersReturnsToTheMap() {
		BattleCanvas battle = Game.battle();
		GameMain main = Game.main;
		Game.command();
		battle.allies[0].speed = 100;
		Game.choose(2);
		Game.until("the map", () -> GameMain.currentScreen == main.mapScreen && main.mapScreen.screenState == 0);
		Enemy leader = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		assertEquals(GameLogic.mapView.encounter.gridX, leader.gridX);
		assertTrue(MapState.switchFlags[GameLogic.mapView.encounter.flag]);
	}
}

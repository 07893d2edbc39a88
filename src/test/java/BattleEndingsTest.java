/*
 * Wins a fresh battle with an overpowered hero and checks each screen of the ending in order: the
 * result (14), the loot (19), the level-up (17 and 16), the new skill (18) and the map. Gold,
 * inventory, level, skill count and experience are checked against values set up before the fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning: drops, gold, experience, the loot and level-up screens, a new skill, the map. */
public class BattleEndingsTest {

	@Test
	public void victoryPaysOutAndLevelsUp() {
		BattleCanvas battle = Game.battle();
		GameMain main = Game.main;
		Game.command();
		Enemy hero = battle.allies[0];
		hero.hp = hero.maxHp = 5000;
		hero.attack = 500;
		hero.luck = 200;
		// The hero sits one point short of the 50 needed, so any reward raises it to level 2,
		// where a third skill becomes known.
		hero.experienceNeeded = 50;
		hero.experience = 49;
		for (int i = 0; i < battle.enemies.length; i++) {
			// Each monster's first drop row gets weight 100 and its second 0, so the loot is
			// fixed: two loot entries and two inventory items.
			battle.enemies[i].drops[0][1] = 100;
			battle.enemies[i].drops[1][1] = 0;
		}
		int gold = Enemy.gold;
		while (battle.enemyCount > 0) {
			Game.choose(0);
			Game.press(-5);
			// Every round of attacks ends either on the result screen (14) or back at the command
			// menu, and the loop repeats until no monster is left.
			Game.until("the turn to end", () -> battle.screenState == 14 || battle.screenState == 4 && battle.playerTurn && battle.pendingMode == 2);
		}
		assertEquals(14, battle.screenState);
		Game.press(-5);
		assertEquals(19, battle.screenState);
		assertEquals(2, BattleCanvas.lootArray.length);
		assertEquals(gold + 120 + 100, Enemy.gold);
		assertEquals(2, GameScreen.inventory.size());
		Game.press(-5);
		Game.until("the level-up", () -> battle.screenState == 17);
		assertEquals(2, hero.level);
		assertEquals(3, hero.skillCount);
		Game.press(-5);
		assertEquals(16, battle.screenState);
		Game.press(-5);
		Game.press(-5);
		assertEquals(18, battle.screenState);
		Game.press(-5);
		Game.until("the map", () -> GameMain.currentScreen == main.mapScreen && main.mapScreen.screenState == 0);
		assertFalse(MapState.switchFlags[GameLogic.mapView.encounter.flag]);
		assertTrue(hero.experience > 0);
	}
}

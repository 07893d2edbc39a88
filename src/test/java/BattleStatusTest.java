/*
 * Each test has the monsters cast one status skill (id 2, 5 or 8) on a defending hero. It then
 * switches them back to plain attacks with monstersUse(battle, 0, 0) so the status isn't laid on
 * again, and follows how the status acts on the hero's turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Monsters pick their skills by weight; poison, forced defend and skip act at the hero's turn. */
public class BattleStatusTest {

	/** Gives the monsters only this skill, chosen every turn, or only attacks when weight is 0. */
	static void monstersUse(BattleCanvas battle, int skill, int weight) {
		for (int i = 0; i < battle.enemies.length; i++) {
			// Mp 99 keeps the skill from being refused for cost. Zeroing row 1's weight leaves row
			// 0 as the only weighted row.
			battle.enemies[i].mp = 99;
			battle.enemies[i].skills[0][0] = (short) skill;
			battle.enemies[i].skills[0][1] = (short) weight;
			battle.enemies[i].skills[1][1] = 0;
		}
	}

	@Test
	public void poisonHurtsAtTheStartOfTheHerosTurn() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		monstersUse(battle, 2, 100);
		Game.choose(3);
		Game.until("the poison", () -> hero.statusType == 3);
		monstersUse(battle, 0, 0);
		int damage = hero.pendingDamage;
		// Poison deals effectPower percent of maxHp. For example, a power of 10 on the 5000 hp
		// hero would be 500.
		assertEquals(GameData.skills[2].effectPower * hero.maxHp / 100, damage);
		int before = hero.hp;
		Game.until("the poison's turn", () -> battle.screenState == 3 && battle.currentUnit == hero);
		assertTrue(hero.hp <= before - damage);
		Game.command();
		// The hero's own turn spends one of the status's effectTurns.
		assertEquals(GameData.skills[2].effectTurns - 1, hero.statusTurns);
	}

	@Test
	public void forcedDefendPreselectsDefend() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		monstersUse(battle, 5, 100);
		Game.choose(3);
		Game.until("forced defend", () -> hero.statusType == 4);
		monstersUse(battle, 0, 0);
		Game.command();
		// Forced defend puts the command cursor on defend (3) before the player presses anything.
		assertEquals(3, battle.selectedAction);
	}

	@Test
	public void skipLosesTheHerosTurn() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		monstersUse(battle, 8, 100);
		Game.choose(3);
		Game.until("sleep", () -> hero.statusType == 5);
		monstersUse(battle, 0, 0);
		// The skipped turn shows as state 2 with the hero current. Once another unit's turn
		// starts, no turns remain, and by the next command the status is back to 0.
		Game.until("the sleeping turn", () -> battle.currentUnit == hero && hero.statusType == 5 && battle.screenState == 2);
		Game.until("the turn to pass", () -> battle.currentUnit != hero);
		assertEquals(0, hero.statusTurns);
		Game.command();
		assertEquals(0, hero.statusType);
	}
}

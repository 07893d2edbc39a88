/*
 * Drives the party's five battle commands in one battle that the tests share. Game.fight starts
 * that battle only when none is on screen, and otherwise reuses the battle an earlier test left.
 * Each test therefore ends with Game.command, which waits until the command menu is open again for
 * the next test. Each step presses a key, waits for the loop to paint, and then checks screenState
 * or a unit's stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The party's commands, in one battle the map screen starts. */
public class BattleCommandsTest {

	@Test
	public void attackHitsTheChosenMonster() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		hero.luck = 200;
		Game.choose(0);
		assertEquals(7, battle.screenState);
		// Down moves the target cursor. The monster then at index 0 of selectedTargets is the one
		// whose hp the test watches for the hit.
		Game.press(-2);
		Inventory target = (Inventory) battle.selectedTargets.elementAt(0);
		int before = target.hp;
		Game.press(-5);
		Game.until("the hit", () -> target.hp < before);
		Game.command();
	}

	@Test
	public void skillNeedsEnoughMpAndShowsItsHelp() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		// With mp at 0 the skill can't be paid for. Confirm shows state 8, and back returns to the
		// skill list (5). Only after mp is raised to 10 does confirm reach target choice (7).
		hero.mp = 0;
		Game.choose(4);
		assertEquals(5, battle.screenState);
		// Key 51 opens the skill's help (22), and back closes it again.
		Game.press(51);
		assertEquals(22, battle.screenState);
		Game.press(-7);
		assertEquals(5, battle.screenState);
		Game.press(-5);
		assertEquals(8, battle.screenState);
		Game.press(-7);
		assertEquals(5, battle.screenState);
		hero.mp = 10;
		Game.press(-5);
		assertEquals(7, battle.screenState);
		Game.press(-5);
		// The charge comes from the first skill row, so 10 minus that skill's cost must be left.
		assertEquals(10 - GameData.skills[hero.skills[0][0]].cost, hero.mp);
		Game.command();
	}

	@Test
	public void itemHealsButNotAFullHero() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		GameScreen.addItemById((short) 8);
		Game.choose(1);
		assertEquals(6, battle.screenState);
		Game.press(-5);
		assertEquals(24, battle.screenState);
		assertEquals(8, GameScreen.focusedItem.id);
		Game.press(51);
		assertEquals(23, battle.screenState);
		Game.press(-7);
		Game.press(-5);
		assertEquals(7, battle.screenState);
		// A hero at full hp is refused (8). At hp 100 the potion brings the hero to exactly 150, a
		// gain of 50, and it uses up the only potion.
		hero.hp = hero.maxHp;
		Game.press(-5);
		assertEquals(8, battle.screenState);
		Game.press(-7);
		hero.hp = 100;
		Game.press(-5);
		Game.until("the potion", () -> hero.hp == 150);
		Game.command();
		assertTrue(GameScreen.inventory.isEmpty());
	}

	@Test
	public void defendGuardsUntilTheHerosNextTurn() {
		BattleCanvas battle = Game.fight();
		Enemy hero = battle.allies[0];
		Game.choose(3);
		// Defending is set as soon as the command is chosen, and by the next command menu it has
		// been cleared.
		assertTrue(hero.defending);
		Game.until("the monsters' turn", () -> !battle.playerTurn);
		Game.command();
		assertEquals(false, hero.defending);
	}

	@Test
	public void fleeFailsAgainstFasterMonstersAndEndsTheTurn() {
		BattleCanvas battle = Game.fight();
		// Monster speed 100 makes the flee fail, so the battle stays the current screen. Speed is
		// set back to 3 afterwards because later tests reuse this battle.
		battle.enemies[0].speed = 100;
		Game.choose(2);
		assertEquals(8, battle.screenState);
		Game.press(-5);
		Game.until("the monsters' turn", () -> !battle.playerTurn);
		Game.command();
		assertEquals(GameMain.currentScreen, battle);
		battle.enemies[0].speed = 3;
	}
}

/*
 * Plays a fresh battle to a loss. The hero is left at 1 hp, and each monster's skill weights are
 * zeroed so it only attacks. The hero then defends every turn until screenState 20, where track 8
 * must be playing. Confirm then returns to the home menu with no party units and an empty
 * inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleDefeatTest {

	@Test
	public void defeatPlaysTheEndMusicAndReturnsHome() {
		BattleCanvas battle = Game.battle();
		GameMain main = Game.main;
		Game.command();
		Enemy hero = battle.allies[0];
		hero.hp = 1;
		for (int i = 0; i < battle.enemies.length; i++) {
			battle.enemies[i].skills[0][1] = battle.enemies[i].skills[1][1] = 0;
		}
		// A blow may miss: the hero defends again until one lands.
		for (long end = System.currentTimeMillis() + 60000; battle.screenState != 20;) {
			assertTrue("the defeat", System.currentTimeMillis() < end);
			// The command menu is open only while state is 4, it is the player's turn and
			// pendingMode is 2, so that is when defend is chosen.
			if (battle.screenState == 4 && battle.playerTurn && battle.pendingMode == 2) {
				Game.choose(3);
			}
			Game.sleep(50);
		}
		assertEquals(8, GameScreen.musicTrack);
		Game.press(-5);
		Game.until("the home screen", () -> GameMain.currentScreen == main.menu && main.menu.screenState == 1);
		assertEquals(0, GameScreen.unitCount);
		assertEquals(0, GameScreen.inventory.size());
		assertTrue(Animator.core.getLength(397, 0) > 0);
	}
}

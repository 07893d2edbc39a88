import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleDefeatTest {

	@Test
	public void defeatPlaysTheEndMusicAndReturnsHome() {
		BattleCanvas battle = Game.battle();
		GameMain main = Game.main;
		Game.command();
		Enemy hero = battle.allies[0];
		hero.hp = 1;
		Game.choose(3);
		Game.until("the defeat", () -> battle.screenState == 20);
		assertEquals(8, GameScreen.volumeLevel);
		Game.press(-5);
		Game.until("the home screen", () -> GameMain.currentScreen == main.menu && main.menu.screenState == 1);
		assertEquals(0, GameScreen.unitCount);
		assertEquals(0, GameScreen.inventory.size());
	}
}

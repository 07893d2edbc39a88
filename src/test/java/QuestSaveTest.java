import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestSaveTest {

	@Test
	public void aQuestsProgressAndStateComeBackWithTheSavedGame() {
		GameLogic map = Game.map();
		Trigger quest = map.triggers[0];
		Game.toTheGap();
		Game.walkTo(7, 13);
		Game.walkTo(4, 15);
		Game.press(-2);
		Game.press(-5);
		Game.until("the text", () -> map.tickCount >= GameScreen.spriteFrames[17].length * 12);
		while (map.screenState != 0) {
			Game.press(-5);
		}
		assertEquals(1, quest.progress);
		Game.press(-6);
		while (GameLogic.optionIndex != 5) {
			Game.press(-2);
		}
		Game.press(-5);
		Game.press(-5);
		Game.press(-7);
		Game.press(-7);

		map.reset();
		map.clear();
		quest.progress = 0;
		quest.state = 0;
		Game.main.navigator.enter(map, Game.main.menu, (byte) 13);
		MenuData menu = Game.mainMenu();
		while (menu.state != 1) {
			Game.press(-4);
		}
		Game.press(-5);
		Game.press(-5);
		Game.map();
		assertEquals(1, quest.progress);
		assertEquals(1, quest.state);
		assertEquals(new Integer(0), map.activeTriggers.elementAt(0));
	}
}

/*
 * Plays the map 0 event that advances trigger 0 and adds a second hero to the party. The new hero
 * then casts its field healing skill on the leader. The game is saved, the map and quest are
 * wiped, and the save is loaded back from the home screen. The test then checks the quest's
 * progress and state, the active trigger list and the two-member party.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestSaveTest {

	@Test
	public void theEventsHeroJoinsAndTheQuestAndPartyComeBackWithTheSavedGame() {
		GameLogic map = Game.map();
		Trigger quest = map.triggers[0];
		Game.toTheGap();
		Game.walkTo(7, 13);
		Game.walkTo(4, 15);
		Game.press(-2);
		Game.press(-5);
		// The text is fully shown after 12 ticks per entry of text table 17. Confirms then page
		// through until the map walks again.
		Game.until("the text", () -> map.tickCount >= GameScreen.textTables[17].length * 12);
		while (map.screenState != 0) {
			Game.press(-5);
		}
		assertEquals(1, quest.progress);
		assertEquals(2, GameScreen.unitCount);
		assertEquals(GameData.events[0].hero, GameScreen.unitOrder[1]);

		// The joined hero heals the leader with a field skill and stays the caster shown.
		Game.press(-6);
		while (GameLogic.optionIndex != 4) {
			Game.press(-2);
		}
		Game.press(-5);
		// Right moves the caster to the joined hero.
		Game.press(-4);
		Enemy caster = GameScreen.unitSlots[GameScreen.unitOrder[1]];
		assertSame(caster, GameLogic.selectedHero);
		Enemy leader = GameScreen.unitSlots[GameScreen.unitOrder[0]];
		leader.hp = 1;
		Game.press(-5);
		assertEquals(17, map.screenState);
		// In target choice, left moves to the leader. After the cast the screen returns to the
		// skill list (9) with member 1 still shown, and right wraps back to the leader.
		Game.press(-3);
		Game.press(-5);
		assertTrue(leader.hp > 1);
		assertEquals(9, map.screenState);
		assertEquals(1, map.member);
		Game.press(-4);
		assertSame(leader, GameLogic.selectedHero);
		Game.press(-7);
		Game.press(-7);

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
		// Quest progress and state are zeroed so that the values seen after the load can only come
		// from the save.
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
		// The loaded save lists trigger 0 as the first active trigger.
		assertEquals(new Integer(0), map.activeTriggers.elementAt(0));
		assertEquals(2, GameScreen.unitCount);
		assertTrue(GameScreen.unitSlots[GameScreen.unitOrder[1]].active);
	}
}

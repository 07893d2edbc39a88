/*
 * Works the in-game menu on the shared map. open backs out to the walking map, opens the menu with
 * the left soft key, steps down to an entry and confirms it. close presses back until the map
 * walks again. The tests change inventory, gold and hero stats directly and then check how each
 * entry changes them. item(id) returns the first stack with that id, or null when none holds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu, opened from the map with the left soft key. */
public class MenuTest {

	GameLogic map;
	Enemy hero;

	/** Opens the menu from the map and selects an entry. */
	void open(int entry) {
		// A new game starts only when nothing has booted. Otherwise the existing map screen is
		// taken without waiting.
		map = Game.main == null ? Game.map() : Game.main.mapScreen;
		close();
		hero = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		Game.press(-6);
		assertEquals(1, map.screenState);
		while (GameLogic.optionIndex != entry) {
			Game.press(-2);
		}
		Game.press(-5);
	}

	/** Backs out to the map. */
	void close() {
		while (GameMain.currentScreen != map || map.screenState != 0) {
			Game.press(-7);
		}
	}

	Item item(int id) {
		for (int i = 0; i < GameScreen.inventory.size(); i++) {
			if (((Item) GameScreen.inventory.elementAt(i)).id == id) {
				return (Item) GameScreen.inventory.elementAt(i);
			}
		}
		return null;
	}

	@Test
	public void partyStatusShowsTheMembers() {
		open(0);
		assertEquals(2, map.screenState);
		Game.press(-7);
		assertEquals(1, map.screenState);
		Game.press(-7);
		assertEquals(0, map.screenState);
	}

	@Test
	public void aPotionHealsAndItsStackRunsOut() {
		open(1);
		GameScreen.addItemById((short) 8);
		GameScreen.addItemById((short) 8);
		// The potion heals 50, taking hp 10 to 60 and leaving one of the two. The second use stops
		// at maxHp, and the empty stack leaves both the inventory and the list.
		hero.hp = 10;
		Game.press(-5);
		assertEquals(15, map.screenState);
		assertEquals(8, GameScreen.focusedItem.id);
		Game.press(-5);
		assertEquals(17, map.screenState);
		Game.press(-5);
		assertEquals(60, hero.hp);
		assertEquals(1, item(8).quantity);
		Game.press(-5);
		Game.press(-5);
		assertEquals(hero.maxHp, hero.hp);
		assertNull(item(8));
		assertTrue(GameScreen.listItems.isEmpty());
		close();
	}

	@Test
	public void equippingChangesTheStatsAndBack() {
		open(2);
		GameScreen.addItemById((short) 18);
		int attack = hero.attack;
		assertEquals(4, map.screenState);
		Game.press(-5);
		assertEquals(14, map.screenState);
		Game.press(-2);
		assertEquals(18, GameScreen.focusedItem.id);
		Game.press(-5);
		assertEquals(18, hero.weaponId);
		// Attack changes by 9 - 5 = 4 while item 18 is worn, and it returns to its start once the
		// default weapon goes back on. Item 18 leaves the inventory while worn and comes back
		// after.
		assertEquals(attack + 9 - 5, hero.attack);
		assertNull(item(18));
		Game.press(-5);
		assertEquals(hero.defaultWeaponId, GameScreen.focusedItem.id);
		Game.press(-5);
		assertEquals(hero.defaultWeaponId, hero.weaponId);
		assertEquals(attack, hero.attack);
		assertEquals(18, item(18).id);
		close();
	}

	@Test
	public void gemsGoIntoASocketAndOut() {
		open(3);
		GameScreen.addItemById((short) 21);
		GameScreen.addItemById((short) 13);
		Item ring = item(21);
		assertEquals(5, map.screenState);
		Game.press(-5);
		assertSame(ring, GameScreen.focusedItem);
		Game.press(-5);
		assertEquals(8, map.screenState);
		Game.press(-5);
		assertEquals(7, map.screenState);
		// Gem 13 in the ring's socket gives subItemCount 1 and attackBonus 2 and leaves the
		// inventory. Back, down and two confirms take it out, returning both to 0.
		assertEquals(1, ring.subItemCount);
		assertEquals(2, ring.attackBonus);
		assertNull(item(13));
		Game.press(-7);
		Game.press(-2);
		Game.press(-5);
		Game.press(-5);
		assertEquals(0, ring.subItemCount);
		assertEquals(0, ring.attackBonus);
		close();
	}

	@Test
	public void aHealingSkillCostsMp() {
		open(4);
		hero.hp = 10;
		hero.mp = 10;
		assertEquals(9, map.screenState);
		Game.press(-5);
		// The first skill's confirm stays on the skill list. Down then picks the healing skill,
		// which restores 20 plus the caster's magic.
		assertEquals(9, map.screenState);
		Game.press(-2);
		Game.press(-5);
		assertEquals(17, map.screenState);
		Game.press(-5);
		assertEquals(10 + 20 + hero.magic, hero.hp);
		assertEquals(10 - GameData.skills[1].cost, hero.mp);
		close();
	}

	@Test
	public void aSavedGameContinuesFromTheHomeScreen() {
		open(0);
		close();
		// The item, the gold of 77 and the cleared chest flag are set before saving so the load
		// can be told from a new game. The last step right leaves facing 1 for the load to
		// restore.
		GameScreen.addItemById((short) 9);
		Enemy.gold = 77;
		MapState.chestFlags[3] = false;
		Game.press(-2);
		Game.press(-4);
		open(5);
		assertEquals(10, map.screenState);
		Game.press(-2);
		Game.press(-5);
		// A filled slot's status holds the hero's level.
		assertEquals(hero.level, GameScreen.slotStatus[1]);
		long played = GameScreen.playTimes[1];
		short x = hero.gridX;
		short y = hero.gridY;
		close();

		GameMain main = Game.main;
		// Map state is reset, chest flag 3 is set back, and the navigator is sent to the main
		// menu, so only the save can restore what was changed.
		map.reset();
		map.clear();
		MapState.chestFlags[3] = true;
		main.navigator.enter(map, main.menu, (byte) 13);
		MenuData menu = Game.mainMenu();
		while (menu.state != 1) {
			Game.press(-4);
		}
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		// restored is null unless Game.map() returns this same map screen, which makes the checks
		// below fail.
		Enemy restored = Game.map() == map ? GameScreen.unitSlots[GameScreen.selectedUnitIndex] : null;
		assertEquals(x, restored.gridX);
		assertEquals(y, restored.gridY);
		assertEquals(1, restored.facing);
		assertEquals(77, Enemy.gold);
		assertEquals(9, item(9).id);
		assertEquals(hero.weaponId, restored.weaponId);
		assertFalse(MapState.chestFlags[3]);
		assertTrue(GameScreen.playTime >= played);
	}
}

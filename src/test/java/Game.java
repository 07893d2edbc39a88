import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless device (record store in
 * memory) and drives it with key codes while its own loop runs.
 */
public class Game {

	static GameMidlet midlet;
	static GameMain main;

	static GameMain boot() {
		if (main == null) {
			Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			until("the canvas", () -> midlet.canvas != null);
			main = midlet.canvas;
		}
		return main;
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to 20 seconds for the condition. */
	static void until(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses a key and waits until the loop has handled it and painted the next frame. */
	static void press(int key) {
		main.keyPressed(key);
		main.keyReleased(key);
		frame();
	}

	/** Boots into the main menu: title, the sound prompt answered with back, the animated title. */
	static MenuData mainMenu() {
		if (main == null) {
			boot();
			until("the sound prompt", () -> main.menu.screenState == 6);
			press(-7);
		}
		until("the main menu", () -> GameMain.currentScreen == main.menu && main.menu.screenState == 1);
		return main.menu;
	}

	/** Starts a new game and waits for the map. */
	static GameLogic newGame() {
		mainMenu();
		press(-5);
		until("the map", () -> GameMain.currentScreen == main.mapScreen && main.mapScreen.screenState == 0);
		return main.mapScreen;
	}

	/** On the map, walking: a new game is started the first time. */
	static GameLogic map() {
		if (main == null) {
			return newGame();
		}
		until("the map", () -> GameMain.currentScreen == main.mapScreen && main.mapScreen.screenState == 0);
		return main.mapScreen;
	}

	/** Walks from where the leader stands to the cell, across first, then down or up. */
	static void walkTo(int x, int y) {
		Enemy leader = GameScreen.unitSlots[GameScreen.selectedUnitIndex];
		for (int i = 0; i < 30 && leader.gridX != x; i++) {
			press(leader.gridX < x ? -4 : -3);
		}
		for (int i = 0; i < 30 && leader.gridY != y; i++) {
			press(leader.gridY < y ? -2 : -1);
		}
		if (leader.gridX != x || leader.gridY != y) {
			throw new AssertionError("could not walk to " + x + "," + y);
		}
	}

	/** Walks to column 7 of map 0, where the wall across it has its gap. */
	static void toTheGap() {
		walkTo(7, GameScreen.unitSlots[GameScreen.selectedUnitIndex].gridY);
	}

	/** Walks from the start cell to the encounter on map 0 and waits for the battle's first command. */
	static BattleCanvas battle() {
		newGame();
		for (int i = 0; i < 7; i++) {
			press(-2);
		}
		for (int i = 0; i < 5; i++) {
			press(-4);
		}
		until("the battle", () -> GameMain.currentScreen == main.battle);
		return main.battle;
	}

	/**
	 * In a battle whose monsters only attack, hardly hurt and do not fall: the party's command
	 * menu is open.
	 */
	static BattleCanvas fight() {
		if (main == null || GameMain.currentScreen != main.battle) {
			battle();
			command();
			for (int i = 0; i < main.battle.enemies.length; i++) {
				main.battle.enemies[i].hp = main.battle.enemies[i].maxHp = 5000;
				main.battle.enemies[i].attack = 1;
				main.battle.enemies[i].skills[0][1] = main.battle.enemies[i].skills[1][1] = 0;
			}
			main.battle.allies[0].hp = main.battle.allies[0].maxHp = 5000;
			main.battle.allies[0].defense = 100;
		}
		command();
		return main.battle;
	}

	/** Picks command entry 0 attack, 1 item, 2 flee, 3 defend or 4 skill. */
	static void choose(int entry) {
		command();
		while (main.battle.selectedAction != entry) {
			press(-4);
		}
		press(-5);
		until("the command", () -> main.battle.pendingMode == 0);
		frame();
	}

	/** Waits until the loop has finished the frame it is in and run one more. */
	static void frame() {
		int tick = main.frameTick;
		until("a frame", () -> main.frameTick > tick + 1);
	}

	/** Waits until the party's command menu is open. */
	static void command() {
		until("the command menu", () -> GameMain.currentScreen == main.battle && main.battle.screenState == 4 && main.battle.playerTurn
				&& main.battle.pendingMode == 2);
	}
}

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
		int tick = main.frameTick;
		main.keyPressed(key);
		main.keyReleased(key);
		until("key " + key, () -> main.frameTick > tick + 1);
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
}

/*
 * From the main menu, left wraps to the exit entry, and confirm shows the exit prompt (15). Back
 * there gives state -8, and one more back key ends the MIDlet, which is seen when its context
 * leaves the bridge. Only keyPressed is sent, with no frame to wait for.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void exitConfirmThenQuitCardEndsTheProgram() {
		MenuData menu = Game.mainMenu();
		Game.press(-3);
		Game.press(-5);
		assertEquals(15, menu.screenState);
		Game.press(-7);
		assertEquals(-8, menu.screenState);
		Game.main.keyPressed(-7);
		Game.until("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Game.midlet) == null);
	}
}

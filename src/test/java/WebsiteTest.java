/*
 * Captures emulator message text, picks a main-menu entry via key codes -4, -4, -5, and expects
 * the MIDlet to end after a URL request.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class WebsiteTest {

	/**
	 * Null until the listener receives a message.
	 */
	static String shown;

	@Test
	public void websiteEntryRequestsTheUrlAndEnds() {
		Message.addListener((level, title, text, error) -> shown = text);
		Game.mainMenu();
		Game.press(-4);
		Game.press(-4);
		Game.main.keyPressed(-5);
		Game.until("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Game.midlet) == null);
		Game.until("the URL request", () -> shown != null);
		assertEquals("MIDlet requests that the device handle the following URL: http://games.example/go/more", shown);
	}
}

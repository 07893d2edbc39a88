import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

	@Test
	public void bootsIntoTheMainMenu() {
		MenuData menu = Game.mainMenu();
		assertEquals(0, menu.state);
	}
}

/*
 * Boots the game, waits for menu state 6, presses key code -6 and checks that sound is enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPromptTest {

	@Test
	public void soundOnPlaysTheJingleThenTheTitleMusic() {
		GameMain main = Game.boot();
		Game.until("the sound prompt", () -> main.menu.screenState == 6);
		Game.press(-6);
		assertTrue(GameScreen.soundEnabled);
		assertEquals(14, GameScreen.currentSoundIndex);
		assertEquals(-7, main.menu.screenState);
		// Index 14 is replaced by 0 once state 1 is reached, and that player must be started.
		Game.until("the main menu", () -> main.menu.screenState == 1);
		assertEquals(0, GameScreen.currentSoundIndex);
		assertEquals(Player.STARTED, GameScreen.musicPlayers[0].getState());
	}
}

/*
 * Turns sound off from the main menu, then presses back to end the MIDlet. It checks the saved
 * options by setting both fields to other values and reading them back with loadOptions: sound
 * off, an empty player name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void backOnTheMainMenuSavesTheOptionsAndEndsTheMidlet() throws Exception {
		Game.start();
		Game.press(-2);
		Game.press(-5); // sound off
		Game.press(-6);
		Game.until("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != GameMidlet.midlet, 10000);
		assertTrue(GameMidlet.quitting);

		// What the next start reads.
		GameCanvasScreen.soundEnabled = true;
		GameMidlet.playerName = "X";
		GameMidlet.loadOptions();
		assertTrue(!GameCanvasScreen.soundEnabled);
		assertEquals("", GameMidlet.playerName);
		assertNotEquals(null, GameMidlet.readRecord("options"));
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheSplashToTheMainMenuWithMusicAndTakesMenuKeys() throws Exception {
		Game.start();
		assertEquals(GameMidlet.loadDelays.length, GameMidlet.loadStep);
		assertNotNull(GameMidlet.uiImages[0]);
		// The menu background is drawn over the last screen each frame, so it must cover it all.
		assertEquals(GameMidlet.screenWidth, GameMidlet.uiImages[0].getWidth());
		assertEquals(GameMidlet.screenHeight, GameMidlet.uiImages[0].getHeight());
		assertTrue(GameMidlet.loadOk);
		assertEquals(-2, GameMidlet.menuKind);
		assertEquals(Player.STARTED, GameCanvasScreen.tracks[0].getState());

		Game.press(-2);
		assertEquals(1, GameMidlet.menuIndex);
	}
}

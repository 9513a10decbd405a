/*
 * Drives the pre-race menus through key presses and reads the state GameMidlet exposes: menuKind
 * for the open menu, menuIndex for the cursor, and the string indices of the items. Key -1 and -2
 * move the cursor and wrap at both ends; -5 selects and -6 goes back. One test also writes a
 * high-score table through loadHiscores, insertHiscore and saveHiscores, so that the track it
 * belongs to shows the table before its challenge.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus before a race; each test starts and ends on the main menu. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void theMainMenuOffersPlaySoundAndAboutAndWraps() throws Exception {
		assertEquals(-2, GameMidlet.menuKind);
		assertArrayEquals(new int[] { 0, 44, 49 }, Game.menuTexts());
		assertEquals(28, GameMidlet.menuLeftHint);
		assertEquals(4, GameMidlet.menuRightHint);
		// From index 0, -1 wraps to the last item, index 2, and -2 wraps back to 0.
		Game.press(-1);
		assertEquals(2, GameMidlet.menuIndex);
		Game.press(-2);
		assertEquals(0, GameMidlet.menuIndex);
	}

	@Test
	public void theSoundItemSwitchesSoundAndMusic() throws Exception {
		Game.press(-2);
		Game.press(-5);
		// Selecting the second item turns sound off, changes the item's text from 44 to 43 and
		// takes the first music player out of STARTED; a second select undoes all three.
		assertTrue(!GameCanvasScreen.soundEnabled);
		assertEquals(43, Game.menuTexts()[1]);
		assertNotEquals(Player.STARTED, GameCanvasScreen.tracks[0].getState());
		Game.press(-5);
		assertTrue(GameCanvasScreen.soundEnabled);
		assertEquals(44, Game.menuTexts()[1]);
		assertEquals(Player.STARTED, GameCanvasScreen.tracks[0].getState());
		// Moves the cursor back to the first item, where the other tests expect it.
		Game.press(-1);
	}

	@Test
	public void aboutOpensEachTopicsPageAndGoesBack() throws Exception {
		Game.press(-1);
		Game.press(-5);
		assertEquals(-91, GameMidlet.menuKind);
		assertArrayEquals(new int[] { 52, 50, 55 }, Game.menuTexts());
		int[] pages = { 53, 51, 56 };
		for (int topic = 0; topic < 3; topic++) {
			// The loop presses -2 topic times on each pass, so it relies on the topics menu
			// reopening with its cursor on the first topic.
			for (int i = 0; i < topic; i++) {
				Game.press(-2);
			}
			Game.press(-5);
			assertEquals(-90, GameMidlet.menuKind);
			// Spaces are removed on both sides because menuText adds one after every line, so only
			// the page's characters are compared, not where its lines break.
			assertEquals(GameMidlet.getLanguageText(0, pages[topic]).replace(" ", ""), Game.menuText().replace(" ", ""));
			Game.press(-6);
			assertEquals(-91, GameMidlet.menuKind);
		}
		Game.press(-6);
		assertEquals(-2, GameMidlet.menuKind);
	}

	@Test
	public void modeTrackAndChallengeMenusLeadOnAndBack() throws Exception {
		Game.press(-5);
		assertEquals(-10, GameMidlet.menuKind);
		assertArrayEquals(new int[] { 22, 23 }, Game.menuTexts());
		Game.press(-2);
		Game.press(-5);
		assertEquals(2, GameMidlet.gameMode);
		assertEquals(-14, GameMidlet.menuKind);
		Game.press(-6);
		assertEquals(-10, GameMidlet.menuKind);
		Game.press(-1);
		Game.press(-5);
		assertEquals(1, GameMidlet.gameMode);
		assertArrayEquals(new int[] { 5, 6, 7, 8, 9, 10, 11, 12, 13 }, Game.menuTexts());

		// A track with high scores shows its table before the challenge.
		GameMidlet.loadHiscores((byte) 1, (byte) 2);
		// Fills the table that the second track of mode 1 reads before that track is chosen, so
		// picking it with -2 and -5 must first show this table.
		GameMidlet.insertHiscore(61000, "ANN");
		GameMidlet.saveHiscores();
		Game.press(-2);
		Game.press(-5);
		assertEquals(-62, GameMidlet.menuKind);
		assertTrue(Game.menuText(), Game.menuText().contains("1. ANN"));
		Game.press(-5);
		assertEquals(-30, GameMidlet.menuKind);
		String challenge = Game.menuText();
		// The challenge names the chosen mode (string 22, the first mode item) and the chosen
		// track (string 6, the second track item).
		assertTrue(challenge, challenge.contains(GameMidlet.getLanguageText(0, 22)));
		assertTrue(challenge, challenge.contains(GameMidlet.getLanguageText(0, 6)));
		assertTrue(challenge, challenge.contains("3"));
		// Back from the challenge leads to the mode menu, not to the track menu.
		Game.press(-6);
		assertEquals(-10, GameMidlet.menuKind);
		Game.press(-6);
		assertEquals(-2, GameMidlet.menuKind);
	}
}

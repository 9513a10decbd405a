/*
 * Both tests use one emulator session. The first finishes a Race-mode race, types a name on the
 * name-entry grid, and checks that the time lands in the first track's high-score table and the
 * name in the options record. The second fills another table directly to check that it keeps only
 * the five lowest times, in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** After a race: results, name entry and the track's high scores. */
public class ResultsTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void aQualifyingRaceTimeIsEnteredUnderTheTypedName() throws Exception {
		Game.startRace(1);
		Game.finishRace(120000);
		String results = Game.menuText();
		assertTrue(results, results.contains(Vehicle.formatTimeText("%m:%s.%u", GameMidlet.savedTime)));
		assertTrue(results, results.contains(GameMidlet.getLanguageText(0, 14 + GameMidlet.savedRank)));

		Game.press(-5);
		assertEquals(1, GameMidlet.menuMode);
		Game.press(-1); // OK with no name is refused
		Game.press(-5);
		assertEquals(1, GameMidlet.menuMode);
		Game.press(-2);
		Game.press(-5); // A
		// The cursor keys move over the letter grid: from A, -4 reaches B and -2 reaches K, so
		// deleting the B with -6 and then typing K gives AK.
		Game.press(-4);
		Game.press(-5); // B
		Game.press(-6); // delete
		Game.press(-2);
		Game.press(-5); // K
		assertEquals("AK", GameMidlet.nameInput);
		Game.press(-2);
		Game.press(-2); // OK
		Game.press(-5);
		assertEquals(0, GameMidlet.menuMode);
		assertEquals("AK", GameMidlet.playerName);
		assertEquals(-62, GameMidlet.menuKind);
		assertTrue(Game.menuText(), Game.menuText().startsWith("1. AK " + Vehicle.formatTimeText("%m:%s.%u", GameMidlet.savedTime)));

		Game.press(-5);
		assertEquals(-14, GameMidlet.menuKind);
		// Clears the field before loadOptions, so the assert shows that the name came from the
		// record.
		GameMidlet.playerName = "";
		GameMidlet.loadOptions();
		assertEquals("AK", GameMidlet.playerName);
		GameMidlet.loadHiscores((byte) 1, (byte) 1);
		assertEquals(1, GameMidlet.hiscoreCount);
		assertEquals(GameMidlet.savedTime, GameMidlet.hiscoreScores[0]);
	}

	@Test
	public void aTableKeepsTheFiveLowestTimes() {
		GameMidlet.loadHiscores((byte) 1, (byte) 9);
		// Even 99999 qualifies before any inserts.
		assertTrue(GameMidlet.qualifiesForHiscore(99999));
		long[] times = { 50, 20, 70, 10, 60, 30, 40 };
		for (long time : times) {
			GameMidlet.insertHiscore(time, "T" + time);
		}
		assertTrue(!GameMidlet.qualifiesForHiscore(50));
		// After the seven inserts the table holds 10, 20, 30, 40, 50; a time equal to the slowest
		// kept one does not qualify, and inserting 55 returns -1 and changes nothing.
		assertEquals(-1, GameMidlet.insertHiscore(55, "LATE"));
		GameMidlet.saveHiscores();
		GameMidlet.loadHiscores((byte) 1, (byte) 9);
		assertEquals(5, GameMidlet.hiscoreCount);
		assertArrayEquals(new long[] { 10, 20, 30, 40, 50 }, GameMidlet.hiscoreScores);
		assertArrayEquals(new String[] { "T10", "T20", "T30", "T40", "T50" }, GameMidlet.hiscoreNames);
	}
}

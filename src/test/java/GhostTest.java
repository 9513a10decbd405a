/*
 * Drives time trials on the first track in one emulator session started once for the class, and
 * checks how the ghost is recorded, stored in the record store and replayed. The tests run in name
 * order, and each begins on the screen the previous one left. t1 ends on the ghost menu; t2 starts
 * from it and races the saved run; t3 goes back from it to the mode menu. t4 calls the recorder
 * and the playback directly, so it does not depend on the screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Time trials on the first track: recording the ghost, racing it, and coming back with one saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GhostTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/**
	 * Allows up to 60 seconds of driving, then presses -5 to leave the results screen; callers
	 * read menuMode right after to see whether name entry opened.
	 */
	static void finishAndSelectResults() throws Exception {
		Game.finishRace(60000);
		Game.press(-5);
	}

	@Test
	public void t1_aTimeTrialWithoutAGhostIsSavedAsTheGhost() throws Exception {
		Game.startRace(2);
		assertEquals(1, GameMidlet.drivers.length);
		// The run starts late, so that a replay of it is beaten.
		Game.until("Go", () -> GameMidlet.raceActive, 10000);
		Game.hold(-2);
		Thread.sleep(1500);
		Game.hold(0);
		finishAndSelectResults();
		// menuMode 1 is name entry, opened here so the run can be saved as the ghost.
		assertEquals(1, GameMidlet.menuMode);

		Game.press(-5); // A
		Game.press(-1); // OK
		Game.press(-5);
		assertEquals(-62, GameMidlet.menuKind);
		assertEquals("A", GameMidlet.playerName);
		assertEquals("A", ((Object[]) GameMidlet.menuItems[0])[0]);
		// Both the run's input buffer and its owner's name are written to records, and each must
		// read back as it was saved.
		assertArrayEquals(GameMidlet.savedChallengeKey, GameMidlet.readRecord("challange_1_keybuffer"));
		assertEquals("A", new String(GameMidlet.readRecord("challange_1_keybuffer_name")));

		Game.press(-5);
		assertEquals(-13, GameMidlet.menuKind);
		// The ghost menu of a track with one saved run holds the two items 42 and 41.
		assertArrayEquals(new int[] { 42, 41 }, Game.menuTexts());
	}

	@Test
	public void t2_theGhostReplaysTheRunAndAWinOffersToSaveTheNewRun() throws Exception {
		// Keeps the array itself, so the identity check below can prove that playback uses this
		// very buffer and not a copy.
		byte[] recorded = GameMidlet.savedChallengeKey;
		Game.press(-2);
		Game.press(-5); // race last run
		assertEquals(3, GameMidlet.gameMode);
		Game.press(-5);
		Game.until("the race", () -> GameMidlet.runState == 1 && GameMidlet.gameStarted, 30000);
		Vehicle ghost = GameMidlet.drivers[1];
		assertEquals(3, ghost.aiLevel);
		assertTrue(GameMidlet.playbackBuffer == recorded);

		finishAndSelectResults();
		assertTrue("the ghost drove laps by replaying the run", ghost.lapsLeft < 3);
		// Rank 0 means the player beat the replay of t1's late-starting run; menuMode 1 then
		// offers to save the new run.
		assertEquals(0, GameMidlet.savedRank);
		assertEquals(1, GameMidlet.menuMode);
		Game.press(-1);
		// The name A is still set from t1, so -1 and -5 accept it, and the record must now hold
		// the new run's keys.
		Game.press(-5);
		assertArrayEquals(GameMidlet.savedChallengeKey, GameMidlet.readRecord("challange_1_keybuffer"));
		Game.press(-5);
		assertEquals(-13, GameMidlet.menuKind);
	}

	@Test
	public void t3_aTimeTrialOnATrackWithAGhostEndsAtTheGhostMenu() throws Exception {
		Game.press(-6); // back to the track menu
		Game.press(-6); // and the mode menu
		assertEquals(-10, GameMidlet.menuKind);
		Game.press(-5); // time trial
		Game.press(-5);
		assertEquals(-62, GameMidlet.menuKind); // the ghost's owner
		assertEquals("A", ((Object[]) GameMidlet.menuItems[0])[0]);
		Game.press(-5);
		// A third item, 40, now appears; the first item is the one that records a new run.
		assertArrayEquals(new int[] { 42, 41, 40 }, Game.menuTexts());
		Game.press(-5); // record new
		assertEquals(2, GameMidlet.gameMode);
		Game.press(-5);
		Game.until("the race", () -> GameMidlet.runState == 1 && GameMidlet.gameStarted, 30000);
		finishAndSelectResults();
		// menuMode 0: no name entry follows this run, and the results lead straight on to the
		// ghost menu.
		assertEquals(0, GameMidlet.menuMode);
		assertEquals(-13, GameMidlet.menuKind);
		assertArrayEquals(new int[] { 42, 41, 40 }, Game.menuTexts());
	}

	@Test
	public void t4_aLongRunOfOneInputReplaysFrameForFrame() {
		// 300 equal inputs followed by a different one must come back in the same order, one per
		// nextPlaybackByte call, so a long repeat is neither cut short nor merged with the final
		// 3.
		GameMidlet.startRecording(16);
		for (int i = 0; i < 300; i++) {
			GameMidlet.recordDriverInput((byte) 2);
		}
		GameMidlet.recordDriverInput((byte) 3);
		GameMidlet.startPlayback(GameMidlet.stopRecording());
		for (int i = 0; i < 300; i++) {
			assertEquals(2, GameMidlet.nextPlaybackByte());
		}
		assertEquals(3, GameMidlet.nextPlaybackByte());
	}
}

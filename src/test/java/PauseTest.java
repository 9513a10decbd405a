/*
 * Runs one Race-mode race and holds keys through Game.hold as a player would, to check the pause
 * key `*` (42). While the race is paused the player's car does not move, and neither the pause nor
 * time spent hidden counts toward the race time. From the pause, `#` (35) ends the race at the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	@Test
	public void starPausesAndResumesHidingKeepsThePauseAndHashLeaves() throws Exception {
		Game.start();
		Game.startRace(1);
		Game.until("Go", () -> GameMidlet.raceActive, 10000);
		Vehicle player = GameMidlet.drivers[0];

		Game.hold(42);
		Game.until("pause", () -> GameMidlet.paused, 5000);
		Game.hold(0);
		int x = player.posX;
		Thread.sleep(300);
		// 300 ms covers many of the 10 ms frames, so an unchanged posX shows that the race is
		// frozen.
		assertEquals(x, player.posX);

		Game.hold(42);
		Game.until("resume", () -> !GameMidlet.paused, 5000);
		Game.hold(0);
		Thread.sleep(300);
		assertNotEquals(x, player.posX);
		// The first lap's time leaves out the pause, as the race time does.
		Game.drive("the first lap time", () -> player.lastLap != -1, 60000);
		// Within 100 ms, the first lap time equals the whole race time so far; counting the pause
		// would make it larger by the 300 ms.
		assertEquals(player.getRaceTime(), player.lastLap, 100);

		// Hidden time leaves the race time out too, once `*` resumes the race.
		long raceTime = player.getRaceTime();
		Game.canvas.hideNotify();
		assertTrue(GameMidlet.paused);
		Game.canvas.showNotify();
		Thread.sleep(300);
		// showNotify alone leaves the game paused; only `*` resumes it.
		assertTrue(GameMidlet.paused);
		Game.hold(42);
		Game.until("resume", () -> !GameMidlet.paused, 5000);
		assertEquals(raceTime, player.getRaceTime(), 100);
		Game.hold(0);
		Thread.sleep(100);
		Game.hold(42);
		Game.until("pause", () -> GameMidlet.paused, 5000);

		Game.hold(35);
		Game.until("the main menu", () -> GameMidlet.runState == 0 && GameMidlet.menuKind == -2, 30000);
		Game.hold(0);
	}
}

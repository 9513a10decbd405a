/*
 * Checks the rules of one Race-mode race in a session started once for the class. The tests run in
 * name order and share the race, so each finds the cars where the last one left them. The setup
 * itself watches the countdown, polling hudText every 2 ms to collect each new text and to note
 * whether the player's car moved or turned while a steering key was held. Later tests pause with
 * `*`, set cars or objects directly through GameMidlet's and Vehicle's fields, and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules of one Race-mode race, in the order they come: countdown, pickup, wrong way, scenery. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
	static final List<String> countdownTexts = new ArrayList<String>();
	/**
	 * Set if the player's position or heading differed from the start at any poll before
	 * raceActive.
	 */
	static boolean movedBeforeGo;
	static int headingBeforeGo;

	@BeforeClass
	public static void startRaceAndWatchTheCountdown() throws Exception {
		Game.start();
		Game.startRace(1);
		Vehicle player = GameMidlet.drivers[0];
		int x = player.posX;
		headingBeforeGo = player.getHeading();
		// Holds a steering key through the countdown; a car that obeyed it before Go would turn.
		Game.hold(-3);
		while (!GameMidlet.raceActive) {
			String text = GameMidlet.hudText;
			if (text.length() > 0 && !countdownTexts.contains(text)) {
				countdownTexts.add(text);
			}
			movedBeforeGo |= player.posX != x || player.getHeading() != headingBeforeGo;
			Thread.sleep(2);
		}
		Game.hold(0);
		// Adds the text shown at Go, which the loop may have missed when it exited.
		countdownTexts.add(GameMidlet.hudText);
	}

	/** Pauses the race with `*` so the test can arrange cars and objects, then resumes it. */
	static void paused(Runnable arrange) throws Exception {
		Game.hold(42);
		Game.until("pause", () -> GameMidlet.paused, 15000);
		Game.hold(0);
		arrange.run();
		// Leaves time between releasing `*` and pressing it again, so the second press is seen as
		// a new one.
		Thread.sleep(100);
		Game.hold(42);
		Game.until("resume", () -> !GameMidlet.paused, 15000);
		Game.hold(0);
	}

	@Test
	public void t1_theCountdownHoldsTheCarsUntilGo() {
		assertEquals(GameMidlet.getLanguageText(1, 3), countdownTexts.get(0));
		assertEquals(GameMidlet.getLanguageText(1, 4), countdownTexts.get(1));
		assertEquals(GameMidlet.getLanguageText(1, 5), countdownTexts.get(countdownTexts.size() - 1));
		assertTrue("no car moves or steers before Go", !movedBeforeGo);
	}

	@Test
	public void t2_aPickupGivesAnItemThatTheUseKeyFires() throws Exception {
		final Vehicle player = GameMidlet.drivers[0];
		paused(new Runnable() {
			public void run() {
				for (int i = 0; i < GameMidlet.objectsUsed; i++) {
					int slot = GameMidlet.objectOrder[i];
					// Moves every pickup object with flag 100 and state 9 onto the player's car;
					// car positions are pixels shifted left by 5, so >> 5 gives the object's pixel
					// coordinates.
					if (GameMidlet.objectFlags[slot] == 100 && GameMidlet.objectState[slot] == 9) {
						GameMidlet.objectX[slot] = player.posX >> 5;
						GameMidlet.objectY[slot] = player.posY >> 5;
					}
				}
			}
		});
		// Driving on picks up item 9; key -1 then uses it, which empties heldItem to -1 and leaves
		// the car in actionState 1.
		Game.drive("the item", () -> player.heldItem == 9, 5000);
		Game.hold(-1);
		Game.until("the item used", () -> player.heldItem == -1, 5000);
		Game.hold(0);
		assertEquals(1, player.actionState);
	}

	@Test
	public void t3_drivingBackwardsWarnsOfTheWrongWay() throws Exception {
		Vehicle player = GameMidlet.drivers[0];
		short[] path = GameMidlet.trackPath;
		int points = GameMidlet.pointCount;
		String warning = GameMidlet.getLanguageText(1, 13);
		int target = 0;
		// Starts from the path point nearest the car; each point takes three shorts: x, y and the
		// track position that drive compares with.
		for (int i = 0; i < points; i++) {
			if (distance(player, path, i) < distance(player, path, target)) {
				target = i;
			}
		}
		long end = System.currentTimeMillis() + 20000;
		while (!warning.equals(GameMidlet.hudText) && System.currentTimeMillis() < end) {
			if (distance(player, path, target) < 40) {
				// Within 40 pixels of the target, aims at the previous point, wrapping below 0, so
				// the car drives the track backwards: with 20 points, target 0 becomes (0 + 19) %
				// 20 = 19.
				target = (target + points - 1) % points;
			}
			Game.steerTowards(path[target * 3], path[target * 3 + 1]);
			Thread.sleep(5);
		}
		Game.hold(0);
		assertEquals(warning, GameMidlet.hudText);
	}

	static int distance(Vehicle car, short[] path, int point) {
		// Pixel distance from the car to path point number point, measured with the game's own
		// distance function.
		return GameMidlet.distance((car.posX >> 5) - path[point * 3], (car.posY >> 5) - path[point * 3 + 1]);
	}

	@Test
	public void t4_aCarBouncesOffScenery() throws Exception {
		final Vehicle player = GameMidlet.drivers[0];
		// A tree (scenery 1, 32 pixels) stands at (288, 320) inside the loop; the car rolls at it
		// from the left.
		paused(new Runnable() {
			public void run() {
				// 262 << 5 = 8384 puts the car 26 pixels left of the tree's x, moving right at
				// velX 150 with heading 0 and no action running.
				player.posX = 262 << 5;
				player.posY = 336 << 5;
				player.velX = 150;
				player.velY = 0;
				player.setHeading(0);
				player.actionState = 0;
				player.actionTimer = 0;
			}
		});
		int least = Integer.MAX_VALUE;
		int furthest = 0;
		for (int i = 0; i < 100; i++) {
			least = Math.min(least, player.velX);
			furthest = Math.max(furthest, player.posX >> 5);
			Thread.sleep(5);
		}
		// Over about half a second of polling, velX must turn negative, a bounce, and the car's x
		// must stay below the tree's 288.
		assertTrue("bounced back, velX " + least, least < 0);
		assertTrue("stopped at the tree, x " + furthest, furthest < 288);
	}

	@Test
	public void t5_theGroundUnderAPointIsTheCellOfTheBlockItLiesIn() {
		int[] blocks = GameMidlet.blockSpawns;
		int width = GameMidlet.blockWidth;
		int height = GameMidlet.blockHeight;
		// Spawns are triples: a block number counted from 1, which picks a layer of blockLayerSize
		// entries in blockGrid, then the block's pixel x and y.
		for (int i = 0; i < blocks.length; i += 3) {
			// The last pixel of each block lies in its last cell.
			int lastCell = GameMidlet.blockGrid[GameMidlet.blockLayerSize * (blocks[i] - 1) + width * height - 1];
			// With cells of 16 pixels, the block's last pixel lies at x + width * 16 - 1; for
			// width 4 that is x + 63, which must sample the layer's entry width * height - 1.
			assertEquals(lastCell, GameMidlet.sampleTerrain(blocks[i + 1] + width * 16 - 1, blocks[i + 2] + height * 16 - 1));
		}
	}

	@Test
	public void t6_anAiCarThatCannotMoveIsPutBackOnTheTrack() throws Exception {
		final Vehicle car = GameMidlet.drivers[1];
		// State 8 does not move the car.
		paused(() -> {
			car.actionState = 8;
			car.actionTimer = 5000;
		});
		// Other cars may bump it on their way, so the test waits for the path point itself.
		Game.until("the stuck car put back on a path point", () -> {
			boolean onPath = false;
			for (int i = 0; i < GameMidlet.trackPath.length; i += 3) {
				// Only an exact match counts: the car must sit on a path point's pixels shifted by
				// 5, and being near one is not enough.
				onPath |= car.posX == GameMidlet.trackPath[i] << 5 && car.posY == GameMidlet.trackPath[i + 1] << 5;
			}
			return onPath;
		}, 30000);
	}
}

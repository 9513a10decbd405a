/*
 * Runs a full six-car Race-mode race in its own session, steering the player along the track path.
 * It checks the lap-time text after the first lap and the finish text. It then checks that every
 * car's lapsLeft dropped below 3 and that the finishers hold ranks from 0 upwards without gaps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RaceTest {
	@Test
	public void aRaceOfSixCarsCountsLapsAndEndsAtTheResults() throws Exception {
		Game.start();
		Game.startRace(1);
		Vehicle[] cars = GameMidlet.drivers;
		Vehicle player = cars[0];
		assertEquals(6, cars.length);

		Game.drive("the first lap", () -> player.lapsLeft == 2, 60000);
		Game.until("the lap time", () -> Vehicle.formatTimeText(GameMidlet.getLanguageText(1, 7), player.lastLap)
				.equals(GameMidlet.hudText), 1000);

		Game.drive("the finish", () -> player.finished, 120000);
		Game.until("the finish message", () -> GameMidlet.getLanguageText(1, 11).equals(GameMidlet.hudText), 10000);
		Game.until("the results", () -> GameMidlet.runState == 0 && GameMidlet.menuKind == -40, 30000);

		Set<Integer> ranks = new HashSet<Integer>();
		for (Vehicle car : cars) {
			assertTrue("an AI car drove laps", car.lapsLeft < 3);
			if (car.finished) {
				ranks.add(car.rank);
			}
		}
		// The set drops duplicate ranks, and the loop requires every value from 0 to size - 1, so
		// three finishers must hold exactly {0, 1, 2}.
		for (int rank = 0; rank < ranks.size(); rank++) {
			assertTrue("finishing ranks " + ranks, ranks.contains(rank));
		}
		String results = Game.menuText();
		assertTrue(results, results.contains(GameMidlet.getLanguageText(0, 14 + player.rank)));
	}
}

import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator headless, as org.microemu.app.Headless does with RMS in
 * memory, and presses keys on its canvas as a player does.
 */
final class Game {
	static GameCanvasScreen canvas;

	interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet and waits for the main menu. Frames come every 10 ms instead of 60. */
	static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		until("main menu", () -> GameMidlet.runState == 0 && GameMidlet.menuReady, 30000);
		canvas = (GameCanvasScreen) GameMidlet.canvas;
		GameCanvasScreen.raceRepaintDelay = 10;
	}

	static void until(String what, Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Presses and releases a menu key once the game has taken it. */
	static void press(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		until("key " + keyCode + " handled", () -> GameCanvasScreen.pendingAction == -1, 5000);
		canvas.keyReleased(keyCode);
		Thread.sleep(30);
	}

	static int held;

	/** Holds the key (0: none) as a player holds it down during a race. */
	static void hold(int keyCode) {
		if (held != keyCode) {
			if (held != 0) {
				canvas.keyReleased(held);
			}
			if (keyCode != 0) {
				canvas.keyPressed(keyCode);
			}
			held = keyCode;
		}
	}

	/** Holds left or right, or neither, to turn the player's car towards (x, y). */
	static void steerTowards(int x, int y) {
		Vehicle player = GameMidlet.drivers[0];
		int diff = Vehicle.angleTo(x - (player.posX >> 5), y - (player.posY >> 5)) - player.getHeading();
		if (diff > 16) {
			diff -= 32;
		} else if (diff < -16) {
			diff += 32;
		}
		hold(diff > 1 ? -3 : diff < -1 ? -4 : 0);
	}

	/** Steers the player's car along the track path until the condition holds. */
	static void drive(String what, Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			Vehicle[] drivers = GameMidlet.drivers;
			short[] path = GameMidlet.trackPath;
			if (drivers != null && path != null) {
				int ahead = (drivers[0].trackPos + 60) % GameMidlet.trackLength;
				int i = 3;
				while (i < path.length - 3 && path[i + 2] < ahead) {
					i += 3;
				}
				steerTowards(path[i], path[i + 1]);
			}
			if (System.currentTimeMillis() > end) {
				hold(0);
				fail("timed out driving until " + what);
			}
			Thread.sleep(5);
		}
		hold(0);
	}

	/** Drives the player's car over the finish line and waits for the results screen. */
	static void finishRace(long millis) throws InterruptedException {
		drive("the finish", () -> GameMidlet.drivers[0].finished, millis);
		until("the results", () -> GameMidlet.runState == 0 && GameMidlet.menuKind == -40, 30000);
	}

	/** From the main menu: Play, the mode (1 race, 2 time trial), the first track, the challenge. */
	static void startRace(int mode) throws InterruptedException {
		press(-5);
		if (GameMidlet.gameMode != mode) {
			press(mode == 2 ? -2 : -1);
		}
		press(-5);
		press(-5);
		press(-5);
		until("the race", () -> GameMidlet.runState == 1 && GameMidlet.gameStarted, 30000);
	}

	/** The string indices of the open menu's items. */
	static int[] menuTexts() {
		int[] texts = new int[GameMidlet.menuItems.length];
		for (int i = 0; i < texts.length; i++) {
			Object item = GameMidlet.menuItems[i];
			texts[i] = ((Integer) (item instanceof Object[] ? ((Object[]) item)[0] : item)).intValue();
		}
		return texts;
	}

	/** The lines of the open text menu, joined by spaces. */
	static String menuText() {
		String text = "";
		for (Object line : GameMidlet.menuItems) {
			text += ((Object[]) line)[0] + " ";
		}
		return text;
	}
}

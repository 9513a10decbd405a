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
		GameCanvasScreen.maxFps = 10;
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
}

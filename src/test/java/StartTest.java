/*
 * Checks the startup of one emulator session: loading ran all its steps, the first UI image covers
 * the whole screen, music plays on the main menu and stops while the app is hidden, and menu keys
 * move the cursor. A second test gives loadCachedImage two blobs that hold different PNGs at the
 * same offset and length, and checks that each call returns its own image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void startsThroughTheSplashToTheMainMenuWithMusicAndTakesMenuKeys() throws Exception {
		// loadStep equals the length of loadDelays once every loading step has run.
		assertEquals(GameMidlet.loadDelays.length, GameMidlet.loadStep);
		assertNotNull(GameMidlet.uiImages[0]);
		// The menu background is drawn over the last screen each frame, so it must cover it all.
		assertEquals(GameMidlet.screenWidth, GameMidlet.uiImages[0].getWidth());
		assertEquals(GameMidlet.screenHeight, GameMidlet.uiImages[0].getHeight());
		assertTrue(GameMidlet.loadOk);
		assertEquals(-2, GameMidlet.menuKind);
		assertEquals(Player.STARTED, GameCanvasScreen.tracks[0].getState());

		// Hiding the app stops the music and showing it again starts it.
		Game.canvas.hideNotify();
		// hideNotify stops the first music player and showNotify starts it again.
		assertNotEquals(Player.STARTED, GameCanvasScreen.tracks[0].getState());
		Game.canvas.showNotify();
		assertEquals(Player.STARTED, GameCanvasScreen.tracks[0].getState());

		Game.press(-2);
		assertEquals(1, GameMidlet.menuIndex);
	}

	@Test
	public void imagesPackedAtTheSameOffsetOfTwoBlobsAreCachedApart() throws Exception {
		byte[] red = png(0xFF0000);
		byte[] blue = png(0x0000FF);
		// One-pixel PNGs of the two colours encode to the same length, so the blobs differ only in
		// their contents and not in offset or length.
		assertEquals(red.length, blue.length);
		int length = red.length;
		Image first = GameCanvasScreen.loadCachedImage(packed(red), length, length);
		Image second = GameCanvasScreen.loadCachedImage(packed(blue), length, length);
		int[] pixel = new int[1];
		first.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// getRGB returns ARGB, so the mask drops the alpha byte before the colour is compared.
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		second.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
	}

	/** A one-pixel PNG of the colour. */
	static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The image after as many bytes of another blob. */
	static byte[] packed(byte[] image) {
		// The blob is twice the image's length, zeros first and then the image, so the image
		// starts at offset image.length, which is the offset loadCachedImage receives.
		byte[] blob = new byte[image.length * 2];
		System.arraycopy(image, 0, blob, image.length, image.length);
		return blob;
	}
}

/*
 * Full-screen canvas that connects device input, painting and sound to the game state kept in
 * GameMidlet. Key events are turned into input bit flags while runState is 1, or into one pending
 * menu action index while runState is 0. Painting sets a shared DirectGraphics before handing off
 * to GameMidlet, and drawImage draws through it. Sound uses a static table of prefetched players;
 * hide, show and updateSound start or stop them from the soundEnabled, running and runState flags.
 * Static caches hold resource bytes by name and decoded images by a hash of their bytes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvasScreen extends GameCanvas implements PlayerListener {
	public static boolean running = true;
	public int lastKey;
	public static int textInputMode = 0;
	/**
	 * Index of the menu action waiting to be handled; -1 means none, and keyPressed queues nothing
	 * new until it is back at -1.
	 */
	public static int pendingAction = -1;
	public static Hashtable resourceCache = null;
	public static DirectGraphics directGraphics;
	public static boolean soundEnabled = true;
	/**
	 * One entry per slot of tracks; only slots 14 to 16 are true, and playPendingTrack uses the
	 * entry at trackIndex to decide whether to restart the track already playing.
	 */
	public static boolean loopingTracks[] = {false, false, false, false, false, false,
			false,false, false, false,false, false, false,
			false, true,true, true};
	public static Player tracks[];
	public static Player pendingTrack;
	public static Player currentTrack;
	public static int trackIndex;
	public static boolean muted = false;
	public static boolean trackPlaying = false;
	public static boolean enabled = true;
	public static Hashtable imageCache = null;
	public static int targetFps = 30;
	public static int raceRepaintDelay = 60;
	public static byte updatesPerPaint = 2;

	public GameCanvasScreen() {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.setFullScreenMode(true);
		this.lastKey = 0;
	}

	public final void paint(Graphics g) {
		// Refreshed on every paint so the static drawImage uses the current frame's Graphics.
		directGraphics = DirectUtils.getDirectGraphics(g);
		GameMidlet.paint(g);
	}

	public final void hideNotify() {
		GameMidlet.setPaused(true);
		running = false;
		GameMidlet.paused = true;
		updateSound();
	}

	public final void showNotify() {
		GameMidlet.setPaused(false);
		// When runState is 1 the paused flag stays set after the canvas is shown again.
		if (GameMidlet.runState != 1) {
			GameMidlet.paused = false;
		}
		running = true;
		updateSound();
	}

	public final int keyMask(int keyCode) {
		int inputFlagMask = 0;
		// Each key sets at most one bit: left 1, right 2, down 4, up 8, keys 1 and 3 0x10, star
		// 0x20, pound 0x40; any other key, including fire and 5, gives 0.
		switch (keyCode) {
		case KEY_NUM4: // left
		// The soft keys share the left and right bits with the direction keys. Keys 1 and 3
		// both set 0x10.
		case KEY_NUM_SOFT1:
		case KEY_NUM_LEFT:
			inputFlagMask = 1;
			break;
		case KEY_NUM6: // right
		case KEY_NUM_SOFT2:
		case KEY_NUM_RIGHT:
			inputFlagMask |= 2;
			break;
		case KEY_NUM8: // down
		case KEY_NUM_DOWN:
			inputFlagMask |= 4;
			break;
		case KEY_NUM2: // up
		case KEY_NUM_UP:
			inputFlagMask |= 8;
			break;
		case KEY_NUM3:
		case KEY_NUM1:
			inputFlagMask |= 0x10;
			break;
		case KEY_STAR:
			inputFlagMask |= 0x20;
			break;
		case KEY_POUND:
			inputFlagMask |= 0x40;
			break;
		}
		return inputFlagMask;
	}

	private static final int KEY_NUM_UP = -1;

	private static final int KEY_NUM_DOWN = -2;

	private static final int KEY_NUM_LEFT = -3;

	private static final int KEY_NUM_RIGHT = -4;

	private static final int KEY_NUM_FIRE = -5;

	private static final int KEY_NUM_SOFT1 = -6;

	private static final int KEY_NUM_SOFT2 = -7;

	private static final int KEY_NUM0 = 48;

	private static final int KEY_NUM2 = 50;

	private static final int KEY_NUM4 = 52;

	private static final int KEY_NUM5 = 53;

	private static final int KEY_NUM6 = 54;

	private static final int KEY_NUM8 = 56;

	private static final int KEY_NUM9 = 57;

	private static final int KEY_POUND = 35;

	private static final int KEY_STAR = 42;

	public final void keyPressed(int keyCode) {
		if (GameMidlet.runState == 1) {
			GameMidlet.setInputFlag(keyMask(keyCode), true);
		}
		// The lastKey check ignores a key held or pressed again until keyReleased clears it; for
		// example, pressing 4 twice without a release queues action 12 only once.
		if (GameMidlet.runState == 0 && keyCode != lastKey
				&& pendingAction == -1) {
			lastKey = keyCode;
			pendingAction = keyToIndex(keyCode);
		}
	}

	public final void resetKeys() {
		lastKey = 0;
		GameMidlet.inputFlags = 0;
		pendingAction = -1;
	}

	public final void keyReleased(int keyCode) {
		if (GameMidlet.runState == 1) {
			GameMidlet.setInputFlag(keyMask(keyCode), false);
		} else if (GameMidlet.runState == 0) {
			lastKey = 0;
		}
	}

	/**
	 * Returns -1 for keys it does not map.
	 */
	public static final int keyToIndex(int keyCode) {
		int keyIndex = -1;
		//check range keys if enabled
		if (textInputMode == 1) {
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
				keyIndex = keyCode - KEY_NUM0;
			if (keyCode == KEY_POUND)
				keyIndex = 16;
		}

		//if not found
		if (keyIndex == -1) {
			// Direction keys give 10 to 13, soft key 1 and star give 14, and fire, 5 and soft key
			// 2 give 15.
			switch (keyCode) {
			case KEY_NUM_LEFT:
			case KEY_NUM4:
				keyIndex = 12;
				break;
			case KEY_NUM5:
			case KEY_NUM_FIRE:
			case KEY_NUM_SOFT2:
				keyIndex = 15;
				break;
			case KEY_NUM_RIGHT:
			case KEY_NUM6:
				keyIndex = 13;
				break;
			case KEY_NUM_UP:
			case KEY_NUM2:
				keyIndex = 10;
				break;
			case KEY_NUM_DOWN:
			case KEY_NUM8:
				keyIndex = 11;
				break;
			case KEY_NUM_SOFT1:
			case KEY_STAR:
				keyIndex = 14;
				break;
			}
		}
		return keyIndex;
	}

	public static final DataInputStream openResource(String fname) {
		// Byte arrays stay cached by name for the life of the class, so each resource is read from
		// the jar only once.
		if (resourceCache == null)
			resourceCache = new Hashtable();
		else
			System.gc();
		byte resArray[] = (byte[]) resourceCache.get(fname);
		if (resArray == null) {
			try {
				resArray = loadResourceBytes(fname);
				resourceCache.put(fname, resArray);
			} catch (Exception e) {
			}
		}
		// Each call returns a new stream over the shared cached array, so callers read from
		// position 0.
		return new DataInputStream(new ByteArrayInputStream(resArray));
	}

	public static final byte[] readAll(InputStream is) throws Exception {
		final int readSize = 512;
		byte[] tempBuff = new byte[readSize];
		// A null stream, such as a missing resource, gives null rather than an exception.
		if (is == null)
			return null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int readCount = 0;
		DataInputStream dis = new DataInputStream(is);
		// Reads in 512-byte chunks until end of stream.
		while ((readCount = dis.read(tempBuff, 0, tempBuff.length)) != -1) {
			bout.write(tempBuff, 0, readCount);
		}
		byte[] data = bout.toByteArray();

		try {
			bout.close();
			dis.close();
		} catch (IOException e) {
		}
		return data;
	}

	public static final byte[] loadResourceBytes(String name) throws Exception {
		InputStream is = GameMidlet.midlet.getClass().getResourceAsStream(name);
		if (is == null)
			System.err.println("WARNING:" + name + " is null");

		return readAll(is);
	}

	/**
	 * The g argument is not used; drawing goes through directGraphics, so this works only after
	 * paint has set it.
	 */
	public static final void drawImage(Graphics g, Image i, int x, int y, int transform, int anchor) {
		directGraphics.drawImage(i, x, y, transform, anchor);
	}

	public static final boolean isImage(final Object o) {
		String image = "Image";
		if (o == null)
			return false;
		else {
			String className = o.getClass().getName();
			// Any class name containing the substring Image matches.
			if (className.indexOf(image) != -1)
				return true;
			else
				return false;
		}
	}

	public static final void loadTracks() {
		try {
			// Each slot gets its own prefetched player; createPlayer catches its own failures and
			// leaves that slot null, so the other slots still load.
			tracks = new Player[17];
			tracks[0] = createPlayer("/sounds/bgp_music_summer_loop.mid");
			tracks[2] = createPlayer("/sounds/bgp_boost.mid");
			tracks[1] = createPlayer("/sounds/bgp_ball_collision.mid");
			tracks[3] = createPlayer("/sounds/bgp_countdown.mid");
			tracks[4] = createPlayer("/sounds/bgp_dizzy.mid");
			tracks[5] = createPlayer("/sounds/bgp_fall_in_hole.mid");
			tracks[6] = createPlayer("/sounds/bgp_goal.mid");
			tracks[7] = createPlayer("/sounds/bgp_morph_to_big.mid");
			tracks[8] = createPlayer("/sounds/bgp_morph_to_flat.mid");
			tracks[9] = createPlayer("/sounds/bgp_morph_to_normal_from_big.mid");
			tracks[10] = createPlayer("/sounds/bgp_morph_to_normal_from_flat.mid");
			tracks[11] = createPlayer("/sounds/bgp_powerdown.mid");
			tracks[12] = createPlayer("/sounds/bgp_powerup.mid");
			tracks[13] = createPlayer("/sounds/bgp_up_from_hole.mid");
			tracks[14] = createPlayer("/sounds/bgp_countdown_1.mid");
			tracks[15] = createPlayer("/sounds/bgp_countdown_2.mid");
			tracks[16] = createPlayer("/sounds/bouncy_star_loop.mid");
		} catch (Exception e) {
			System.out.println("loading:" + e.getMessage());
		}
	}

	public static final void playTrack(int index, boolean loop) {
		if (soundEnabled && running) {
			try {
				// A loop count of -1 repeats forever and 1 plays once; a failure here, such as a
				// null slot, is ignored.
				tracks[index].setLoopCount(loop ? -1 : 1);
				tracks[index].start();
				trackPlaying = true;
			} catch (Exception e) {
			}
		}
	}

	private static void playPendingTrack() {
		// The pending player starts only when nothing is current, or when it is the current player
		// and its loopingTracks entry is true; otherwise it is dropped, since pendingTrack is
		// cleared either way.
		if (pendingTrack != null) {
			if (currentTrack == null
					|| (pendingTrack == currentTrack && loopingTracks[trackIndex])) {
				stopPlayer(currentTrack);
				stopPlayer(pendingTrack);
				// The second argument is the muted flag; startPlayer just calls start.
				startPlayer(pendingTrack, muted);
				currentTrack = pendingTrack;
				System.err.println("playing:" + trackIndex);
				trackPlaying = true;
			}
			pendingTrack = null;
		}
	}
	
	public static final void startPlayer(Player p, boolean loop) {
		try {
			p.start();
		} catch (Exception e) {
			System.err.println("Error on start" + e.getMessage());
			e.printStackTrace();
		}
	}

	public static final void updateSound() {
		// Stopping runs when sound is off or the canvas is hidden; otherwise, in runState 0, track
		// 0 is started looping if it is not already playing.
		if ((!soundEnabled || !running) && trackPlaying) {
			stopMusic();
		} else if (soundEnabled && 0 == GameMidlet.runState
				&& tracks[0].getState() != Player.STARTED) {
			playTrack(0, true);
			System.err.println("starting main sound");
		}
		if (soundEnabled) {
			playPendingTrack();
		}
	}

	public static final void stopMusic() {
		try {
			// Track 0 is stopped on its own first, then every slot is stopped through stopPlayer,
			// which also clears currentTrack.
			tracks[0].stop();
		} catch (Exception e) {
		}
		stopAllTracks();
		currentTrack = null;
		trackPlaying = false;
	}

	public static final Player createPlayer(String fileName) {
		Player player = null;
		String mimeType = "audio/x-wav";
		try {
			// The suffix decides the type: names ending in mid are sent as MIDI, and anything else
			// as WAV.
			if (fileName.endsWith("mid")) {
				mimeType = "audio/midi";
			}
			player = Manager.createPlayer(GameMidlet.midlet.getClass()
					.getResourceAsStream(fileName), mimeType);
			// Realizing and prefetching up front leave the player ready to start; if either step
			// fails the player is still returned, just not prefetched.
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			System.out.println("init error:" + fileName);
			System.out.println("error:" + e);
			e.printStackTrace();
		}
		if (player == null)
			System.err.println("null:" + fileName);
		return player;
	}

	public static final void stopPlayer(final Player player) {
	    try {
	        if (player == null) {
	            return;
	        }
	        // A player stopped here moves to PREFETCHED, so deallocate runs only on players that
	        // were already REALIZED.
	        if (player.getState() == Player.STARTED) {
	            player.stop();
	        }
	        if (player.getState() == Player.REALIZED) {
	            player.deallocate();
	        }
	        if (currentTrack == player) {
	            currentTrack = null;
	        }
		} catch (Exception ex) {
			System.out.println("stop error");
			ex.printStackTrace();
		}
    }
	

	public static final void stopAllTracks() {
		for (int i = 0; i < tracks.length; i++) {
			if (tracks[i] != null)
				stopPlayer(tracks[i]);
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Compares against the library's END_OF_MEDIA constant, so a track that finishes is
		// stopped and released like any other.
		if (event == PlayerListener.END_OF_MEDIA) stopPlayer(player);
	}
	

	public static final int hashBytes(byte[] data, int off, int len) {
		int result = 0;
		int total = 0;
		int product = 1;
		// The bytes from off to off + len are hashed, kept within data.length.
		for (int i = off; i < data.length && i < off + len; i++) {
			int unsigned = data[i] & 0xFF;
			total += unsigned;
			product *= unsigned;
			result ^= unsigned << ((i % 4) * 8);
		}
		// Addition binds tighter than XOR, so the sum of product, total, off and len is XORed with
		// result; for bytes {1, 2} with off 0 and len 2: total 3, product 2, result 513, giving 7
		// ^ 513 = 518.
		result = product + total + off + len ^ result;
		return result;
	}
	
	public static final Image loadCachedImage(final byte[] data, final int pos, final int len) {
		if (imageCache == null) imageCache = new Hashtable();
		// The cache key is only the hash of the byte range, so decoding the same bytes at the same
		// offset and length again returns the cached Image.
		final int hash = hashBytes(data, pos, len);
		Image image = (Image)imageCache.get(new Integer(hash));
		if (image == null) {
			image = Image.createImage(data, pos, len);
			imageCache.put(new Integer(hash), image);
		}
		return image;
	}
	
}

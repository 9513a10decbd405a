/*
 * Runs a racing game as a MIDlet whose two threads share one run method: a render thread repaints
 * the canvas and polls menu keys, while a loader thread tears down and builds the menu or a race
 * whenever requestedMode differs from currentMode. Race steps run inside paint, where updateFrame
 * moves drivers, the countdown, the camera and objects kept in parallel static arrays, and
 * renderGame draws tiles, zoned scenery and layer-sorted sprites. runMenuAction picks a menu
 * handler by negative id and passes the event in menuAction. The threads coordinate through the
 * painting and allow_repaint flags, and options, high scores and recorded runs persist in
 * RecordStore.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements Runnable
{
  /**
   * Set by the first startApp call; a non-null value tells later startApp calls to only resume.
   */
  public static MIDlet midlet;
  public static Canvas canvas;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Results copied from driver 0 by exitGame and shown by actionResults once the loader has
   * switched back to the menu.
   */
  public static byte savedRank;
  public static long savedBestLap;
  public static long savedTime;
  /**
   * Milliseconds the render thread sleeps after showing each splash image; its length, 2, is the
   * number of splash steps, and loadStep reaching it ends the splash.
   */
  public static final int[] loadDelays = { 2000, 2000 };
  /**
   * Index of the next splash image, which is also the menu asset entry that loadMenuAsset reads
   * for it.
   */
  public static byte loadStep = 0;
  /**
   * 1 while the splash runs and 0 after it; renderLoading draws the splash in state 1 and the
   * progress bar in state 0, and the loader waits for 0 before finishing a mode change.
   */
  public static byte loadState = 1;
  public static Image loadImage = null;
  /**
   * 0 for the menu, 1 for a race and 2 for the loading screen; run and paint both switch on it,
   * and the loader sets it to the new mode only once building is done.
   */
  public static int runState = 2;
  public static Thread gameThread;
  public static Thread initThread;
  /**
   * Mode the loader should build, 0 for the menu and 1 for a race; menu handlers and updateFrame
   * set it to ask for a switch.
   */
  public static int requestedMode;
  /**
   * Mode currently built; starting at -1 makes the loader build the menu on its first pass.
   */
  public static int currentMode = -1;
  /**
   * Cleared when building a mode throws; the loader then stops switching and the loading screen
   * shows the error with the percent reached.
   */
  public static boolean loadOk = true;
  /**
   * True only during the last updateFrame of each paint, so per-frame animation in the object
   * updates advances once per drawn frame.
   */
  public static boolean drawingWorld = false;
  public static boolean gameStarted;
  /**
   * Bit flags read by updateFrame: 0x20 is the pause key, and 0x40 while paused asks to leave for
   * the main menu.
   */
  public static byte inputFlags = 0;
  /**
   * Remembers that the pause key was held at the last update, so holding it toggles pause only
   * once.
   */
  public static boolean pauseKeyWasDown = false;
  public static boolean paused = false;
  /**
   * True while paint runs; the loader and pollInput wait for it to be false before changing shared
   * state.
   */
  public static volatile boolean painting = false;
  /**
   * Set once the race banner has been drawn; renderGame redraws the banner only when this is false
   * or hudText is a different object than lastHudText.
   */
  public static boolean hudDrawn = false;
  public static String  lastHudText = null;
  /**
   * Pixel height of the banner strip at the bottom of the view; drawScenery clips this strip out,
   * so the banner stays on screen without being redrawn each frame.
   */
  public static int hudHeight = 0;
  public static boolean quitting = false;
  public static boolean raceActive = false;
  /**
   * Seconds left before the race starts; from the initial 4 it counts down to 0, which sets
   * raceActive.
   */
  public static int countdown = 0;
  /**
   * Updates left until countdown next drops; reloaded with targetFps so each step lasts one second
   * of updates.
   */
  public static int countdownTick = 0;
  /**
   * Step of the end-of-race message sequence; 0 means idle, and once above 0 it advances every
   * targetFps updates until step 4 requests the menu.
   */
  public static int messageStep = 0;
  public static int messageTimer = 0;
  public static String hudText;
  /**
   * Updates the race banner stays visible; renderGame counts it down only while the game is not
   * paused.
   */
  public static int hudTimer = 0;
  /**
   * Percent shown by the loading bar; renderLoading clamps it to 0..100 because the render thread
   * also keeps raising it while loading.
   */
  public static int loadProgress = 0;
  /**
   * Racing vehicles; index 0 is the player, whom the camera, the marker and the item display
   * follow.
   */
  public static Vehicle drivers[];
  /**
   * Two bytes per object image, half width then half height, subtracted from an object position to
   * center its sprite.
   */
  public static byte[] imageCenters;
  public static Image[] objectImages;
  public static Image[] sceneryImages;
  public static Image[] environmentImages;
  /**
   * Background color filled under the tile blocks, chosen per environment in initGame.
   */
  public static int envColor;
  public static Random random = new Random();
  /**
   * Camera top-left in world pixels, eased toward driver 0's camera target by updateFrame.
   */
  public static int camX;
  public static int camY;
  public static int zoomLevel = 0;
  public static int viewOffset = 0;
  public static int frameDelay = 10;
  public static short[] laneOffsets = { 2, 1, 0 };
  public static short[] laneWidths = { 80, 90, 100 };
  public static int frameStep;
  /**
   * Sixteen direction vectors as x, y pairs about 255 long; direction d uses entries 2d and 2d +
   * 1, so direction 0 is (255, 0), 4 is (0, -255), 8 is (-255, 0) and 12 is (0, 255) in screen
   * coordinates.
   */
  public static short rotationTable[] = { 255, 0, 228, -114, 180, -180, 114, -228, 0, -255, -114, -228, -180, -180, -228, -114, -255, 0, -228, 114, -180, 180, -114, 228, 0, 255, 114, 228, 180, 180, 228, 114 };
  /**
   * Number of waypoints read from the track.
   */
  public static int pointCount;
  public static int trackLength;
  /**
   * Waypoints as x, y, running-length triples; the first and last triples are both the start
   * point, closing the loop, and the last length equals trackLength.
   */
  public static short trackPath[];
  /**
   * Direction 0..15 along the first track segment; initGame snaps it to one of four start-line
   * directions.
   */
  public static int startRotation;
  /**
   * Start grid as x, y pairs, filled by initGame and dropped once the drivers are placed.
   */
  public static int startPositions[];
  public static boolean rivalsEnabled;
  public static int offsetY;
  public static int offsetX;
  public static int viewWidth;
  public static int viewHeight;
  public static int centerX;
  public static int centerY;
  /**
   * Handles from allocObject, cell number in the high byte and slot count in the low byte;
   * objectTail receives the objects spawned from the track data.
   */
  public static short objectHead;
  public static short objectTail;
  public static boolean multiDriver;
  public static Font[] fonts;
  public static String[][] languageText = null;
  public static int gameMode = 1;
  /**
   * Buffer being recorded: a track byte followed by (input, count) pairs.
   */
  public static byte recordBuffer[];
  public static int recordPos;
  public static byte recordLast;
  /**
   * Recorded run being replayed, in the same layout as recordBuffer.
   */
  public static byte playbackBuffer[];
  public static int playbackPos;
  /**
   * Remaining repeats of playbackValue; read as unsigned, so counts up to 255 work.
   */
  public static byte playbackRun = 0;
  public static byte playbackValue = 0;
  public static int blockWidth;
  public static int blockHeight;
  public static int blockLayers;
  /**
   * blockLayers grids of blockWidth by blockHeight bytes, one per block id, read once in initMenu;
   * each byte picks an environment tile.
   */
  public static byte blockGrid[];
  public static int blockLayerSize;
  public static byte environment;
  /**
   * Triples of block id (counting from 1), x and y in world pixels, one per tile block placed on
   * the track.
   */
  public static int blockSpawns[];
  /**
   * Triples of scenery type (counting from 1, so sceneryImages and sceneryWidths are indexed at
   * type - 1), x and y in world pixels.
   */
  public static int scenerySpawns[];
  /**
   * Per spawn point: kind, x and y, as read from the track.
   */
  public static int vehicleSpawns[][];
  public static int challengeLaps;
  /**
   * Draw layer of each slot: drawObjectSprites draws layer 1 before the cars and layer 0 in the
   * same pass as the cars.
   */
  public static byte objectType[];
  /**
   * Behavior code of each slot, the value updateObjects dispatches on; 0 matches no case, which
   * keeps removed slots inert.
   */
  public static byte objectFlags[];
  /**
   * Height mode per slot: -1 draws the sprite centered with no shadow, -2 stands it on its base
   * over shadow image 32, and values from 0 lift it by value >> 3 over shadow image 24.
   */
  public static int objectAnim[];
  public static int objectX[];
  public static int objectY[];
  public static int objectVx[];
  public static int objectVy[];
  /**
   * Per-slot helper value: vertical speed for walkers and hover step for floating pickups.
   */
  public static int objectTarget[];
  /**
   * Packed per-slot state whose bit layout each update method defines for itself.
   */
  public static long objectState[];
  /**
   * Image index drawn for the slot, or -1 when it is not drawn.
   */
  public static int objectFrame[];
  /**
   * Sound played once, the first time the slot's sprite is stored in the draw list; -1 for none.
   */
  public static byte objectLinkTarget[];
  /**
   * Per slot, the low byte is its position in objectOrder and the high byte its cell, so
   * removeObject can find both.
   */
  public static short objectLinks[];
  /**
   * Permutation of slot numbers; the first objectsUsed entries are live slots and the rest free
   * ones, so spawning takes objectOrder[objectsUsed].
   */
  public static byte objectOrder[];
  public static byte objectsUsed;
  /**
   * Live objects per cell; spawnObject refuses once a cell holds its reserved count.
   */
  public static byte objectCellCount[];
  /**
   * Cells handed out by allocObject; objectCellCount is sized from it.
   */
  public static short objectCount = 0;
  /**
   * Total slots reserved so far; allocateObjects sizes the arrays from it, and as a byte it must
   * stay below 128.
   */
  public static byte objectCapacity = 0;
  /**
   * Set by updateStartLine from the start line object: 1 for behavior 19 and 0 for behavior 20,
   * plus the object's position.
   */
  public static byte startLineSide;
  public static int startLineX;
  public static int startLineY;
  public static int menuMode = 0;
  /**
   * Soft-key labels: drawHud renders a String into an Image on first draw and keeps the Image in
   * the field.
   */
  public static Object hudTextLeft;
  public static Object hudTextRight;
  /**
   * Rows of the open menu: an Image, or an Object[] holding the label, its cached rendered Image
   * and the Boolean selection state it was rendered for.
   */
  public static Object menuItems[];
  /**
   * Value per row, parallel to menuItems; selecting a row passes its value as menuParam, and rows
   * valued 0 are skipped by the cursor in selectable menus.
   */
  public static int menuValues[];
  /**
   * When true the list is a page of text: the cursor stops on every row and nothing is
   * highlighted; when false, rows valued 0 are skipped and the selected row is drawn highlighted.
   */
  public static boolean menuHasValues = false;
  /**
   * Makes the next drawMenu jump the scroll position instead of easing it.
   */
  public static boolean menuFirstDraw;
  public static int menuIndex;
  public static Object menuTitle;
  /**
   * Menu id passed to runMenuAction for the keys pressed in this menu.
   */
  public static int menuKind;
  /**
   * Pixel offset of the list inside its box.
   */
  public static int menuScroll;
  /**
   * Language text indices for the left and right soft-key labels, or -1 for none.
   */
  public static int menuLeftHint;
  public static int menuRightHint;
  public static boolean menuReady = false;
  public static Image[] uiImages;
  public static boolean updateEnabled = true;
  /**
   * Event passed to menu handlers: 1 open, 2 select, 3 back, 4 auto close, 12 cursor moved, 13
   * digit key.
   */
  public static int menuAction;
  public static int menuParam;
  /**
   * Score being checked or inserted into the high score table; lower scores rank higher.
   */
  public static long pendingScore;
  /**
   * Row of the just-inserted high score; actionHiscores opens at hiscoreRank * 3 because each
   * entry takes three lines, then resets it.
   */
  public static int hiscoreRank = 0;
  public static long defaultKey = 0L;
  public static int selectedTrack = 1;
  /**
   * Offsets added to text index 5 for the track names in the track menu.
   */
  public static final int[] digitIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  public static Image emptyImage = null;
  public static int modeTitle = 0;
  public static int trackTitle = 0;
  /**
   * Menus opened by select and by back from the high score view; exitAction 0 makes select do
   * nothing there.
   */
  public static int exitAction;
  public static int backAction;
  public static String playerName = "";
  public static String nameInput = "";
  /**
   * Updates until pollInput sends event 4 to the current menu; 0 means off.
   */
  public static int autoCloseTicks = 0;
  /**
   * Menu run when a name is confirmed on the name entry screen.
   */
  public static int nameBackAction;
  /**
   * Letter under the name entry cursor; its row and column are found again from keyboardRows on
   * each key.
   */
  public static char nameChar = 'A';
  public static boolean nameOkFocus = false;
  /**
   * Name entry keyboard; '_' enters a space.
   */
  public static final String[] keyboardRows = { "ABCDEFGHI", "JKLMNOPQR", "STUVWXYZ_" };
  public static Object[] aboutItems;
  /**
   * Language text index of each about page.
   */
  public static final byte aboutPages[] = { 53, 51, 56 };
  /**
   * Page lists per about topic; pageTableIndex picks the topic and pageIndex the page within it.
   */
  public static final byte[][] pageTable = { { 0 }, { 1 }, { 2 } };
  public static int pageTableIndex;
  public static int pageIndex;
  /**
   * Last recorded run, set by exitGame and cleared when the menu is left; its first byte is the
   * track.
   */
  public static byte savedChallengeKey[];
  /**
   * Recorded run stored for the selected track, loaded by loadChallenge.
   */
  public static byte savedKeyBuffer[];
  /**
   * Run picked to race against, replayed by driver 1 in mode 3.
   */
  public static byte chosenKeyBuffer[];
  public static String savedName;
  /**
   * Menu opened when the menu mode is built: -2 for the main menu, -40 for the results after a
   * race.
   */
  public static int nextMenu = -2;
  public static byte hiscoreCount;
  /**
   * Up to five entries in ascending score order, best first.
   */
  public static long hiscoreScores[];
  public static String hiscoreNames[];
  public static byte hiscoreMode;
  public static byte hiscoreTrack;
  /**
   * Set when the table changed, so saveHiscores writes it.
   */
  public static boolean hiscoreDirty;
  /**
   * Scenery index lists per 128-pixel zone, row-major with zoneCols per row, padded with -1;
   * entries at 1024 or more are extra registrations of large items.
   */
  public static short zoneLists[][];
  /**
   * Width per scenery type, used as both width and height in visibility tests; 16 when the type
   * has no image.
   */
  public static byte sceneryWidths[];
  public static byte zoneCols = 0;
  public static byte zoneRows = 0;
  /**
   * Draw list for one sorted pass, kept in ascending zOrderLayer order; zOrderCapacity slots are
   * allocated.
   */
  public static Image zOrderImages[];
  public static int zOrderX[];
  public static int zOrderY[];
  public static int zOrderLayer[];
  public static int zOrderCount = 0;
  public static int zOrderCapacity;
  /**
   * Cleared while a thread changes shared state; paint then returns at once and the render thread
   * stops requesting repaints.
   */
  public static volatile boolean allow_repaint = true;

  /**
   * On first launch builds the canvas, starts the render thread, loads sound, then starts the
   * loader thread asking for the menu; later calls come from a resume and only clear the pause
   * state.
   */
  public final void startApp()
  {
	if (midlet == null)
	{
	  loadProgress = 1;
	  midlet = this;
	  Vehicle.raceClock += 10;
	  canvas = new GameCanvasScreen();
	  Display.getDisplay(midlet).setCurrent(canvas);
	  
	  // The size is read after the canvas is made current; the render thread reads it again when
	  // the splash ends.
	  screenWidth = canvas.getWidth();
	  screenHeight = canvas.getHeight();
	  
	  // The render thread starts before the sound loading, so the splash can show meanwhile.
	  gameThread = new Thread(this);
	  gameThread.start();

	  try
	  {
		GameCanvasScreen.loadTracks();
	  }
	  catch (Exception e1)
	  {
		// A sound loading failure is printed and startup continues.
		System.err.println("Sound init error");
		e1.printStackTrace();
	  }

	  // The thread field is set before start, so run can tell the two threads apart by identity.
	  initThread = new Thread(this);
	  requestedMode = 0;
	  initThread.start();
	}
	else
	{
	  setPaused(false);
	}
  }

  public final void pauseApp()
  {
	// setPaused reads paused before this method sets it, so race timers are frozen only when the
	// game was not already paused.
	setPaused(true);
	paused=true;
  }

  public final void destroyApp(boolean unconditional)
  {
    shutdown();
  }

  /**
   * Both threads enter here and are told apart by identity; each loops until shutdown sets
   * quitting.
   */
  public void run()
  {
    Thread thread = Thread.currentThread();

    System.gc();
    
    try
    {
      if (thread == gameThread)
      {
        while (!quitting)
        {
          long sleepTime = 0;
          // Menu mode polls keys and loading mode runs the splash; the race has no case here
          // because its logic runs inside paint.
          switch (runState)
          {
          case 0:
            pollInput();
            break;

          case 2:
            if (loadState == 1)
            {
              // All splash steps shown: the splash ends and the screen size is read again.
              if (loadStep == loadDelays.length)
              {
              	updateEnabled = true;
            	loadState = 0;
            	loadImage = null;
            	screenWidth=canvas.getWidth();
            	screenHeight=canvas.getHeight();
              }
              else
              {
                // Before the second splash image the thread waits until initMenu on the loader
                // thread has loaded the menu background, which renderLoading then draws behind the
                // later splash image.
                while ((loadStep == 1) && ((uiImages == null) || (uiImages[0] == null)))
                {
                  Thread.sleep(200L);
                  Thread.yield();
                }

                sleepTime = loadDelays[loadStep];
                byte[] bytes;
                // Each step decodes the menu asset with the same index as loadStep and holds it
                // for that step's delay.
                loadImage = GameCanvasScreen.loadCachedImage(bytes = loadMenuAsset(loadStep), 0, bytes.length);
                loadStep++;
              }
            }
            else
            {
              // After the splash the bar creeps up one percent per 200 ms between the loader's own
              // progress steps; renderLoading clamps the value.
              sleepTime = 200;
              if (loadOk)
              {
            	loadProgress++;
              }
            }
          }

          // A repaint is requested only when no paint is running and repaints are allowed;
          // otherwise the thread checks again after 20 ms.
          if (!painting && allow_repaint)
          {
            Thread.yield();
            canvas.repaint();
            if (runState == 1)
            {
              // Race pacing comes from raceRepaintDelay, since each paint also runs the game
              // updates.
              Thread.sleep(GameCanvasScreen.raceRepaintDelay);
            }
            else if (runState == 2)
            {
              Thread.sleep(sleepTime);
            }
            else
            {
              Thread.sleep(200);
            }
          }
          else
          {
            Thread.yield();
            Thread.sleep(20);
          }
        }
      }
      else if (thread == initThread)
      {
        while (!quitting)
        {
          // The loader checks for a mode change every 100 ms and stops trying after a failed
          // build.
          Thread.sleep(100);
          if ((requestedMode != currentMode) && loadOk)
          {
        	// Repaints are switched off before painting is read, the reverse of the order in
        	// paint, so once painting reads false no paint can start; if a paint was under way the
        	// whole pass is retried.
        	allow_repaint = false;
            try
            {
              if (!painting)
              {
                loadProgress = 0;
                // runState 2 makes any paint during the build show the loading screen.
                runState = 2;

                // The current mode is torn down first, freeing its images and text before the next
                // mode loads its own.
                switch (currentMode)
                {
                case 0:
                  exitMenu();
                  break;

                case 1:
                  exitGame();
                }

                // Repaints are allowed again after the tear-down so the loading bar shows progress
                // during the build.
                allow_repaint = true;
                switch (requestedMode)
                {
                case 0:
                  initMenu();
                  break;

                case 1:
                  initGame();
                }

                // The switch is not completed while the splash is still running.
                while (loadState == 1)
                {
                  Thread.sleep(20);
                }

                // Only here does the render thread see the new mode.
                runState = (currentMode = requestedMode);
              }
            }
            catch (Exception e1)
            {
              // A failed build leaves runState at 2 with loadOk false, so the loading screen shows
              // the error and no later switch is attempted.
              loadOk = false;
              e1.printStackTrace();
            }
          }
        }
      }
    }
    catch (Exception e1)
    {
      System.err.println("MAJOR Exeption");
      e1.printStackTrace();
    }
  }

  /**
   * Called for every canvas paint: draws the menu, runs and draws race steps, or draws the loading
   * screen, depending on runState.
   */
  public static final void paint(Graphics graphics)
  {
	// painting is set before allow_repaint is read, so a thread that switches repainting off and
	// then finds painting false knows no paint is under way.
	painting = true;
	if (!allow_repaint)
	{
		painting = false;
		return;
	}

    try
    {
      switch (runState)
      {
      case 0:
        paintMenuBackground(graphics);
        break;

      case 1:
        // Until initGame finishes, a race paint draws nothing.
        if (gameStarted)
        {         
		  // Game logic runs inside paint. updatesPerPaint - 1 steps are taken without drawing the
		  // world, then one with drawingWorld set, so each paint advances the game by updatesPerPaint
		  // steps.
		  for (int i = 1; i < GameCanvasScreen.updatesPerPaint; i++)
		  {
		    updateFrame();
		  }

		  drawingWorld = true;
		  updateFrame();
		  drawingWorld = false;

		  renderGame(graphics);
        }
        break;

      case 2:
        renderLoading(graphics);
      }
    }
    catch (Exception e1)
    {
      // Any translation left by renderGame is undone so the error text lands at the top-left
      // corner.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setColor(0);
      graphics.drawString(new StringBuffer().append("p:").append(e1.getMessage()).toString(), 2, 2, 0);
      e1.printStackTrace();
    }

    painting = false;
  }

  /**
   * Bit 0x20 of inputFlags is the pause key. Resuming the app while the game is not paused sets
   * it, so the next update pauses the game; otherwise held keys are cleared. Pausing the app stops
   * the timers of a race that the pause key has not paused, as that key does.
   */
  public static final void setPaused(boolean pause)
  {
    if ((!paused) && (pause))
    {
      setRaceTimersFrozen(true);
    }
    if ((!paused) && (!pause))
    {
      inputFlags |= 32;
    }
    else if (canvas != null)
    {
      ((GameCanvasScreen)canvas).resetKeys();
    }
  }

  /**
   * Stops or restarts every driver's race timer during a race; a time trial that is recording
   * keeps its clock running.
   */
  public static final void setRaceTimersFrozen(boolean frozen)
  {
    if ((raceActive) && (drivers != null) && (!drivers[0].recording))
    {
      for (int i = 0; i < drivers.length; i++)
      {
        drivers[i].setTimerFrozen(frozen);
      }
    }
  }

  /**
   * Sets or clears the given bits of inputFlags.
   */
  public static final void setInputFlag(int flag, boolean set)
  {
    if (set)
    {
      inputFlags |= flag;
    }
    else
    {
      // flag ^ 0xFFFFFFFF is the bitwise complement, so only the given bits are cleared; flag 32
      // gives a mask that keeps every bit but 0x20.
      inputFlags &= (flag ^ 0xFFFFFFFF);
    }
  }

  /**
   * Builds a race: reads the selected track, loads environment, object, overlay and car images,
   * creates the drivers for the game mode, reserves and spawns objects, builds the scenery zones
   * and places the drivers on a grid behind the start line. Everything that reads track data comes
   * after loadTrack, and every allocObject call must come before allocateObjects. loadProgress
   * marks the steps for the loading bar.
   */
  public static final void initGame() throws Exception
  {
    logStep("game_init/INIT");
    int[] driverSlots = null;
    loadProgress = 0;
    String environmentPath;

    Image[] images;

    logStep("game_init/open_track ");
    // selectedTrack counts from 1 while track data counts from 0; environment, block, scenery,
    // spawn and path data all come from this call.
    loadTrack(selectedTrack - 1);

    logStep("game_init/load_environment_images ");
    // The track's environment byte picks the tile image pack and background color; values other
    // than 1 and 2 use the last pack.
    if (environment == 1)
    {
      environmentPath = "/forest.bin";
      envColor = 7920420;
    }
    else if (environment == 2)
    {
      environmentPath = "/snow.bin";
      envColor = 16777215;
    }
    else
    {
      environmentPath = "/desert.bin";
      envColor = 14912000;
    }

    logStep("load_environment_images/MyCanvas.open(\"/obj_imgs.bin\")");
    objectImages = readImages(GameCanvasScreen.openResource("/obj_imgs.bin"));

    logStep("load_environment_images/MyCanvas.open(load_environment)");
    // The first 13 images of the pack are scenery types 1..13 and the rest are tiles for
    // drawBlock, indexed by block byte minus 1.
    images = readImages(GameCanvasScreen.openResource(environmentPath));
    sceneryImages = new Image[13];

    System.arraycopy(images, 0, sceneryImages, 0, 13);
    environmentImages = new Image[images.length - 13];

    System.arraycopy(images, 13, environmentImages, 0, images.length - 13);

    logStep("load_environment_images/MyCanvas.open(\"/eyes.bin\")");
    Vehicle.overlayImages = readImages(GameCanvasScreen.openResource("/eyes.bin"));
    // Centers are computed for every non-null image; entries of null images stay zero.
    imageCenters = new byte[objectImages.length << 1];

    Vehicle.overlayAnchors = new byte[Vehicle.overlayImages.length << 1];
    logStep("load_environment_images/image centers");

    for (int i = 0; i < Vehicle.overlayImages.length; i++)
    {
      if (Vehicle.overlayImages[i] != null)
      {
        Vehicle.overlayAnchors[(i << 1) + 0] = (byte)(Vehicle.overlayImages[i].getWidth() >> 1);
        Vehicle.overlayAnchors[(i << 1) + 1] = (byte)(Vehicle.overlayImages[i].getHeight() >> 1);
      }
    }
    for (int i = 0; i < objectImages.length; i++)
    {
      if (objectImages[i] != null)
      {
        imageCenters[(i << 1)] = (byte)(objectImages[i].getWidth() / 2);
        imageCenters[(i << 1) + 1] = (byte)(objectImages[i].getHeight() / 2);
      }
    }

    // Two entries are overridden: image 10 takes the center of image 5, and image 16 gets its own
    // size minus half the size of image 12.
    imageCenters[20] = imageCenters[10];
    imageCenters[21] = imageCenters[11];
    imageCenters[32] = (byte)(objectImages[16].getWidth() - objectImages[12].getWidth() / 2);
    imageCenters[33] = (byte)(objectImages[16].getHeight() - objectImages[12].getHeight() / 2);
    loadProgress = 65;
    logStep("game_init/localize_load_part ");
    // The menu freed its text when it exited, so only the race text set is loaded.
    loadLanguage(1);
    logStep("game_init/bouncy setup ");
    System.gc();
    loadProgress = 75;
    byte[] slotOrder = { 0, 1, 2, 3, 4, 5 };
    logStep("game_init/load_vehicle_images");
    // Fifteen car images, five palettes in rows by three frames in columns, stored at row * 3 +
    // col.
    Vehicle.carImages = new Image[15];
    Vehicle.carAnchors = new byte[6];

    for (int row = 0; row < 5; row++)
    {
      for (int col = 0; col < 3; col++)
      {
        // Frames 0 and 1 use palette entries 0..4 and frame 2 uses entries 5..9; row 2, col 2
        // takes entry 7 and is stored as image 8. Both files are reopened each time because
        // loadEntry closes its stream.
        byte[] paletteBytes = loadEntry(GameCanvasScreen.openResource("/p.bin"), (col < 2 ? 0 : 1) * 5 + row);
        byte[] vehicleBytes;
        // The palette chunk is written into the frame bytes before decoding, giving each row its
        // own colors.
        png_palette_swap(vehicleBytes = loadEntry(GameCanvasScreen.openResource("/bouncy.bin"), col), paletteBytes);
        Image[] vehicleImgs = Vehicle.carImages;
        Image image;
        vehicleImgs[row * 3 + col] = image = GameCanvasScreen.loadCachedImage(vehicleBytes, 0, vehicleBytes.length);
        // Anchors depend only on the frame, so each row rewrites the same three pairs.
        Vehicle.carAnchors[(col << 1) + 0] = (byte)(image.getWidth() >> 1);
        Vehicle.carAnchors[(col << 1) + 1] = (byte)(image.getHeight() >> 1);
      }
    }
    System.gc();
    logStep("game_init/  switch (M.game_mode) {");
    // Mode 1 races five rivals, mode 2 is a recorded time trial, and mode 3 adds a replayed run as
    // driver 1.
    switch (gameMode)
    {
    case 1:
      drivers = new Vehicle[6];
      drivers[0] = new Vehicle(1, (byte)0, (byte)0);
      // side biases the next pick: kind 1 is chosen with chance side in 6, and each pick moves
      // side against its kind, so the two kinds alternate more than chance alone; a first kind 1
      // drops the next chance from 3 in 6 to 2 in 6.
      byte side = 3;
      for (int i = 1; i < drivers.length; i++)
      {
        int kind;
        if (randomInt(6) < side)
        {
          kind = 1;
          side--;
        }
        else
        {
          kind = 2;
          side++;
        }
        drivers[i] = new Vehicle(2, slotOrder[i], (byte)kind);
      }
      multiDriver = true;
      rivalsEnabled = true;
      driverSlots = new int[] { 0, 1, 2, 3, 4, 5 };
      break;

    // Mode 3 sets up the replay driver and then falls through to the time trial setup for the
    // player.
    case 3:
      drivers = new Vehicle[2];
      drivers[1] = new Vehicle(3, (byte)0, (byte)1);
      startPlayback(chosenKeyBuffer);
    case 2:
      if (drivers == null)
      {
        drivers = new Vehicle[1];
      }
      drivers[0] = new Vehicle(1, (byte)0, (byte)0);
      drivers[0].recording = true;
      // Room for 3000 bytes, the track byte plus (input, count) pairs.
      startRecording(3000);
      multiDriver = false;
      rivalsEnabled = false;
      // Both the player and the replay driver start on grid slot 0.
      driverSlots = new int[] { 0, 0 };
    }

    logStep("game_init/for (int i = 0; i < M.drivers.length; i++)");
    for (int i = 0; i < drivers.length; i++)
    {
      drivers[i].lastPlace = i;
    }
    loadProgress = 90;
    // Cells are reserved before allocateObjects builds the arrays: 5 slots for objectHead, one per
    // spawn point for objectTail in mode 1 or 3 otherwise, and a 4-slot and a 2-slot cell per
    // driver. Six drivers and ten spawn points give 5 + 10 + 36 = 51 slots in 14 cells.
    objectHead = allocObject(5);

    if (multiDriver)
    {
      objectTail = allocObject(vehicleSpawns.length);
      for (int i = 0; i < drivers.length; i++)
      {
        drivers[i].objectId = allocObject(4);
        allocObject(2);
      }
    }
    else
    {
      // Outside mode 1 only three track objects can be live; spawnObject returns -1 once that cell
      // is full.
      objectTail = allocObject(3);
    }

    allocateObjects();
    spawnTrackObjects();
    // This pass runs every object's setup step, and the start line object records startLineSide,
    // startLineX and startLineY, which the grid below reads.
    updateObjects();
    logStep("game_init/map_generate_scenery_lookup_map");
    // Zones need sceneryImages for item sizes, so they are built after the environment pack is
    // loaded.
    buildSceneryZones();
    logStep("game_init/M.zorder_init(30);");
    initZOrder(30);
    logStep("game_init/starting rotations");
    int rot;
    // The start direction is snapped to one of the directions 1, 7, 9 or 15 according to
    // startLineSide, which updateStartLine sets. rot is the direction used to space the two
    // columns of the grid.
    if (startLineSide == 1)
    {
      if (startRotation > 6)
      {
        rot = 15;
        startRotation = 9;
      }
      else
      {
        rot = 7;
        startRotation = 1;
      }
    }
    else if ((startRotation <= 8) && (startRotation >= 2))
    {
      rot = 1;
      startRotation = 7;
    }
    else
    {
      rot = 9;
      startRotation = 15;
    }

    // Start slots are computed in sixteenths of a pixel. Each row steps back by twice the start
    // direction vector, and the two slots of a row sit one side vector either side of that line.
    // Example: startLineX 100 and direction 1, whose pair is (228, -114), give px = 1600 - 456 =
    // 1144 for the first row.
    int px = startLineX << 4;
    int py = startLineY << 4;
    int rot2 = rot << 1;
    // startRotation is doubled to index a rotationTable pair and halved back after the loop.
    startRotation <<= 1;

    // grid of start slots, two per row, stepping back along the start direction
    int k = 0;
    startPositions = new int[12];
    while (k < startPositions.length)
    {
      short dx = rotationTable[startRotation];
      short dy = rotationTable[startRotation + 1];
      px -= dx << 1;
      py -= dy << 1;
     
      short sx = rotationTable[rot2];
      short sy = rotationTable[rot2 + 1];
      // Subtraction binds tighter than >>, so the side offset is applied in sixteenths before
      // converting to pixels; with px 1144 and rot 7, whose x is -228, the first slot x is 1372 >>
      // 4 = 85 and the second (1144 - 228) >> 4 = 57.
      startPositions[(k++)] = (px - sx >> 4);
      startPositions[(k++)] = (py - sy >> 4);

      if (k < startPositions.length)
      {
        startPositions[(k++)] = (px + sx >> 4);
        startPositions[(k++)] = (py + sy >> 4);
      }
    }
    startRotation >>= 1;
    
    loadProgress = 95;
    logStep("game_init/starting rotations/vehicle_init");
    
    // Each driver takes the grid slot listed for it; the loop stops at the shorter of the two
    // arrays.
    for (int i = 0; i < min(driverSlots.length, drivers.length); i++)
    {
      int slot = driverSlots[i];
      drivers[i].placeAt(startPositions[slot * 2], startPositions[(slot * 2 + 1)], startRotation);
    }

    startPositions = null;
    paused = false;
    // The first decrement, to 3, shows no text; 2, 1 and 0 show text, and 0 starts the race.
    countdown = 4;
    raceActive = false;
    logStep("game_init/localize_init_font");
    loadFont(2);
    offsetX = 0;
    offsetY = 0;
    // With both offsets 0 the view is the whole screen and centerX, centerY its middle.
    viewWidth = (screenWidth - offsetX * 2);
    viewHeight = (screenHeight - offsetY);
    centerX = (offsetX + viewWidth / 2);
    centerY = (offsetY + viewHeight / 2);
    loadProgress = 97;
    hudText = "";
    hudDrawn = false;
    // Keys held in the menu do not carry into the race.
    inputFlags = 0;
    System.gc();
    System.gc();
    loadProgress = 100;
    messageStep = 0;
    // Set last, so paint runs no update until every array above exists.
    gameStarted = true;
    logStep("game_init/EXIT");
  }

  /**
   * Frees race data and copies driver 0's results and recording for the results menu; shutdown
   * also calls it, when drivers may already be null.
   */
  public static final void exitGame()
  {
    logStep("game_exit/INIT");
    gameStarted = false;
    // Handles are cleared, and freeObjects resets objectCount so the next race numbers its cells
    // from 0.
    objectTail = (objectHead = 0);
    freeObjects();
    languageText = null;
    sceneryImages = null;
    environmentImages = null;
    Vehicle.overlayImages = null;
    imageCenters = null;
    Vehicle.overlayAnchors = null;
    blockSpawns = null;
    scenerySpawns = null;
    vehicleSpawns = null;
    freeZOrder();
    fonts = null;
    if (drivers != null)
    {
      savedRank = (byte)drivers[0].rank;
      savedBestLap = drivers[0].bestLap;
      savedTime = drivers[0].finishTime;
      // Only a recorded run (modes 2 and 3) leaves a run to save; a mode 1 race clears it.
      if (drivers[0].recording)
      {
        savedChallengeKey = stopRecording();
      }
      else
      {
        savedChallengeKey = null;
      }
    }
    drivers = null;
    paused = false;
    logStep("game_exit/EXIT");
  }

  /**
   * Runs one game step: handles the pause key, advances drivers and, during the race, their race
   * logic, steps the end message and the start countdown, moves the camera and updates objects.
   * Returns false when paused or when it has asked for the menu.
   */
  public static final boolean updateFrame()
  {
    if ((inputFlags & 0x20) > 0)
    {
      // Pause toggles on the press edge only.
      if (!pauseKeyWasDown)
      {
        paused = !paused;
        setRaceTimersFrozen(paused);
        if (paused)
        {
          // A repaint is requested so the pause box appears even though the game stops advancing.
          canvas.repaint();
        }
      }
      pauseKeyWasDown = true;
    }
    else
    {
      pauseKeyWasDown = false;
    }

    // While paused, flag 0x40 asks for the main menu; the loader does the switch.
    if (((inputFlags & 0x40) > 0) && paused)
    {
      nextMenu = -2;
      requestedMode = 0;
      return false;
    }
    
    if (paused)
    {
      return false;
    }
    
    for (int i = 0; i < drivers.length; i++)
    {
      // physicsStep receives drawingWorld, which is true only on the last step of each paint.
      drivers[i].physicsStep(drawingWorld);
      // Race logic starts only once the countdown has set raceActive.
      if (raceActive)
      {
        drivers[i].update();
      }
    }

    if (messageStep > 0)
    {
      // With F as targetFps: step 1 moves to 2 when the timer runs out, showing the end text for F
      // + 1 updates; F + 1 updates later step 3 extends the banner to 2F; F + 1 updates after that
      // step 4 requests the menu.
      if (messageTimer <= 0)
      {
        messageStep++;
        messageTimer = GameCanvasScreen.targetFps;
        switch (messageStep)
        {
        case 2:
          GameCanvasScreen.playTrack(6, false);
          hudText = getWrappedText(1, 11, 2, screenWidth);
          hudTimer = messageTimer + 1;
          break;

        case 3:
          hudTimer = 2 * GameCanvasScreen.targetFps;
          break;

        case 4:
          requestedMode = 0;
          return false;
        }
      }
      else
      {
        messageTimer--;
      }
    }

    if (countdown > 0)
    {
      // Each time targetFps updates pass, the count drops and the banner is held a few updates
      // longer than that second.
      if (countdownTick == 0)
      {
        countdownTick = GameCanvasScreen.targetFps;
        countdown--;
        hudTimer = (GameCanvasScreen.targetFps + 5);

        switch (countdown)
        {
        case 2:
          hudText = getLanguageText(1, 3);
          GameCanvasScreen.playTrack(14, false);
          break;

        case 1:
          hudText = getLanguageText(1, 4);
          GameCanvasScreen.playTrack(14, false);
          break;

        case 0:
          hudText = getLanguageText(1, 5);
          for (int i = 0; i < drivers.length; i++)
          {
            // All race timers start together at the go signal.
            drivers[i].resetTimer();
          }
          GameCanvasScreen.playTrack(15, false);
          raceActive = true;
        }
      }
      else
      {
        countdownTick--;
      }
    }

    int targetX = drivers[0].cameraTargetX();
    int targetY = drivers[0].cameraTargetY();
    // The camera closes a sixth of the gap each step: from 0 toward 60 it moves to 10, then 18,
    // then 25, and it stops once the gap is under 6, as integer division then gives 0.
    camX += (targetX - camX) / 6;
    camY += (targetY - camY) / 6;
    updateObjects();

    return true;
  }

  /**
   * Draws one race frame: tiles and scenery clipped above the banner strip, object shadows,
   * layer-1 objects sorted by screen y, vehicle shadows, cars and layer-0 objects in a second
   * sorted pass, a marker over driver 0, then the item display, the banner and the pause box.
   */
  public static final void renderGame(Graphics graphics) throws Exception
  {
    graphics.translate(offsetX, offsetY);
    // The clip set here excludes the banner strip and also stays in force for the object passes
    // that follow.
    drawScenery(graphics, camX, camY, viewWidth, viewHeight - hudHeight);
    drawObjectShadows(graphics, camX, camY);
    resetZOrder();
    // zOrderInsert is keyed by screen y, so sprites lower on screen are drawn over higher ones.
    drawObjectSprites(graphics, 1, camX, camY);
    flushZOrder(graphics);

    for (int i = 0; i < drivers.length; i++)
    {
      drivers[i].paintShadow(graphics);
    }
    resetZOrder();
    // Cars are painted from the last driver to the first, between the reset and the flush of the
    // second draw list, followed by the layer-0 objects.
    for (int i = drivers.length - 1; i >= 0; i--)
    {
      drivers[i].paintCar(graphics);
    }
    drawObjectSprites(graphics, 0, camX, camY);
    flushZOrder(graphics);
    int frameIndex = 36 + drivers[0].getPosition();
    // The marker, image 36 plus the position value, is centered on x and raised by twice the car's
    // anchor height (frame 1 when powerFlags bit 0 is set), 12 more pixels, and at least 24 more:
    // jumpHeight 200 adds 50, jumpHeight 40 still adds 24.
    graphics.drawImage(objectImages[frameIndex], drivers[0].screenX - imageCenters[(frameIndex << 1)], drivers[0].screenY - 2 * Vehicle.carAnchors[((drivers[0].powerFlags & 0x1) > 0 ? 1 : 0) * 2 + 1] - 12 - max(drivers[0].jumpHeight >> 2, 24), 0);
    // The item display and banner are drawn in screen coordinates.
    graphics.translate(-offsetX, -offsetY);
    drivers[0].paintItemHud(graphics);
    if (hudTimer > 0)
    {
      // The scenery clip is lifted so the banner can use the bottom strip.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (!paused)
      {
        hudTimer--;
      }

      // Redrawn only when hudText is a different String object or the banner has not been drawn
      // since initGame; otherwise the earlier pixels are kept.
      if ((lastHudText != hudText) || (!hudDrawn))
      {
        graphics.setFont(fonts[2]);
        // The banner is font height plus 15 high: with height 15 it is 30 pixels, and hudHeight
        // becomes 29.
        int hudH = getFontHeight(2) + 15;
        int hudY = offsetY + viewHeight - hudH;
        int hudX = centerX - stringWidth(2, hudText) / 2;
        drawProgressBar(graphics, 5, hudY + 9, viewWidth - 10, hudH);
        graphics.setColor(0);
        graphics.drawString(hudText, hudX, hudY + 12, 0);
        hudHeight = (hudH - 1);
        hudDrawn = true;
        lastHudText = hudText;
      }
    }
    else if (hudHeight > 0)
    {
      // Once the banner times out, the scenery covers the full view again.
      hudHeight = 0;
    }

    if (paused)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);

      // Three pause lines, each the first text variant that fits the view width.
      String s1 = getWrappedText(1, 0, 2, viewWidth);
      String s2 = getWrappedText(1, 1, 2, viewWidth);
      String s3 = getWrappedText(1, 2, 2, viewWidth);
      int fontH;
      // Box height is three and a half line steps plus 8: with font height 15, (18 * 7 >> 1) + 8 =
      // 71.
      int boxH = (((fontH = getFontHeight(2)) + 3) * 7 >> 1) + 8;
      int maxW;
      int boxW = Math.max(maxW = Math.max(stringWidth(2, s2), stringWidth(2, s3)), stringWidth(2, s1)) + 10;
      int boxY = centerY - (boxH >> 1);
      drawProgressBar(graphics, centerX - (boxW >> 1), boxY, boxW, boxH);
      boxY += 6;
      graphics.setFont(fonts[2]);
      graphics.setColor(0);
      graphics.drawString(s1, centerX - stringWidth(2, s1) / 2, boxY, 0);
      // The second line starts one and a half line steps below the first.
      int lineY = boxY + (3 + fontH) * 3 / 2;
      graphics.drawString(s2, centerX - maxW / 2, lineY, 0);
      graphics.drawString(s3, centerX - maxW / 2, lineY + (3 + fontH), 0);
    }
  }

  /**
   * Stops both thread loops, waits for a pending paint, frees race and menu data and tells the
   * platform the MIDlet is done; both exit methods run whatever the current mode.
   */
  public static final void shutdown()
  {
	allow_repaint = false;
    quitting = true;
    // serviceRepaints returns once any queued paint has finished, and with allow_repaint false
    // such a paint returns at once.
    canvas.serviceRepaints();
    gameThread = (initThread = null);
    canvas = null;
    exitGame();
    exitMenu();
    midlet.notifyDestroyed();
  }

  /**
   * Draws the loading screen: in state 1 the splash images on white, in state 0 the progress bar
   * and, after a failed build, the error text.
   */
  private static void renderLoading(Graphics graphics) throws Exception
  {
	graphics.setClip(0, 0, screenWidth, screenHeight);
	    
	switch (loadState)
	{
	  case 0:
	    int cx = screenWidth >> 1;
	    int cy = screenHeight >> 1;
	    // Bar height is 6/20 of the smaller half-dimension less 5: a 240 by 320 screen gives (120
	    // - 5) * 6 / 20 = 34.
	    int barH = (min(cx, cy) - 5) * 6 / 20;
	
	    loadProgress = Math.max(0, Math.min(100, loadProgress));
	    drawProgressBarPercent(graphics, 9, screenHeight - barH - 12, screenWidth - 18, barH, loadProgress);
	    if (!loadOk)
	    {
	      String errText = new StringBuffer().append("Error at ").append(loadProgress).append("%").toString();
	      int errW = Font.getDefaultFont().stringWidth(errText);
	      int errH = Font.getDefaultFont().getHeight();
	      graphics.setColor(16711680);
	      graphics.drawString(errText, cx - errW / 2, cy - errH / 2, 0);
	      break;
	    }
	    break;

	  case 1:
	    int fullW = screenWidth;
	    int fullH = screenHeight;
	    graphics.setColor(16777215);
	    graphics.fillRect(0, 0, screenWidth, screenHeight);
	    // From the second splash image on, the menu background is drawn centered and the splash
	    // image moves to the middle of the top half.
	    if ((loadStep > 1) && (uiImages != null) && (uiImages[0] != null))
	    {
	      Image image;
	      int width = (image = uiImages[0]).getWidth();
	      int height = image.getHeight();
	      graphics.drawImage(image, screenWidth - width >> 1, screenHeight - height >> 1, 0);
	      fullH >>= 1;
	    }
	    if (loadImage != null)
	    {
	      graphics.drawImage(loadImage, fullW - loadImage.getWidth() >> 1, fullH - loadImage.getHeight() >> 1, 0);
	    }
	  }
  }

  /**
   * Writes the text bytes in the platform encoding followed by a zero byte, the layout readString
   * expects.
   */
  public static final void writeString(OutputStream stream, String text) throws Exception
  {
    stream.write(text.getBytes());
    stream.write(0);
  }

  /**
   * Reads bytes up to a zero byte, turning each into the char with the same value 0..255.
   */
  public static final String readString(InputStream stream) throws Exception
  {
    byte[] buf = new byte[1];
    String text = "";
    while ((stream.read(buf, 0, 1) != 0) && (buf[0] != 0))
    {
      text = new StringBuffer().append(text).append((char)(buf[0] & 0xFF)).toString();
    }
    return text;
  }

  /**
   * Returns the grid byte under world point x, y from the first block whose 160-pixel area holds
   * it, or -1 when no block does.
   */
  public static final int sampleTerrain(int x, int y)
  {
    for (int i = 0; i < blockSpawns.length; i += 3)
    {
      int id = blockSpawns[i];
      int dx = blockSpawns[i + 1] - x;
      int dy = blockSpawns[i + 2] - y;
      // Block ids count from 1, so layer id - 1 holds the grid.
      int blockOffset = blockLayerSize * (id - 1);
      // -dx >> 4 is (x - block x) in 16-pixel cells: a block at 160 and x 200 give cell 2.
      int cellX = -dx >> 4;
      int cellY = -dy >> 4;

      if ((cellX >= 0) && (cellX < blockWidth) && (cellY >= 0) && (cellY < blockHeight))
      {
        return blockGrid[(blockOffset + cellY * blockWidth + cellX)];
      }
    }

    return -1;
  }

  /**
   * Draws the tiles of one block layer whose top-left is at screen x, y, treating a block as 10 by
   * 10 cells of 16 pixels and visiting only cells that can reach the clip.
   */
  public static final void drawBlock(Graphics graphics, int block, int x, int y, int clipW, int clipH)
  {
    int rowBase = block * blockLayerSize;
    int cellCols;
    // When the last column's left edge lies past the clip, columns stop at the clip edge: x 100
    // with clipW 176 gives (76 >> 4) + 1 = 5 columns.
    if (x + 160 - 16 < clipW)
    {
      cellCols = 10;
    }
    else
    {
      cellCols = (clipW - x >> 4) + 1;
    }

    int cellRows;
    if (y + 160 - 16 < clipH)
    {
      cellRows = 10;
    }
    else
    {
      cellRows = (clipH - y >> 4) + 1;
    }

    int startCol;
    // Blocks starting far left skip whole columns but keep three cells of margin, so a tile image
    // wider than a cell that starts off screen still reaches into view; x -100 skips 3 columns and
    // starts at -52.
    if (x > -48)
    {
      startCol = 0;
    }
    else
    {
      startCol = (-x >> 4) - 3;
      x += startCol * 16;
    }

    int startRow;
    if (y > -48)
    {
      startRow = 0;
    }
    else
    {
      startRow = (-y >> 4) - 3;
      y += startRow * 16;
    }

    int py = y;
    while (startRow < cellRows)
    {
      int px = x;
      int idx = rowBase + startRow * blockWidth + startCol;
      for (int c = startCol; c < cellCols; c++)
      {
        int blockId;
        // Bytes 0 and 1 draw nothing; values above 99 move down by 55 before indexing, so 110 uses
        // tile image 54.
        if ((blockId = blockGrid[idx]) > 1)
        {
          if (blockId > 99)
          {
            blockId -= 55;
          }
          Image image = environmentImages[(blockId - 1)];
          if (isVisible(clipW, clipH, px, py, image.getWidth(), image.getHeight()))
          {
            graphics.drawImage(environmentImages[(blockId - 1)], px, py, 0);
          }
        }
        idx++;
        px += 16;
      }
      startRow++;
      py += 16;
    }
  }

  /**
   * Fills the view with envColor, draws every tile block that overlaps it, then draws the scenery
   * listed in the 128-pixel zones the view covers.
   */
  public static final void drawScenery(Graphics graphics, int x, int y, int clipW, int clipH) throws Exception
  {
	  graphics.setColor(envColor);
	  graphics.setClip(0, 0, clipW, clipH);
	  graphics.fillRect(0, 0, clipW, clipH);

	  for (int i = 0; i < blockSpawns.length; i += 3)
	  {
	    int layer = blockSpawns[i + 0];
	    int bx = blockSpawns[i + 1] - x;
	    int by = blockSpawns[i + 2] - y;
	    if (isVisible(clipW, clipH, bx, by, 160, 160))
	    {
	      drawBlock(graphics, layer - 1, bx, by, clipW, clipH);
	    }
	  }

	  // The zone range reaches 32 pixels left and 48 up, so items whose zone starts just outside
	  // the view are still visited: camera x 300 with clipW 176 visits columns 2 and 3.
	  int minCol = Math.max(x - 32 >> 7, 0);
	  int minRow = Math.max(y - 48 >> 7, 0);
	  int maxCol = Math.min((x + clipW >> 7) + 1, zoneCols);
	  int maxRow = Math.min((y + clipH >> 7) + 1, zoneRows);

	  for (int row = minRow; row < maxRow; row++)
	  {
	    for (int col = minCol; col < maxCol; col++)
	    {

	      short[] zone;
	      if ((zone = zoneLists[(col + row * zoneCols)]) != null)
	      {
	        for (int j = 0; (j < zone.length) && (zone[j] != -1); j++)
	        {
	          short entry;
	          // Only primary registrations are drawn, so an item listed in several zones is drawn
	          // once.
	          if ((entry = zone[j]) < 1024)
	          {
	            int e = entry * 3;
	            int sceneryId = scenerySpawns[e];
	            int sx = scenerySpawns[(e + 1)] - x;
	            int sy = scenerySpawns[(e + 2)] - y;

	            byte w = sceneryWidths[(sceneryId - 1)];

	            // Type 10 is never drawn here.
	            if ((isVisible(clipW, clipH, sx, sy, w, w)) && (sceneryId != 10))
	            {
	              graphics.drawImage(sceneryImages[(sceneryId - 1)], sx, sy, 0);
	            }
	          }
	        }
	      }
	    }
	  }
  }


  /**
   * True when the w by h rectangle at x, y touches the area from 0, 0 to clipW, clipH; touching an
   * edge counts.
   */
  public static final boolean isVisible(int clipW, int clipH, int x, int y, int w, int h)
  {
    if ((y + h >= 0) && (clipH >= y) && (x + w >= 0) && (clipW >= x))
    {
      return true;
    }
    return false;
  }

  /**
   * Integer square root of the absolute value, rounded down, built bit by bit from the highest bit
   * whose square reaches it: for 50, bit climbs to 8, then 4, 2 and 1 are kept, giving 7.
   */
  public static long math_sqrt(long value)
  {
    long bit = 1;
    long root = 0;

    if (value < 0)
    {
      value = -value;
    }

    for (; bit * bit < value; bit <<= 1);
    for (; bit > 0; bit >>= 1)
    {
      long trial;
      if ((trial = root + bit) * trial <= value)
      {
        root += bit;
      }
    }

    return root;
  }

  /**
   * Returns a value in 0..limit - 1.
   */
  public static final int randomInt(int limit) {
    // Time trial and replay modes always get limit / 2, so these calls give the same result on
    // every run.
    if ((gameMode == 3) || (gameMode == 2))
    {
      return limit / 2;
    }
    // The unsigned 32-bit random value times limit, keeping the top 32 bits: 0x80000000 with limit
    // 6 gives 3.
    return (int)((random.nextInt() & 0xFFFFFFFFL) * limit >> 32);
  }

  public static final int abs(int value) {
    if (value < 0) return -value;
    return value;
  }
  
  public static final int min(int a, int b) {
    if (a < b) return a;
    return b;
  }
  
  public static final int max(int a, int b) {
    if (a > b) return a;
    return b;
  }
  
  public static final int sign(int value)
  {
    if (value > 0) return 1;
    if (value == 0) return 0;
    return -1;
  }

  /**
   * Length of (dx, dy), rounded down.
   */
  public static final int distance(int dx, int dy)
  {
    return (int)math_sqrt(dx * dx + dy * dy);
  }

  /**
   * Limits value to the range -limit..limit.
   */
  public static final int clamp(int value, int limit)
  {
    if (value > limit) return limit;
    if (value < -limit) return -limit;
    return value;
  }

  /**
   * Returns the first variant of an entry, the text before char 1; "-" when no text is loaded and
   * "--" when the set is not loaded.
   */
  public static final String getLanguageText(int set, int index)
  {
    if (languageText == null) return "-";
    if (languageText[set] == null) return "--";
    int sep;
    if ((sep = languageText[set][index].indexOf(1)) > 0)
    {
      return languageText[set][index].substring(0, sep);
    }
    return languageText[set][index];
  }

  public static final String getWrappedText(int set, int index, int font, int maxWidth)
  {
    try
    {
      if (languageText == null) return "-";
      if (languageText[set] == null) return "--";
      int sep;
      // variants are separated by char 1; the first one that fits is used
      if ((sep = languageText[set][index].indexOf(1)) > 0)
      {
        int start = 0;
        do {
          if (stringWidth(font, languageText[set][index].substring(start, sep)) <= maxWidth)
          {
            return languageText[set][index].substring(start, sep);
          }
          start = sep + 1;
        }
        while ((sep = languageText[set][index].indexOf(1, start)) >= 0);

        // When no variant fits, the last one is used anyway.
        return languageText[set][index].substring(start);
      }
      return languageText[set][index];
    }
    catch (Exception e1)
    {
      // A failed lookup returns set:index:exception text for display instead of throwing.
      return new StringBuffer().append(set).append(":").append(index).append(":").append(e1).toString();
    }
  }

  /**
   * Splits text into lines that fit maxWidth in the given font, breaking at spaces and forcing
   * breaks at "%n" or a newline.
   */
  public static final String[] wrapText(String text, int font, int maxWidth)
  {
    Vector lines = new Vector();
    String current = "";
    while (text.length() > 0) {
      int start, end;
      // Leading spaces are skipped: for "  ab cd" start ends at 2, the word is "ab" and " cd"
      // remains.
      for (start = 0; (end = text.indexOf(' ', start)) == start; start++);
      if (end == -1)
      {
        end = text.length();
      }
      String word = text.substring(start, end);
      text = text.substring(end);

      int forced = 0;

      int pos;
      // Text after the break marker goes back in front of the rest, and the line ends after this
      // word.
      if ((pos = word.indexOf("%n")) != -1) {
        text = new StringBuffer().append(word.substring(pos + 2)).append(text).toString();
        word = word.substring(0, pos);
        forced = 1;
      } else {
        int pos2;
        if ((pos2 = word.indexOf("\n")) != -1) {
          text = new StringBuffer().append(word.substring(pos2 + 1)).append(text).toString();
          word = word.substring(0, pos2);
          forced = 1;
        }
      }

      // A single '_' becomes a space, so a word can hold spaces without being split.
      for (int c = 0; c < word.length(); c++) {
        if (word.charAt(c) == '_') {
          int ch = 32;
          if ((c < word.length() - 1) && (word.charAt(c + 1) == '_')) {
            ch = 95;
          }
          word = new StringBuffer().append(word.substring(0, c)).append((char)ch).append(word.substring(c + 1)).toString();
        }
      }

      // A word that would overflow starts a new line; the width test always includes a joining
      // space.
      if ((stringWidth(font, new StringBuffer().append(current).append(" ").append(word).toString())) > maxWidth) {
        lines.addElement(current);
        current = word;
      } else {
        current = new StringBuffer().append(current).append(current.length() > 0 ? " " : "").append(word).toString();
      }

      if (forced != 0)
      {
        lines.addElement(current);
        current = "";
      }

    }

    if (current.length() != 0)
    {
      lines.addElement(current);
    }

    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }

  /**
   * Every font is treated as 15 pixels high.
   */
  public static final int getFontHeight(int font)
  {
    return 15;
  }

  public static final int stringWidth(int font, String text)
  {
    return fonts[font].stringWidth(text);
  }

  /**
   * Builds and caches one of three system fonts; font 0 is bold, while fonts 1 and 2 get the same
   * plain font.
   */
  public static final void loadFont(int font)
  {
    Font f = null;
    if (fonts == null)
    {
      fonts = new Font[3];
    }
    if (fonts[font] != null)
    {
      return;
    }

    switch (font) {
    case 0:
      // 64, 1 and 8 are the MIDP constants for proportional face, bold style and small size.
      f = Font.getFont(64, 1, 8);
      break;
    case 1:
      f = Font.getFont(64, 0, 8);
      break;
    case 2:
      f = Font.getFont(64, 0, 8);
    }

    fonts[font] = f;
  }

  /**
   * Reads only the requested text set from the language file, skipping the others and keeping
   * entries already loaded; a missing file or read error leaves the text as it was.
   */
  public static final void loadLanguage(int set) throws Exception
  {
    try
    {
      DataInputStream stream;
      if ((stream = GameCanvasScreen.openResource("/lang.bin")) == null) return;
      // File layout: a set count byte, then per set an unsigned short count followed by that many
      // zero-terminated strings.
      short sets = (short)stream.readUnsignedByte();
      // The outer array is sized on first use and kept, so a later call adds its set beside those
      // already loaded.
      if (languageText == null)
      {
        languageText = new String[sets][];
      }
      for (byte s = 0; s < sets; s++)
      {
        int count = stream.readUnsignedShort();
        if ((languageText[s] == null) && (set == s))
        {
          languageText[s] = new String[count];
        }
        for (int i = 0; i < count; i++)
        {
          if ((set == s) && (languageText[s][i] == null))
          {
            languageText[s][i] = readString(stream);
          }
          else
          {
            readString(stream);
          }

        }

      }

      stream.close();
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * Appends one input to the recording as (value, count) pairs that follow the leading track byte.
   * Example: after startRecording, the inputs 5, 5, 5, 2 leave the buffer as track, 5, 3, 2, 1.
   * The count byte is read as unsigned, and once it holds 255 the next equal input opens a fresh
   * pair for the same value.
   */
  public static final byte recordDriverInput(byte input)
  {
    // run-length encoding: value byte followed by repeat count
    if ((input == recordLast) && ((recordBuffer[(recordPos - 1)] & 0xFF) != 255))
    {
      recordBuffer[(recordPos - 1)] = (byte)(recordBuffer[(recordPos - 1)] + 1);
    }
    else
    {
      recordBuffer[(recordPos++)] = input;
      recordLast = input;
      recordBuffer[(recordPos++)] = 1;
    }
    return input;
  }

  /**
   * The first byte always holds the track number. saveChallenge builds the record name from it
   * and actionGhostMenu compares it with selectedTrack. recordLast starts at -1 so that the first
   * input opens a new pair.
   */
  public static final void startRecording(int size)
  {
    recordBuffer = new byte[size];
    recordLast = -1;
    recordPos = 0;
    recordBuffer[(recordPos++)] = (byte)selectedTrack;
  }

  /**
   * Returns a copy trimmed to the bytes written, or null when nothing is recording, and ends the
   * recording.
   */
  public static final byte[] stopRecording()
  {
    if (recordBuffer == null) return null;

    byte[] result = new byte[recordPos];
    for (int i = 0; i < recordPos; i++)
    {
      result[i] = recordBuffer[i];
    }

    recordBuffer = null;
    return result;
  }

  public static final void startPlayback(byte buffer[])
  {
    playbackPos = 0;
    playbackRun = 0;
    playbackBuffer = buffer;
    // Playback starts after the track byte, with no run pending, so the first call reads a pair.
    playbackPos += 1;
  }

  /**
   * Returns the next recorded input by expanding (value, count) pairs: track, 5, 3, 2, 1 yields 5,
   * 5, 5, 2 and then 0 once the buffer is used up.
   */
  public static final byte nextPlaybackByte()
  {
    if (playbackPos == playbackBuffer.length)
    {
      return 0;
    }

    if ((playbackRun & 0xFF) == 0)
    {
      playbackValue = playbackBuffer[(playbackPos++)];
      playbackRun = playbackBuffer[(playbackPos++)];
    }

    playbackRun = (byte)(playbackRun - 1);
    return playbackValue;
  }

  /**
   * Reads one track from the track file: environment, tile block placements, scenery, spawn points
   * and the closed waypoint path.
   */
  public static final void loadTrack(int track) throws Exception
  {
    DataInputStream stream;
    // The first byte is the track count, expected to be 9.
    if (9 != (stream = GameCanvasScreen.openResource("/t.bin")).readByte())
    {
      System.err.println("Warning! track_count nof_tracks in t.bin differ!");
    }
    stream.skip(track * 2);
    // Offsets count from the file start, and 2 * track + 3 bytes have been read by now: for track
    // 2 with offset O, 7 bytes are read and O - 7 more are skipped, landing at O.
    stream.skip(stream.readUnsignedShort() - track * 2 - 3);

    byte envByte = stream.readByte();

    int[] blockSpawnList = new int[stream.readUnsignedByte() * 3];

    for (int i = 0; i < blockSpawnList.length; i += 3)
    {
      blockSpawnList[(i + 0)] = stream.readUnsignedByte();
      if (blockSpawnList[(i + 0)] > blockGrid.length / blockLayerSize)
      {
        System.err.println("invalid block id");
      }
      // Block positions are stored in 16-pixel units.
      blockSpawnList[(i + 1)] = (stream.readUnsignedByte() << 4);
      blockSpawnList[(i + 2)] = (stream.readUnsignedByte() << 4);
    }

    // Scenery sits on a cellW-wide grid of 16-pixel cells starting at originX, originY.
    int cellW = stream.readUnsignedByte();
    int cellH = stream.readUnsignedByte();
    int originX = stream.readUnsignedByte() << 4;
    int originY = stream.readUnsignedByte() << 4;

    scenerySpawns = new int[stream.readUnsignedShort() * 3];

    int runningCol = 0;
    for (int i = 0; i < scenerySpawns.length; i += 3) {
      // Each entry gives a skip from the previous cell: with cellW 10, skips 3 then 0 place items
      // in row 0 at columns 3 and 4.
      runningCol += stream.readUnsignedByte();
      int sceneryType = stream.readUnsignedByte();

      int row;
      if ((row = runningCol / cellW) > cellH)
      {
        System.err.println("invalid scenery data"); }
      int col = runningCol % cellW;

      // The running cell moves past the cell just filled, so a skip of 0 means the very next cell.
      runningCol++;
      scenerySpawns[(i + 0)] = sceneryType;
      scenerySpawns[(i + 1)] = originX + (col << 4);
      scenerySpawns[(i + 2)] = originY + (row << 4);
    }

    int vehicleCount;
    int[][] vehicleList = new int[vehicleCount = stream.readUnsignedShort()][3];
    for (int i = 0; i < vehicleCount; i++)
    {
      vehicleList[i][0] = stream.readUnsignedByte();
      vehicleList[i][1] = stream.readUnsignedShort();
      vehicleList[i][2] = stream.readUnsignedShort();
    }

    int startX = stream.readUnsignedShort();
    int startY = stream.readUnsignedShort();

    pointCount = stream.readUnsignedByte();
    // pointCount + 1 triples: the start point, pointCount - 1 points from the deltas, and the
    // start again to close the loop.
    trackPath = new short[(pointCount + 1) * 3];

    int pi = 0;
    int px = startX;
    int py = startY;
    trackPath[(pi++)] = (short)px;
    trackPath[(pi++)] = (short)py;
    trackPath[(pi++)] = 0;

    short length = 0;
    for (int i = 0; i < pointCount - 1; i++) {
      // Deltas are signed bytes in 16-pixel units, from -2048 to 2032 pixels per axis.
      int dx = stream.readByte() * 16;
      int dy = stream.readByte() * 16;
      px += dx;
      py += dy;
      length = (short)(length + distance(dx, dy));
      trackPath[(pi++)] = (short)px;
      trackPath[(pi++)] = (short)py;
      trackPath[(pi++)] = length;
    }

    // The total adds the closing segment back to the start.
    short total = (short)(length + distance(startX - px, startY - py));
    trackPath[(pi++)] = (short)startX;
    trackPath[(pi++)] = (short)startY;
    trackPath[pi] = total;
    trackLength = total;

    short firstX = trackPath[0];
    short firstY = trackPath[1];

    // Halved because initGame doubles startRotation to index a rotationTable pair.
    startRotation = (Vehicle.angleTo(trackPath[3] - firstX, trackPath[4] - firstY) >> 1);
    environment = envByte;
    blockSpawns = blockSpawnList;
    vehicleSpawns = vehicleList;

    stream.close();
  }

  /**
   * Returns the bytes of entry index of the menu asset file.
   */
  public static final byte[] loadMenuAsset(int index) throws Exception
  {
    return loadEntry(GameCanvasScreen.openResource("/mn.bin"), index);
  }
  
  /**
   * Reads a count byte, then per image an unsigned short size and its bytes; size 0 leaves that
   * image null.
   */
  public static final Image[] readImages(DataInputStream stream) throws Exception {
    int count;
    Image[] images = new Image[count = stream.readUnsignedByte()];
    for (int i = 0; i < count; i++)
    {
      int size;
      if ((size = stream.readUnsignedShort()) > 0)
      {
        byte[] bytes = new byte[size];
        stream.readFully(bytes, 0, size);
        images[i] = GameCanvasScreen.loadCachedImage(bytes, 0, size);
        System.gc();
      }
    }
    return images;
  }

  /**
   * Skips sized entries until index and returns its bytes, or null when index is at or past the
   * count.
   */
  public static final byte[] loadEntry(DataInputStream stream, int index) throws Exception
  {
    byte[] bytes = null;
    int count = stream.readUnsignedByte();
    for (int i = 0; i < count; i++)
    {
      int size = stream.readUnsignedShort();
      if (i == index)
      {
        bytes = new byte[size];
        stream.readFully(bytes, 0, size);
        break;
      }
      stream.skip(size);
    }
    stream.close(); 
    return bytes;
  }

  /**
   * Sizes every object array by objectCapacity and the cell counts by objectCount, so all
   * allocObject calls must come first.
   */
  public static final void allocateObjects() {
    objectType = new byte[objectCapacity];
    objectFlags = new byte[objectCapacity];
    objectAnim = new int[objectCapacity];
    objectTarget = new int[objectCapacity];
    objectX = new int[objectCapacity];
    objectY = new int[objectCapacity];
    objectVx = new int[objectCapacity];
    objectVy = new int[objectCapacity];
    objectState = new long[objectCapacity];
    objectFrame = new int[objectCapacity];
    objectLinkTarget = new byte[objectCapacity];

    objectsUsed = 0;
    objectOrder = new byte[objectCapacity];
    objectLinks = new short[objectCapacity];
    objectCellCount = new byte[objectCount];

    // objectOrder starts as 0, 1, 2 and so on, so slots are handed out in order.
    for (byte b = 0; b < objectCapacity; b = (byte)(b + 1))
    {
      objectOrder[b] = b;
    }

    System.gc();
  }

  public static final void freeObjects() {
    objectCapacity = 0;
    objectFlags = null;
    objectX = null;
    objectVy = null;
    objectVx = null;
    objectY = null;
    objectState = null;
    objectFrame = null;
    objectAnim = null;
    objectTarget = null;
    objectType = null;
    objectsUsed = 0;
    objectCount = 0;
    objectOrder = null;
  }

  /**
   * Reserves count slots in a new cell and returns the handle (cell << 8) | count, keeping one
   * byte of each: the third call with count 4 returns 0x0204.
   */
  public static final short allocObject(int count) {
    short id = objectCount++;
    objectCapacity += count;
    return (short)((id & 0xFF) << 8 | count & 0xFF);
  }

  /**
   * Puts an object in the next free slot of the cell named by cellInfo, with kind as its behavior
   * code, and returns the slot, or -1 when that cell is full.
   */
  public static final int spawnObject(short cellInfo, byte kind, int reserved, int x, int y, long state)
  {
    char cell = (char)((cellInfo & 0xFF00) >> 8);
    if (objectCellCount[cell] < (char)(cellInfo & 0xFF))
    {
      objectCellCount[cell]++;
      byte slot = objectOrder[objectsUsed];
      // The slot's position in objectOrder and its cell are recorded for removeObject.
      objectLinks[slot] = (short)(objectsUsed | cell << 8);
      objectsUsed += 1;
      objectX[slot] = x;
      objectY[slot] = y;
      objectVx[slot] = 0;
      objectVy[slot] = 0;
      objectFlags[slot] = kind;
      // Anim and frame -1 keep the object undrawn and without shadow until its update assigns
      // them.
      objectAnim[slot] = -1;
      objectTarget[slot] = 0;
      objectState[slot] = state;
      objectType[slot] = 0;
      objectLinkTarget[slot] = -1;
      objectFrame[slot] = -1;
      return slot;
    }

    return -1;
  }

  /**
   * Updates every live object once: applies its velocity, then dispatches on its flags value.
   * usedNow snapshots the count, and the index is shifted by the change in objectsUsed; the shift
   * is zero unless an update removes an object, which moves the last live slot into the freed
   * position. The bound stays usedNow, so the shifted index still ends at the last live slot.
   */
  public static final void updateObjects()
  {
    byte usedNow = objectsUsed;
    for (int i = 0; i < usedNow; i++)
    {
      int slot = objectOrder[(i + (objectsUsed - usedNow))] & 0xFF;
      objectX[slot] += objectVx[slot];
      objectY[slot] += objectVy[slot];
      switch (objectFlags[slot])
      {
      case 11:
        updateTrap(slot, (byte)11);
        break;

      case 6:
        updateTrap(slot, (byte)6);
        break;

      case 13:
        updateWalker(slot);
        break;

      case 18:
        updateIdle(slot);
        break;

      case 12:
        updateBouncy(slot);
        break;

      case 4:
        updateNpc(slot);
        break;

      case 19:
        updateStartLine(slot, 1);
        break;

      case 20:
        updateStartLine(slot, 0);
        break;

      case 14:
      case 15:
      case 16:
      case 17:
        updatePickup(slot, objectFlags[slot]);
        break;

      case 100:
        // For floating pickups the low state byte is the spawn kind, mapped to its image below.
        int kind = (int)(objectState[slot] & 0xFF);

        // objectAnim is the hover height and swings between 80 and 120 in steps of 2.
        // drawObjectSprites lifts the sprite by objectAnim >> 3, which is 10 to 15 pixels.
        if (objectAnim[slot] == -1)
        {
          objectAnim[slot] = (randomInt(40) + 80);
          objectTarget[slot] = ((randomInt(2) == 0 ? -2 : 2));
        }

        objectAnim[slot] += objectTarget[slot];
        if ((objectAnim[slot] > 120) || (objectAnim[slot] < 80))
        {
          objectTarget[slot] *= -1;
        }
        switch (kind)
        {
        case 1:
          objectFrame[slot] = 0;
          break;

        case 2:
          objectFrame[slot] = 1;
          break;

        case 3:
          objectFrame[slot] = 2;
          break;

        case 7:
          objectFrame[slot] = 6;
          break;

        case 8:
          objectFrame[slot] = 7;
          break;

        case 9:
          objectFrame[slot] = 8;
          break;

        case 13:
          objectFrame[slot] = 34;
        }

        updateSpawner(slot);
        break;

      case 5:
      case 21:
        updateAnimal(slot, objectFlags[slot]);
        break;

      case 101:
        updateEffect(slot);
        break;

      case 102:
        updateFlash(slot);
      }
    }
  }

  /**
   * Frees a slot by swapping it with the last live entry of objectOrder, so live slots stay packed
   * at the front and the freed slot is the next one spawnObject hands out; -1 is ignored.
   */
  public static final void removeObject(int slot)
  {
    if (slot == -1)
    {
      return;
    }

    int cellIndex = objectLinks[slot] & 0xFF;
    int cell = objectLinks[slot] >> 8 & 0xFF;
    objectsUsed -= 1;
    // With 5 live and the removed slot at position 1, positions 1 and 4 swap and 4 remain live;
    // when the removed slot was last, nothing moves.
    if ((objectsUsed > 0) && (cellIndex < objectsUsed))
    {
      byte first = objectOrder[cellIndex];
      byte last = objectOrder[objectsUsed];
      objectOrder[cellIndex] = last;
      objectOrder[objectsUsed] = first;
      // The moved slot's link is updated to its new position.
      objectLinks[objectOrder[cellIndex]] = (short)(objectLinks[objectOrder[cellIndex]] & 0xFF00 | cellIndex & 0xFF);
    }
    // Flags 0 makes updateObjects skip the slot.
    objectFlags[slot] = 0;
    objectCellCount[cell] = (byte)(objectCellCount[cell] - 1);
  }

  /**
   * Draws a shadow under each live object that has a frame and a height other than -1: image 24
   * for lifted objects, image 32 for those below -1.
   */
  public static final void drawObjectShadows(Graphics graphics, int x, int y) {
    for (int i = 0; i < objectsUsed; i++)
    {
      int slot = objectOrder[i] & 0xFF;
      if ((objectAnim[slot] != -1) && (objectFrame[slot] != -1))
      {
        int imageIndex = objectAnim[slot] > -1 ? 24 : 32;
        byte hw = imageCenters[(imageIndex << 1)];
        byte hh = imageCenters[(imageIndex << 1) + 1];
        int sx = objectX[slot] - x - hw;
        int sy = objectY[slot] - y - hh;
        if (isVisible(viewWidth, viewHeight, sx, sy, hw << 1, hh << 1))
        {
          graphics.drawImage(objectImages[imageIndex], sx, sy, 0);
        }
      }
    }
  }

  /**
   * Adds each live object of the given layer to the draw list, keyed by its screen y.
   */
  public static final void drawObjectSprites(Graphics graphics, int layer, int x, int y)
  {
    for (int i = 0; i < objectsUsed; i++)
    {
      int slot = objectOrder[i] & 0xFF;
      if ((objectFrame[slot] != -1) && (objectType[slot] == layer))
      {
        byte hw = imageCenters[(objectFrame[slot] << 1)];
        byte hh = imageCenters[((objectFrame[slot] << 1) + 1)];
        int sx = objectX[slot] - x - hw;
        // Lifted sprites rise by objectAnim >> 3, standing ones (-2) by half their height so their
        // base sits on the position, and the rest stay centered.
        int sy = objectY[slot] - y - hh - (objectAnim[slot] > -1 ? objectAnim[slot] >> 3 : 
          objectAnim[slot] == -2 ? hh : 0);
        Image image;
        if ((image = objectImages[objectFrame[slot]]) == null)
        {
          System.err.println(new StringBuffer().append("Warning! Image ").append(objectFrame[slot]).append(" is used and is null!").toString());
        }

        // A pending sound plays once, the first time the sprite is stored in the draw list.
        if ((zOrderInsert(objectY[slot] - y, image, sx, sy)) && (objectLinkTarget[slot] != -1))
        {
          GameCanvasScreen.playTrack(objectLinkTarget[slot], false);
          objectLinkTarget[slot] = -1;
        }
      }
    }
  }

  /**
   * Spawns every track spawn point into the objectTail cell; kinds 1, 2, 3, 7, 8, 9 and 13 become
   * floating pickups (behavior 100 with the kind in the state), and every other kind uses its own
   * number as behavior code.
   */
  public static final void spawnTrackObjects()
  {
    for (int i = 0; i < vehicleSpawns.length; i++)
    {
      int kind = vehicleSpawns[i][0];
      int sx = vehicleSpawns[i][1];
      int sy = vehicleSpawns[i][2];
      byte group;
      switch (kind)
      {
      case 1:
      case 2:
      case 3:
      case 7:
      case 8:
      case 9:
      case 13:
        group = 1;
        break;

      default:
        group = 3;
      }

      randomInt(pointCount);
      long l = 0L;
      switch (group)
      {
      case 1:
      case 2:
        group = 100;
        l = kind & 0xFF;
        break;

      case 3:
        group = (byte)kind;
      }

      spawnObject(objectTail, group, 1000, sx, sy, l);
    }
  }

  /**
   * Returns the first driver, from index from on, whose position lies strictly within radius
   * pixels of the object, or -1; driver positions are in 32nds of a pixel, hence >> 5, and radius
   * 15 compares against 225.
   */
  private static int findNearestDriver(int slot, long radius, int from) {
    long radiusSq = radius * radius;

    // Callers pass the last hit plus 1 to visit every driver in range in turn.
    for (; from < drivers.length; from++) {
      long dxs;
      long dx2 = (dxs = objectX[slot] - (drivers[from].posX >> 5)) * dxs;
      long dys;
      long dy2 = (dys = objectY[slot] - (drivers[from].posY >> 5)) * dys;
      if (dx2 + dy2 < 0L)
      {
        System.err.println("WARNING! Distance formula failes! (game_object_proximity_driver_square)");
      }
      if (dx2 + dy2 < radiusSq)
      {
        return from;
      }
    }

    return -1;
  }

  /**
   * Hands a pickup's effect to the first driver within 15 pixels during a race and then removes
   * the pickup.
   */
  public static final void updateSpawner(int slot)
  {
    int state = (int)(objectState[slot] & 0xFF);
    int nearest = findNearestDriver(slot, 15L, 0);

    int action = -1;
    if ((nearest != -1) && (raceActive))
    {
      Vehicle driver;
      // A driver in action state 4 cannot take kinds 3, 7 and 1, yet the pickup is still removed.
      if ((((driver = drivers[nearest]).actionState == 4) && (state != 3) && (state != 7) && (state != 1)) || (driver.actionState != 4))
      {
        // Any pickup taken first clears the held item; kinds 5, 21, 9 and 13 then set a new one.
        driver.heldItem = -1;
        switch (state)
        {
        case 3:
          action = 4;
          driver.triggerAction(3, -1);
          break;
        case 5:
          action = 8;
          driver.heldItem = 5;
          break;
        case 21:
          action = 8;
          driver.heldItem = 21;
          break;
        case 7:
          action = 11;
          driver.triggerAction(5, -1);
          break;
        case 8:
          driver.triggerAction(4, -1);
          break;
        case 9:
          action = 12;
          driver.heldItem = 9;
          break;
        case 13:
          action = 12;
          driver.heldItem = 13;
          break;
        case 1:
          action = 11;
          driver.triggerAction(8, -1);
          break;
        case 2:
          action = 7;
          driver.triggerAction(6, -1);
          break;
        case 4:
          action = 11;
          break;
        }

        // Sounds play only for driver 0 and only for kinds that set one; kind 8 sets none.
        if ((nearest == 0) && (action > 0))
        {
          GameCanvasScreen.playTrack(action, false);
        }
      }
      removeObject(slot);
    }
  }

  /**
   * Moves a hopping walker along the waypoints or toward the closest driver within 100 pixels,
   * catches a driver that comes close, and removes itself when its timer ends.
   */
  public static final void updateWalker(int slot)
  {
    // State bits: 0-3 the driver it ignores, 4-15 the trackPath index it heads for, 16-31 the
    // timer, 32-35 the step.
    byte ignoredDriver = (byte)(objectState[slot] & 0xF);
    int route = (int)(objectState[slot] >> 4 & 0xFFF);
    short timer = (short)(objectState[slot] >> 16 & 0xFFFF);
    byte step;
    switch (step = (byte)(objectState[slot] >> 32 & 0xFF))
    {
    case 0:
      objectFrame[slot] = 15;
      timer = 300;
      step++;
      // The route index moves one value forward and wraps to stay inside trackPath.
      route -= 5;
      objectTarget[slot] = 50;
      route += 6;
      if (route >= trackPath.length)
      {
        route -= trackPath.length;
      }

    case 1:
      // Frames cycle 12, 15, 19 once per drawn frame.
      if (drawingWorld)
      {
        if (objectFrame[slot] == 12)
        {
          objectFrame[slot] = 15; } else {
          if (objectFrame[slot] == 15)
          {
            objectFrame[slot] = 19; } else
            objectFrame[slot] = 12;
        }
      }
      // objectTarget is vertical speed, lowered by 7 each step, and objectAnim the height: after a
      // bounce resets them to speed 50 and height 0, the height goes 43, 79, 108, 130, peaks at
      // 154 and falls.
      objectTarget[slot] -= 7;
      objectAnim[slot] += objectTarget[slot];
      if (objectAnim[slot] < 0)
      {
        objectTarget[slot] = 50;
        objectAnim[slot] = 0;
      }

      if (--timer < 5)
      {
        step++;
      }

      int di = 0;
      int nearestI = -1;
      // The first driver found becomes nearest whatever its distance, since nearestD matters only
      // for later comparisons.
      int nearestD = 70;
      int searching = 1;
      do
      {
        if ((di = findNearestDriver(slot, 100L, di)) == -1) {
          searching = 0;
        } else if (di != ignoredDriver)
        {
          int dxw;
          int dyw;
          int d2 = (dxw = objectX[slot] - (drivers[di].posX >> 5)) * dxw + (dyw = objectY[slot] - (drivers[di].posY >> 5)) * dyw;
          if ((nearestI == -1) || (d2 < nearestD))
          {
            nearestI = di; nearestD = d2;
          }
          // A squared distance under 15 catches the driver, who gets action 11, and the walker
          // moves to its last step.
          if ((d2 < 15) && (drivers[di].actionState != 4))
          {
            drivers[di].triggerAction(11, slot);
            step = 2;
          }
        }
        di++;  }
      while (searching != 0);
      int wx = objectX[slot];
      int wy = objectY[slot];
      int dxt;
      int dyt;
      if (nearestI == -1)
      {
        short tx = trackPath[route];
        short ty = trackPath[(route + 1)];
        dxt = tx - wx;
        dyt = ty - wy;
        // Within the square root of 200, about 14 pixels, of the waypoint it moves on to the next
        // triple.
        if (dxt * dxt + dyt * dyt < 200)
        {
          route += 3;
        }
        if (route >= trackPath.length)
        {
          route -= trackPath.length;
        }
      }
      else
      {
        int tdx = drivers[nearestI].posX >> 5;
        int tdy = drivers[nearestI].posY >> 5;
        dxt = tdx - wx; dyt = tdy - wy;
      }
      int heading = Vehicle.angleTo(dxt, dyt);
      // Velocity blends toward the heading vector divided by 16: new = (2 * old + v) >> 2, so with
      // v 15 it goes 3, 5, 6 and stays at 6.
      objectVx[slot] = (objectVx[slot] << 1) + (rotationTable[heading] >> 4) >> 2;
      objectVy[slot] = (objectVy[slot] << 1) + (rotationTable[(heading + 1)] >> 4) >> 2;
      break;
    // Last step: shown still and removed when the timer reaches 0.
    case 2:
      objectFrame[slot] = 15;
      if (--timer == 0)
      {
        removeObject(slot);
      }
    }
    objectState[slot] = (ignoredDriver & 0xF | (route & 0xFFF) << 4 | (long)timer << 16 | (step & 0xFL) << 32);
  }

  /**
   * Walks an animal back and forth, turning when it enters a blocking scenery footprint or meets a
   * driver with power bit 0 set, and knocking the other drivers it reaches.
   */
  public static final void updateAnimal(int slot, int kind)
  {
    // State bits: 0 a flag that setup clears for kind 5, 1 set once setup is done, 10-17 the
    // turn-lock timer.
    byte flagA = (byte)(objectState[slot] & 1L);
    byte flagB = (byte)(objectState[slot] >> 1 & 1L);
    int timer = (byte)(objectState[slot] >> 10 & 0xFFL);
    switch (flagB)
    {
    case 0:
      objectFrame[slot] = 4;
      objectAnim[slot] = -2;
      flagB += 1;
      // Kind 5 walks down 2 pixels per step, other kinds walk right.
      if (kind == 5)
      {
        flagA = 0;
        objectVy[slot] = 2;
        break;
      }
      objectVx[slot] = 2;
      break;

    case 1:
      if (drawingWorld)
      {
        if (objectFrame[slot] == 4)
        {
          objectFrame[slot] = 17; } else {
          objectFrame[slot] = 4;
        }
      }
      int near = 0; int nearFlag = 0;
      int cellX = objectX[slot] >> 7;
      int cellY = objectY[slot] >> 7;
      short[] zone;
      if ((cellX >= 0) && (cellY >= 0) && (cellX < zoneCols) && (cellY < zoneRows))
      {
        if ((zone = zoneLists[(cellX + cellY * zoneCols)]) != null)
        {
          for (int j = 0; (j < zone.length) && (zone[j] != -1); j++) {
            int entry;
            if ((entry = zone[j]) >= 1024) entry -= 1024;
            int e = entry * 3;
            int sid = scenerySpawns[e];
            int sx = scenerySpawns[(e + 1)];
            int sy = scenerySpawns[(e + 2)];
            byte sw = sceneryWidths[(sid - 1)];
            // Types 2, 3, 4 and types above 10 do not block; the footprint is the item's width
            // square, widened by 3 pixels at each side and 2 at the bottom.
            if ((sid != 2) && (sid != 3) && (sid != 4) && (sid <= 10) && (objectX[slot] > sx - 3) && (objectX[slot] < sx + sw + 3) && (objectY[slot] > sy) && (objectY[slot] < sy + sw + 2))
            {
              near = 1;
              nearFlag = 10;
            }
          }
        }
      }
      int di = 0;
      int searching = 1;
      do
      {
        // A driver found within 25 pixels without power bit 0 is searched again at 18 pixels, so
        // unpowered drivers must come closer.
        if (((di = findNearestDriver(slot, 25L, di)) != -1) && ((drivers[di].powerFlags & 0x1) != 1))
        {
          di = findNearestDriver(slot, 18L, di);
        }
        if (di == -1) {
          searching = 0;
        } else {
          // Unpowered drivers reached get action 7 unless already in state 7 or 4; a powered
          // driver only makes the animal turn.
          if ((drivers[di].actionState != 7) && ((drivers[di].powerFlags & 0x1) == 0) && (drivers[di].actionState != 4))
          {
            drivers[di].triggerAction(7, -1);
          }
          else if ((di > -1) && ((drivers[di].powerFlags & 0x1) == 1))
          {
            near = 1;
            nearFlag = 10;
          }
        }
        di++; } while (searching != 0);
      // Turning sets a 10-step lock, so the animal can walk out before it may turn again.
      if ((timer == 0) && (near != 0))
      {
        objectVy[slot] = (-objectVy[slot]);
        objectVx[slot] = (-objectVx[slot]);
        timer = nearFlag;
        break;
      }
      if (timer > 0)
      {
        timer--;
      }
      break;

    }
    objectState[slot] = (flagA & 0x1 | (flagB & 0x1) << 1 | (timer & 0xFFL) << 10);
  }

  /**
   * Walks a figure between jittered points near the waypoints, forward or backward along the
   * track, hitting drivers within 12 pixels during a race.
   */
  public static final void updateNpc(int slot)
  {
    // State bits: 0-7 animation tick, 8-11 phase, 12-23 waypoint number, 24-39 target x, 40-55
    // target y, 56-59 direction, 60-63 kept as read.
    byte animTick = (byte)(objectState[slot] & 0xFF);
    byte phase = (byte)(objectState[slot] >> 8 & 0xF);
    short point = (short)(objectState[slot] >> 12 & 0xFFF);
    int targetX = (short)(objectState[slot] >> 24 & 0xFFFF);
    int targetY  = (short)(objectState[slot] >> 40 & 0xFFFF);
    byte direction = (byte)(objectState[slot] >> 56 & 0xF);
    byte spare = (byte)(objectState[slot] >> 60 & 0xF);
    switch (phase)
    {
    case 0:
      // Height 120 lifts the sprite 15 pixels and gives it a shadow.
      objectAnim[slot] = 120;
      objectVx[slot] = -1;
      objectVy[slot] = 0;
      objectFrame[slot] = 3;
      phase++;
      animTick = 0;
      point = (short)randomInt(pointCount);
      targetX = trackPath[(point * 3)];
      targetY = trackPath[(point * 3 + 1)];
      objectX[slot] = targetX;
      objectY[slot] = targetY;
      direction = (byte)randomInt(2);
      break;

    case 1:
      // The tick runs 1 to 20, showing frames 3, 28, 29 and 30 for five ticks each.
      if (animTick == 20)
      {
        animTick = 0;
      }
      animTick = (byte)(animTick + 1);
      if (animTick <= 5)
      {
        objectFrame[slot] = 3;
      } else if ((animTick > 5) && (animTick <= 10))
      {
        objectFrame[slot] = 28;
      } else if ((animTick > 10) && (animTick <= 15))
      {
        objectFrame[slot] = 29;
      }
      else
        objectFrame[slot] = 30;
      int dx = targetX - objectX[slot];
      int dy = targetY - objectY[slot];
      int manhattan = abs(dx) + abs(dy);
      // Speed per axis is a 64th of the gap, at least 1: dx 200 gives 3, dx -200 gives -4 because
      // the shift rounds down, and dx 10 gives 1.
      if (dx > 0)
      {
        objectVx[slot] = Math.max(dx >> 6, 1);
      } else if (dx < 0)
      {
        objectVx[slot] = min(dx >> 6, -1);
      }
      else {
        objectVx[slot] = 0;
      }
      if (dy > 0)
      {
        objectVy[slot] = Math.max(dy >> 6, 1);
      } else if (dy < 0)
      {
        objectVy[slot] = min(dy >> 6, -1);
      }
      else {
        objectVy[slot] = 0;
      }
      // Within 15 pixels, summed over both axes, it picks the next or previous waypoint with up to
      // 30 pixels of jitter each way.
      if (manhattan < 15)
      {
        if (direction == 0)
        {
          point = (short)((point + 1) % pointCount);
        }
        else
        {
          short next;
          point = (next = (short)(point - 1)) < 0 ? (short)(pointCount - 1) : next;
        }
        short px = trackPath[(point * 3)];
        short py = trackPath[(point * 3 + 1)];
        targetX = (px + (randomInt(60) - 30));
        targetY = (py + (randomInt(60) - 30));
      }

      int di = 0;
      int searching = 1;
      if (raceActive)
      {
        do
        {
          if ((di = findNearestDriver(slot, 12L, di)) == -1)
          {
            searching = 0;
          } else {
            if (drivers[di].actionState != 4)
            {
              drivers[di].triggerAction(11, -1);
            }
          }
          di++; } while (searching != 0);

      }
      break;
    }

    objectState[slot] = (animTick & 0xFF | (phase & 0xF) << 8 | (long)(point & 0xFFF) << 12 | (long)(targetX & 0xFFFF) << 24 | (long)(targetY & 0xFFFF) << 40 | (long)(direction & 0xF) << 56 | (long)(spare & 0xF) << 60);
  }

  /**
   * Loops three frames, 43, 42 and 23, seven steps each.
   */
  public static final void updateIdle(int slot)
  {
    byte phase = (byte)(objectState[slot] & 0xF);
    byte counter = (byte)(objectState[slot] >> 8 & 0xFFFF);

    byte next;
    switch (phase)
    {
    // Setup puts it in the layer drawn with the cars and leaves it undrawn until the next step.
    case 0:
      objectType[slot] = 0;
      next = 0;
      phase += 1; break;

    default:
      // The counter runs 1 to 20 and then 0: 0-6 show frame 43, 7-13 frame 42 and 14-20 frame 23.
      if ((next = (byte)((byte)(counter + 1) % 21)) < 7)
      {
        objectFrame[slot] = 43;
      }
      else if (next < 14)
      {
        objectFrame[slot] = 42;
      }
      else {
        objectFrame[slot] = 23;
      }
    }

    objectState[slot] = (phase & 0xF | (long)(next & 0xFFFF) << 8);
  }

  /**
   * 866 and 500 over 1000 are cos and sin of 30 degrees, so positions are rotated 30 degrees one
   * way or the other, depending on side, before comparing. A driver within the 480 by 4 strip is
   * marked inLapZone when its nearest waypoint index is below 6 or above trackPath.length - 5;
   * drivers outside the strip are cleared. The updateObjects call in initGame runs this before the
   * start grid reads startLineSide, startLineX and startLineY.
   */
  public static final void updateStartLine(int slot, int side)
  {
    startLineSide = (byte)side;
    startLineX = objectX[slot];
    startLineY = objectY[slot];
    objectType[slot] = 1;
    objectFrame[slot] = (21 + side);
    int x = objectX[slot];
    int y = objectY[slot];
    // Side 0 uses +500: the point (1000, 0) rotates to (866, 500).
    int sideSign = side == 0 ? 500 : -500;
    int rx = (866 * x - sideSign * y) / 1000;
    int ry = (sideSign * x + 866 * y) / 1000;

    for (int i = 0; i < drivers.length; i++)
    {
      int dx = drivers[i].posX >> 5;
      int dy = drivers[i].posY >> 5;
      int ux = (866 * dx - sideSign * dy) / 1000;
      int uy = (sideSign * dx + 866 * dy) / 1000;

      if ((abs(rx - ux) < 480) && (abs(ry - uy) < 4))
      {
        int lane;
        if (((lane = Vehicle.nearestWaypoint(drivers[i].posX >> 5, drivers[i].posY >> 5, drivers[i].prevDistance, drivers[i].trackPos)) > trackPath.length - 5) || (lane < 6))
        {
          drivers[i].inLapZone = true;
        }
      } else
        drivers[i].inLapZone = false;
    }
  }

  /**
   * direction is doubled and compared with getHeading(), wrapping at 32. A driver within 11
   * pixels is turned to it and held by turnTimer; the sound plays only for driver 0 when its
   * turnTimer was above 20.
   */
  public static final void updatePickup(int slot, int kind)
  {
    int direction = 0;

    switch (kind)
    {
    case 14:
      objectFrame[slot] = 14;
      break;
    case 15:
      objectFrame[slot] = 25;
      break;
    case 16:
      objectFrame[slot] = 26;
      break;
    case 17:
      objectFrame[slot] = 27;
    }

    switch (kind)
    {
    case 14:
      direction = 1;
      break;
    case 15:
      direction = 15;
      break;
    case 16:
      direction = 9;
      break;
    case 17:
      direction = 7;
    }
    objectType[slot] = 1;

    int near;
    if (((near = findNearestDriver(slot, 11L, 0)) != -1) && (drivers[near].actionState != 7) && (raceActive))
    {
      int diff;
      // Direction 15 doubles to 30; against heading 2 the difference 28 wraps to -4.
      if ((diff = (direction << 1) - drivers[near].getHeading()) > 16)
      {
        diff -= 32;
      }
      else if (diff < -16)
      {
        diff += 32;
      }
      if ((diff <= 16) && (diff >= -16))
      {
        drivers[near].turnDir = (byte)direction;
        if ((drivers[near].turnTimer > 20) && (near == 0))
        {
          GameCanvasScreen.playTrack(2, false);
        }
        drivers[near].turnTimer = 30;
        if (drivers[near].hopFrames == 0)
        {
          drivers[near].hopFrames = 5;
        }
      }
    }
  }

  /**
   * Gives action 2 to each driver with aiLevel below 3 and power bit 0 clear that lies within 23
   * pixels across and 11 down of the object.
   */
  public static final void updateBouncy(int slot)
  {
    objectFrame[slot] = 13;
    objectType[slot] = 1;
    int x = objectX[slot];
    int y = objectY[slot];
    for (int i = 0; i < drivers.length; i++)
    {
      Vehicle d;
      if (((d = drivers[i]).aiLevel < 3) && (abs(x - (d.posX >> 5)) < 23) && (abs(y - (d.posY >> 5)) < 11) && ((d.powerFlags & 0x1) == 0))
        d.triggerAction(2, slot);
    }
  }

  /**
   * A trap that catches drivers: kind 6 stays put and changes frame while held, kind 11 is carried
   * at the holder's first trail point.
   */
  public static final void updateTrap(int slot, byte kind)
  {
    // State bits: 0-7 the holding driver or -1, 8-11 the phase.
    byte phase = (byte)(objectState[slot] >> 8 & 0xF);
    byte holder = (byte)(objectState[slot] & 0xFF);
    switch (phase)
    {
    case 0:
      holder = -1;
      phase += 1;
      objectType[slot] = 1;
      if (kind == 6)
      {
        objectFrame[slot] = 10;
        break;
      }
      objectFrame[slot] = 16;
      break;

    case 1:
      byte caught = 0;
      // A driver holds the trap when its action state is 10 for kind 6 or 9 for kind 11 and its
      // itemSlot is this slot; the last such driver is kept.
      int target = kind == 6 ? 10 : 9;
      holder = -1;
      for (int i = 0; i < drivers.length; i++)
      {
        if ((drivers[i].actionState == target) && (drivers[i].itemSlot == slot))
        {
          caught++;
          holder = (byte)i;
        }
      }
      if ((kind == 6) && (holder == -1))
      {
        objectFrame[slot] = 10;
      } else if ((kind == 6) && (holder != -1))
      {
        objectFrame[slot] = 5;
      } else if ((kind == 11) && (holder == -1))
      {
        objectFrame[slot] = 16;
      }
      else {
        objectFrame[slot] = 35;
      }

      if ((kind == 11) && (holder != -1))
      {
        objectX[slot] = drivers[holder].trailX[0] >> 5;
        // Raised by half the height of the held frame.
        objectY[slot] = (drivers[holder].trailY[0] >> 5) - imageCenters[(objectFrame[slot] * 2 + 1)];
      }
      // Only a free trap catches: each driver within 13 pixels across and 9 down that is not in
      // state 4 gets the catch action.
      if (caught == 0)
      {
        for (int i = 0; i < drivers.length; i++)
        {
          if ((abs(objectX[slot] - (drivers[i].posX >> 5)) < 13) && (abs(objectY[slot] - (drivers[i].posY >> 5)) < 9) && (drivers[i].actionState != 4))
          {
            if (kind == 6)
            {
              drivers[i].triggerAction(10, slot);
            }
            else {
              drivers[i].triggerAction(9, slot);
            }
          }
        }
      }
      break;

    }
    objectState[slot] = ((phase & 0xF) << 8 | holder & 0xFF);
  }

  /**
   * Plays a short effect and removes it: frame 0 for setup and the next two steps, then at step 3
   * the motion slows to an eighth with frame 18, step 4 shows frame 9, and step 5 removes it.
   */
  public static final void updateEffect(int slot)
  {
    // State bits: 0-11 step, 12-15 frame.
    int step = (int)(objectState[slot] & 0xFFF);
    int frame = (int)(objectState[slot] >> 12 & 0xF);

    switch (step)
    {
    case 0:
      frame = 0;
      step++;
      objectFlags[slot] = 101;
      break;
    case 3:
      // >>= 3 rounds down, so a velocity of -3 becomes -1 while 3 becomes 0.
      objectVx[slot] >>= 3;
      objectVy[slot] >>= 3;
      frame = 18;
      step++;
      break;
    case 4:
      frame = 9;
      step++;
      break;
    case 5:
      removeObject(slot);
      return;
      
    default:
      step++;
    }

    objectFrame[slot] = frame;
    objectState[slot] = (frame << 12 | step & 0xFFFL);
  }

  /**
   * Turns the object into an effect at step 1 showing frame 9; updateEffect then keeps frame 9 for
   * two more steps, since 9 fits the 4-bit frame field, before step 3.
   */
  public static final void updateFlash(int slot)
  {
    objectType[slot] = 1;
    objectFrame[slot] = 9;
    objectState[slot] = (objectFrame[slot] << 12 | 0x1);
    objectFlags[slot] = 101;
  }

  /**
   * Keys are ignored until initMenu sets menuReady; menuMode 0 routes them to the list and 1 to
   * the name keyboard.
   */
  public static final void handleMenuKey(int key)
  {
	if (!menuReady) {
	      return;
	}

    switch (menuMode)
    {
    case 0:
      handleListKey(key);
      return;
    case 1:
      handleNameKey(key);
    }
  }

  /**
   * Boxes each int, for item lists that need objects.
   */
  public static final Integer[] toIntegerArray(int[] values)
  {
    Integer[] integers = new Integer[values.length];
    for (int i = 0; i < values.length; i++)
    {
      integers[i] = new Integer(values[i]);
    }
    return integers;
  }

  /**
   * Sets up a menu: an Integer title becomes the rendered image of that language entry, a String
   * title is rendered directly, and a negative Integer stays as a blank gap of that many pixels.
   * Text items get an empty render cache.
   */
  public static final void openMenu(int kind, Object title, int[] values, Object[] items, int startIndex, int leftHint, int rightHint, boolean hasValues)
  {
    menuHasValues = hasValues;
    menuFirstDraw = true;
    menuValues = values;
    menuTitle = title;
    menuKind = kind;
    String name = title.getClass().getName();
    String text = null;

    if ((name.indexOf("Integer") > -1) && (((Integer)menuTitle).intValue() > -1))
    {
      text = getWrappedText(0, ((Integer)menuTitle).intValue(), 0, screenWidth - 10);
    }
    else if (name.indexOf("String") > -1)
    {
      text = (String)title;
    }

    if (text != null)
    {
      menuTitle = Vehicle.renderText(text, 10672868, 0, 0);
    }
    menuItems = new Object[items.length];

    for (int i = 0; i < items.length; i++)
    {
      String itemName;
      // text items carry a cached rendered image and the selection it was rendered for
      if (((itemName = items[i].getClass().getName()) != null) && ((itemName.indexOf("Integer") > -1) || (itemName.indexOf("String") > -1)))
      {
        menuItems[i] = new Object[] { items[i], null, new Boolean(false) };
      }
      else if (itemName != null)
      {
        menuItems[i] = items[i];
      }
      else {
        menuItems[i] = new String();
      }
    }
    menuIndex = 0;

    // A negative start index picks the first row with a nonzero value.
    if (startIndex <= -1) {
      for (int i = 0; i < menuValues.length; i++) {
        if (menuValues[i] != 0) {
          menuIndex = i;
          break;
        }
      }
    }
    else if (menuValues != null) {
      // Otherwise the row whose value equals startIndex is picked: the track menu passes
      // selectedTrack against values 1..9, so track 3 selects row 2; with no values, startIndex is
      // the row itself.
      for (int i = 0; i < menuValues.length; i++)
      {
        if (menuValues[i] != startIndex)
        {
          continue;
        }
        menuIndex = i; break;
      }
    }
    else menuIndex = startIndex;

    menuLeftHint = leftHint;
    menuRightHint = rightHint;
  }

  /**
   * Turns a key into a menu event: digits and key 16 send 13, 15 selects with the row's value as
   * menuParam, 14 goes back, and 10 and 11 move the cursor up or down and send 12.
   */
  private static void handleListKey(int key) {
    int index = menuIndex; int action = 0; int step = 0;

    if (((key >= 0) && (key <= 9)) || (key == 16))
    {
      menuAction = 13;
      menuParam = key;
      action = 1;
    }

    switch (key)
    {
    case 15:
      menuAction = 2;
      if (menuValues != null) {
        menuParam = menuValues[menuIndex];
      }
      action = 1;
      break;

    case 14:
      menuAction = 3;
      action = 1;
      break;

    case 11:
      step = 1;
      break;
    case 10:
      step = -1;
    }

    if (step != 0) {
      int count;
      if ((count = menuItems.length) > 0)
      {
        do {
          count--;
          int next;
          // The cursor wraps: with 3 rows, up from row 0 gives -1 + 3 = 2.
          for (next = index + step; next < 0; next += menuItems.length);
          index = next % menuItems.length;
          // Selectable menus skip rows valued 0, trying at most one full cycle.
          if (menuHasValues) {
            menuIndex = index;
            break;
          }if (menuValues[index] != 0) {
            menuIndex = index;
            break;
          }

        }while (count > 0);

      }

      menuAction = 12;
      runMenuAction(menuKind);
      return;
    }
    // An event the menu leaves unhandled falls back to opening the menu whose id is menuParam: in
    // the main menu, selecting the row valued -10 opens the mode menu.
    if ((action != 0) && (!runMenuAction(menuKind)))
    {
      goToMenu(menuParam);
    }
  }
  
  /**
   * Draws the open menu in a framed box centered on screen: the title, then rows clipped to a view
   * that scrolls to follow the cursor, arrows when more rows lie above or below, then the soft-key
   * labels.
   */
  public static final void drawMenu(Graphics graphics) throws Exception
  {
	if(!menuReady) return;

    DirectUtils.getDirectGraphics(graphics);

    // With more than five rows the box may use two thirds of the screen; two font heights and 15
    // pixels stay free for the labels.
    int listH = (menuItems.length > 5 ? 2 * screenHeight / 3 : screenHeight) - getFontHeight(1) * 2 - 15;
    int listW = screenWidth - 20;

    int titleW = 0; String titleText = "";
    int headH;

    if (GameCanvasScreen.isImage(menuTitle))
    {
      headH = ((Image)menuTitle).getHeight();
      titleW = ((Image)menuTitle).getWidth();
    }
    else
    {
      if (!menuTitle.getClass().getName().endsWith("Integer"))
      {
        return;
      }
      if (((Integer)menuTitle).intValue() >= 0)
      {
        headH = getFontHeight(0);
        titleText = getWrappedText(0, ((Integer)menuTitle).intValue(), 0, listW);
        titleW = stringWidth(0, titleText);
      }
      else {
        // A negative Integer title reserves that many blank pixels.
        headH = -((Integer)menuTitle).intValue();
      }
    }
    headH += 16;
    int sel = menuIndex;

    // The first pass measures the rows and finds the top of the selected row.
    int itemsH = 0; int selTop = 0;
    for (int i = 0; i < menuItems.length; i++)
    {
      Object item = menuItems[i];
      if (i == sel)
      {
        selTop = (itemsH + getFontHeight(0) / 2);
      }
      if (!GameCanvasScreen.isImage(item))
      {
        String line;
        if ((item.getClass().getName().indexOf("String") <= -1) && (item.getClass().getName().indexOf("Integer") <= -1))
        {
          line = menuItemText(listW, 8, ((Object[])item)[0]);
        }
        else line = menuItemText(listW, 8, item);
        if (line != null) titleW = Math.max(titleW, stringWidth(0, line));
        // Null and empty rows take half a line.
        if (line == null) itemsH += getFontHeight(1) / 2 + 2;
        else if (line.length() == 0) itemsH += getFontHeight(1) / 2 + 2; else
          itemsH += getFontHeight(1) + 2;
      }
      else {
        itemsH += ((Image)item).getHeight() + 2;
        titleW = Math.max(titleW, ((Image)item).getWidth());
      }
    }
    // Adds the bigger font's extra height for the selected row; with both fonts 15 high this adds
    // 0.
    itemsH += (-getFontHeight(1) + getFontHeight(0));

    int viewH;
    int boxH;
    if (listH < headH + itemsH)
    {
      boxH = listH;
      viewH = listH - headH;
      // Kinds -90, -80 and -100 scroll toward keeping the cursor row 10 pixels below the top;
      // other menus center it.
      int hintSide = (menuKind != -90) && (menuKind != -80) && (menuKind != -100) ? 0 : 1;

      if (!menuFirstDraw)
      {
        // Scrolling eases a quarter of the way each frame: from 0 toward 60 it moves to 15, then
        // 27.
        menuScroll -= (menuScroll - (selTop - (hintSide != 0 ? 10 : viewH / 2))) >> 2;
      }
      else {
        menuScroll = (hintSide != 0 ? menuScroll - 5 : selTop - viewH / 2);
        menuFirstDraw = false;
      }
      // A scrolling box is widened by 106 pixels, limited by listW below.
      titleW += 106;
    }
    else {
      boxH = headH + itemsH;
      menuScroll = 0;
      viewH = itemsH;
    }
    
    int boxW = min(listW, titleW + 16);
    int cx;
    int boxX = (cx = screenWidth / 2) - boxW / 2;
    // The box is centered, then lifted one line to leave room for the soft-key labels.
    int boxY = (screenHeight - boxH) / 2 - getFontHeight(1);

    drawProgressBar(graphics, boxX, boxY, boxW, boxH);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    boxY += 6;

    if (GameCanvasScreen.isImage(menuTitle))
    {
      // emptyImage is drawn as a 16-pixel cell through GameCanvasScreen.drawImage.
      if (menuTitle == emptyImage)
      {
        graphics.setClip(cx, boxY, 16, 16);
        GameCanvasScreen.drawImage(graphics, (Image)menuTitle, cx, boxY, 0, 0);
      }
      else {
        int half = ((Image)menuTitle).getWidth() / 2;
        graphics.drawImage((Image)menuTitle, cx - half, boxY, 0);
      }
      boxY += ((Image)menuTitle).getHeight();
    }
    else if (((Integer)menuTitle).intValue() >= 0)
    {
      int half = stringWidth(0, titleText) / 2;
      graphics.setFont(fonts[0]);
      graphics.setColor(0);
      graphics.drawString(titleText, cx - half, boxY, 0);
      boxY += getFontHeight(0);
    }
    else {
      boxY += -((Integer)menuTitle).intValue();
    }

    boxY += 10;
    // Rows are clipped to the box width and the visible view height.
    graphics.setClip(cx - boxW / 2, boxY, boxW, viewH);
    int activeLine = -1;
    
    int rowY = 0;
    int drawnRows = 0;
    for (int i = 0; i < menuItems.length; i++)
    {
      Object item = menuItems[i];
      int flag = 0;
      String line = null;
      Image image = null;
      int rowStart = rowY;
      if (!GameCanvasScreen.isImage(item))
      {
        if ((item.getClass().getName().indexOf("String") <= -1) && (item.getClass().getName().indexOf("Integer") <= -1))
        {
          line = menuItemText(listW, 8, ((Object[])item)[0]);
          flag = 1;
        }
        else {
          line = menuItemText(listW, 8, item);
        }

        graphics.setFont(fonts[(activeLine = 1)]);
        graphics.setColor(0);
        if (line == null)
        {
          rowY += getFontHeight(1) / 2 + 2;
          line = "";
        }
        else if (line.length() == 0)
        {
          rowY += getFontHeight(1) / 2 + 2;
        }
        else {
          rowY += getFontHeight(1) + 2;
        }
        // In selectable menus the selected row uses font 0 in white.
        if ((i == sel) && (!menuHasValues))
        {
          rowY += getFontHeight(0) - getFontHeight(1);
          graphics.setFont(fonts[(activeLine = 0)]);
          graphics.setColor(16777215);
        }
      }
      else {
        rowY += ((Image)item).getHeight() + 2;
        image = (Image)item;
      }

      // Only rows overlapping the scrolled view are drawn.
      if ((rowY > menuScroll) && (rowStart < menuScroll + viewH))
      {
        boolean selected = i == sel;
        // Wrapped text rows are drawn from a rendered image, except the selected row of a
        // selectable menu, which is drawn as a plain string.
        if ((flag != 0) && ((!selected) || (menuHasValues)) && (line.length() > 0))
        {
          // The cached render is reused when it was made for the same selection state or the menu
          // is a text page; otherwise the row is rendered again and cached.
          if ((((Object[])item)[1] != null) && ((((Boolean)((Object[])item)[2]).booleanValue() == selected) || (menuHasValues)))
          {
            image = (Image)((Object[])item)[1];
          }
          else {
            ((Object[])item)[2] = new Boolean(selected);
            ((Object[])item)[1] = (image = Vehicle.renderText(line, 10672868, selected && (!menuHasValues) ? 16777215 : 0, activeLine));
          }
        }

        if (image != null)
        {
          graphics.drawImage(image, cx - image.getWidth() / 2, boxY + (rowStart - menuScroll), 0);
        }
        else {
          graphics.drawString(line, cx - stringWidth(activeLine, line) / 2, boxY + (rowStart - menuScroll), 0);
        }
      }
      else if (flag != 0)
      {
        ((Object[])item)[1] = null;
      }
    }

    // Up and down arrows sit at the right edge of the box.
    int arrowX = cx + boxW / 2 - 1 - uiImages[7].getWidth();
    if (menuScroll > 0)
    {
      graphics.drawImage(uiImages[7], arrowX, boxY, 0);
    }
    if (menuScroll + viewH < itemsH)
    {
      graphics.drawImage(uiImages[8], arrowX, boxY + viewH - uiImages[8].getWidth() - 2, 0);
    }
    if (menuLeftHint >= 0)
    {
      hudTextLeft = getWrappedText(0, menuLeftHint, 1, screenWidth / 2 - 22);
    }
    else {
      hudTextLeft = null;
    }
    if (menuRightHint >= 0)
    {
      hudTextRight = getWrappedText(0, menuRightHint, 1, screenWidth / 2 - 22);
    }
    else {
      hudTextRight = null;
    }
    drawHud(graphics);
  }
  
  /**
   * Text for a row: a language entry for a non-negative Integer, the String itself, null for null
   * or a negative Integer (drawn as a half-line gap), and "-" for other objects.
   */
  private static String menuItemText(int width, int margin, Object item)
  {
    String text = "-";
    if (item == null) return null;
    if (item.getClass().getName().endsWith("Integer"))
    {
      if (((Integer)item).intValue() < 0) return null;
      text = getWrappedText(0, ((Integer)item).intValue(), 0, width - margin * 2);
    }
    else if (item.getClass().getName().endsWith("String"))
    {
      text = (String)item;
    }
    return text;
  }
  
  /**
   * A key is handled only when no paint is running. pendingAction stays set until then, so the key
   * is retried on the next pass. Repainting is held off while the menu changes.
   */
  public static final void pollInput()
  {
    if (GameCanvasScreen.pendingAction != -1)
    {
      allow_repaint = false;
      if (!painting)
      {
        handleMenuKey(GameCanvasScreen.pendingAction);
        allow_repaint = true;
        GameCanvasScreen.pendingAction = -1;
      }
    }

    // When the count reaches 0, event 4 goes to the current menu.
    if (autoCloseTicks > 0)
    {
      autoCloseTicks--;
      if (autoCloseTicks == 0)
      {
        menuAction = 4;
        runMenuAction(menuKind);
      }
    }

  }

  /**
   * Saves options, stops music and frees menu state and text before the loader builds the race;
   * the last recorded run is dropped here too.
   */
  public static final void exitMenu()
  {
    logStep("menu exit/INIT");
    saveOptions();
    menuReady = false;
    GameCanvasScreen.stopMusic();
    languageText = null;
    fonts = null;
    menuItems = null;
    menuValues = null;
    menuTitle = null;
    hudTextLeft = null;
    hudTextRight = null;
    savedChallengeKey = null;
    logStep("menu exit/EXIT");
  }

  /**
   * Builds the menu: loads the block grid and menu images once for the whole run, then fonts, menu
   * text and options, opens nextMenu and starts the music when sound is on. menuReady is set last
   * so keys and drawing wait for it.
   */
  public static final void initMenu() throws Exception
  {
	  
    System.gc();
    logStep("menu init/START");
    if (blockGrid == null)
    {
      DataInputStream stream;

      // The block file starts with width, height and layer count bytes, followed by the grid
      // bytes.
      blockWidth = (stream = GameCanvasScreen.openResource("/b.bin")).readUnsignedByte();
      blockHeight = stream.readUnsignedByte();
      blockLayers = stream.readUnsignedByte();
      blockLayerSize = (blockWidth * blockHeight);
      blockGrid = new byte[blockLayers * blockWidth * blockHeight];
      stream.readFully(blockGrid, 0, blockGrid.length);
      stream.close();
    }
    
    logStep("menu init/AFTER BLOCKS");
    // uiImages[0] is the menu background, which the splash also waits for.
    if (uiImages == null)
    {
      uiImages = new Image[9];

      byte[] bytes = loadMenuAsset(2);
      uiImages[0] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(7);
      uiImages[3] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(10);
      uiImages[4] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(9);
      uiImages[5] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(8);
      uiImages[6] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(6);
      Image tile = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      Image strip;
      // An 8-pixel strip as wide as the screen, filled by drawing the tile at every x.
      Graphics graphics = (strip = Image.createImage(screenWidth, 8)).getGraphics();

      for (int i = 0; i < strip.getWidth(); i++)
      {
        graphics.drawImage(tile, i, 0, 0);
      }

      uiImages[2] = strip;
      System.out.println("horizontal");
      bytes = loadMenuAsset(5);
      System.out.println("srcimg");
      uiImages[1] = Image.createImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(3);
      uiImages[7] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
      bytes = loadMenuAsset(4);
      uiImages[8] = GameCanvasScreen.loadCachedImage(bytes, 0, bytes.length);
    }
    
    ((GameCanvasScreen)canvas).resetKeys();
    loadProgress = 40;
    loadFont(0);
    loadFont(1);
    loadProgress = 52;
    loadLanguage(0);
    loadProgress = 64;
    loadProgress = 95;
    loadOptions();
    // nextMenu is -2 on first launch and -40 after a race, which opens the results screen.
    goToMenu(nextMenu);
    if (GameCanvasScreen.soundEnabled)
    {
      GameCanvasScreen.playTrack(0, true);
    }
    GameCanvasScreen.updateSound();
    
    loadProgress = 100;
    menuReady=true;
    logStep("menu init/EXIT");
  }
  
  /**
   * Requests a garbage collection; the build and exit methods call it between their steps.
   */
  public static final void logStep(String step) {
	System.gc();
  }

  /**
   * Draws a full panel.
   */
  public static final void drawProgressBar(Graphics graphics, int x, int y, int w, int h) {
    drawProgressBarPercent(graphics, x, y, w, h, 100);
  }

  /**
   * Draws a framed panel filled percent wide: a black back when below 100, the fill color over w *
   * percent / 100 + 14 pixels from x - 7, strips above and below, and side and corner images for
   * each edge more than 8 pixels inside the screen.
   */
  public static final void drawProgressBarPercent(Graphics graphics, int x, int y, int w, int h, int percent)
  {
	graphics.setClip(x - 8 <= 0 ? 0 : x - 2, y - 8, x + w + 8 < screenWidth ? w + 4 : screenWidth, h + 20);
  
    if (percent < 100)
    {
      graphics.setColor(0);
      graphics.fillRect(x - 7, y, w + 14, h + 4);
    }
  
    graphics.setColor(10672868);
    // With w 200 and percent 50 the fill is 114 pixels wide.
    graphics.fillRect(x - 7, y, w * percent / 100 + 14, h + 4);
    graphics.drawImage(uiImages[2], 0, y - 8, 0);
    graphics.drawImage(uiImages[2], 0, y + h + 4, 0);
    // Side borders are clipped to the panel's height.
    graphics.setClip(x - 8, y, w + 16, h + 8);
  
    if (x - 8 > 0)
    {
      graphics.drawImage(uiImages[1], x - 8, 0, 0);
    }
  
    if (x + w + 8 < screenWidth)
    {
      graphics.drawImage(uiImages[1], x + w, 0, 0);
    }
  
    graphics.setClip(x - 8, y - 8, w + 16, h + 20);
  
    if (x - 8 > 0)
    {
      graphics.drawImage(uiImages[6], x - 8, y - 8, 0);
      graphics.drawImage(uiImages[5], x - 8, y + h, 0);
    }
  
    if (x + w + 8 < screenWidth)
    {
      graphics.drawImage(uiImages[3], x + w - 4, y - 8, 0);
      graphics.drawImage(uiImages[4], x + w - 4, y + h, 0);
    }
  }
  
  /**
   * Draws the soft-key labels in panels at the bottom corners, both as wide as the wider label.
   */
  public static final void drawHud(Graphics graphics)
  {
    // A String label is rendered once and the image replaces it in the field.
    if ((hudTextLeft != null) && (hudTextLeft.getClass().getName().indexOf("String") > -1))
    {
      hudTextLeft = Vehicle.renderText((String)hudTextLeft, 10672868, 0, 1);
    }

    if ((hudTextRight != null) && (hudTextRight.getClass().getName().indexOf("String") > -1))
    {
      hudTextRight = Vehicle.renderText((String)hudTextRight, 10672868, 0, 1);
    }

    int maxW = Math.max(hudTextLeft != null ? ((Image)hudTextLeft).getWidth() : 0, hudTextRight != null ? ((Image)hudTextRight).getWidth() : 0);
    int fontH = getFontHeight(1);

    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (hudTextLeft != null)
    {
      drawProgressBar(graphics, 0, screenHeight - fontH - 4, maxW + 16, fontH + 20);
      graphics.drawImage((Image)hudTextLeft, 5 + maxW / 2 - ((Image)hudTextLeft).getWidth() / 2, screenHeight - fontH - 2, 0);
    }

    if (hudTextRight != null)
    {
      drawProgressBar(graphics, screenWidth - maxW - 16, screenHeight - fontH - 4, maxW + 16, fontH + 20);
      graphics.drawImage((Image)hudTextRight, screenWidth - maxW - 5 + maxW / 2 - ((Image)hudTextRight).getWidth() / 2, screenHeight - fontH - 2, 0);
    }
  }
  
  /**
   * Draws the background, then the list or the name keyboard.
   */
  public static final void paintMenuBackground(Graphics graphics) throws Exception {
	if(!menuReady) return;

	Image image = uiImages[0];
	graphics.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 0);
	
	// Nothing over the background is drawn while runMenuAction is changing menu state.
	if(!updateEnabled) return;

	switch (menuMode) {
	  case 0:
	    drawMenu(graphics);
	    return;
	  case 1:
	    drawNameEntry(graphics);
	}
  }
  
  /**
   * Opens a menu by sending it event 1.
   */
  public static final boolean goToMenu(int action)
  {
    menuAction = 1;
    return runMenuAction(action);
  }
  
  /**
   * Sends menuAction to the handler for the menu id and returns whether it was handled; unknown
   * ids return false.
   */
  public static final boolean runMenuAction(int action)
  {
	updateEnabled=false;
	boolean result;
	  
    switch (action)
    {
    case -30:
      result = actionChallenge();
      break;
    case -3:
      result = actionStartRace();
      break;
    case -5:
      result = actionQuit();
      break;
    case -2:
      result = actionMainMenu();
      break;
    case -10:
      result = actionModeMenu();
      break;
    case -14:
      result = actionTrackMenu();
      break;
    case -43:
      result = actionSaveHiscore();
      break;
    case -42:
      result = actionSaveGhost();
      break;
    case -40:
      result = actionResults();
      break;
    case -62:
      result = actionHiscores();
      break;
    case -90:
      result = actionAboutNext();
      break;
    case -91:
      result = actionAboutStart();
      break;
    case -50:
      result = actionNameEntry();
      break;
    case -13:
      result = actionGhostMenu();
      break;
    default:
    	result = false;
    }
    
    updateEnabled=true;
    return result;
  }

  /**
   * Replaces the first occurrence only: ("%1 of %1", "%1", "A") gives "A of %1".
   */
  public static final String replaceText(String text, String from, String to) {
    int pos;
    if ((pos = text.indexOf(from)) != -1) {
      text = new StringBuffer().append(text.substring(0, pos)).append(to).append(text.substring(pos + from.length())).toString();
    }
    return text;
  }

  /**
   * On open, inserts pendingScore under playerName and shows the table with the new row in view.
   */
  public static final boolean actionSaveHiscore()
  {
    switch (menuAction)
    {
    case 1:
      hiscoreRank = insertHiscore(pendingScore, playerName);
      goToMenu(-62);
      return true;
    }

    return false;
  }

  /**
   * On open, stores the last recorded run and shows its owner; select then opens the run menu and
   * back the main menu.
   */
  public static final boolean actionSaveGhost()
  {
    switch (menuAction)
    {
    case 1:
      saveChallenge();
      exitAction = -13;
      backAction = -2;
      goToMenu(-62);
      return true;
    }

    return false;
  }

  /**
   * Results screen after a race: open shows best lap, time and place, and select decides whether
   * to ask for a name.
   */
  public static final boolean actionResults()
  {
    switch (menuAction)
    {
    case 1:
      // The left label is 3, or -1 when in mode 1 qualifiesForHiscore accepts defaultKey or in
      // modes 2 and 3 the run is worth saving; it decides what back does.
      int next = 3;
      if (gameMode == 1)
      {
        loadHiscores((byte)1, (byte)selectedTrack);

        if (qualifiesForHiscore(pendingScore = defaultKey))
        {
          next = -1;
        }
      }
      else if (((gameMode == 3) && (savedRank == 0)) || ((gameMode == 2) && (savedKeyBuffer == null)))
      {
        // In mode 3, place 0 means the player beat the replay; in mode 2 it applies when the track
        // has no stored run.
        next = -1;
      }

      String title = getLanguageText(0, 35);
      String timeFormat = getLanguageText(0, 37);
      String bestLapText = Vehicle.formatTimeText(timeFormat, savedBestLap);
      String timeText = Vehicle.formatTimeText(timeFormat, savedTime);
      // Place texts start at entry 14.
      String rankText = getLanguageText(0, 14 + Math.max(0, savedRank));

      title = replaceText(title, "%1", bestLapText);
      title = replaceText(title, "%2", timeText);
      title = replaceText(title, "%3", rankText);

      String[] lines = wrapText(title, 0, screenWidth - 20);
      // Title 33 with the result lines as a text page and right label 54.
      openMenu(-40, new Integer(33), null, lines, 0, next, 54, true);
      return true;

    case 2:
      if (gameMode == 1)
      {
        // A time that makes the table asks for a name and then saves it, returning to the track
        // menu; otherwise the track menu opens and the unchanged table is dropped.
        if (qualifiesForHiscore(pendingScore = savedTime))
        {
          hiscoreMode = 1;
          nameBackAction = -43;
          backAction = -2;
          exitAction = -14;
          goToMenu(-50);
        }
        else
        {
          goToMenu(-14);
          saveHiscores();
        }
      }
      else if (((gameMode == 3) && (savedRank == 0)) || ((gameMode == 2) && (savedKeyBuffer == null)))
      {
        // A run worth saving asks for a name and then stores it; otherwise the run menu opens.
        hiscoreMode = 2;
        nameBackAction = -42;
        goToMenu(-50);
      }
      else {
        goToMenu(-13);
      }
      return true;

    case 3:
      // Back goes to the main menu when a left label is shown; without one, back acts as select.
      if (menuLeftHint != -1)
      {
        goToMenu(-2);
      }
      else {
        menuAction = 2;
        runMenuAction(menuKind);
      }
      return true;
    }

    return false;
  }

  /**
   * Main menu with three rows: start (value -10, opening the mode menu through the handleListKey
   * fallback), sound on or off (value 1) and about (value -91); back runs the quit action.
   */
  public static final boolean actionMainMenu()
  {
    switch (menuAction)
    {
    case 1:
      // The labels vector holds the row values and the values vector the text indices.
      Vector labels = new Vector();
      Vector values = new Vector();
      labels.addElement(new Integer(-10));
      values.addElement(new Integer(0));
      labels.addElement(new Integer(1));
      values.addElement(new Integer(GameCanvasScreen.soundEnabled ? 44 : 43));
      labels.addElement(new Integer(-91));
      values.addElement(new Integer(49));

      openMenu(-2, new Integer(2), toIntArray(labels), toObjectArray(values), -1, 28, 4, false);

      return true;

    case 2:
      switch (menuParam)
      {
      case 1:
        GameCanvasScreen.soundEnabled = (!GameCanvasScreen.soundEnabled);

        try
        {
          if (GameCanvasScreen.soundEnabled)
          {
            GameCanvasScreen.playTrack(0, true);
          }

          if (!GameCanvasScreen.soundEnabled)
          {
            GameCanvasScreen.stopMusic();
          }
        }
        catch (Exception e1)
        {
        }
        // The row text switches between entries 44 and 43 to show the new sound state.
        int value = GameCanvasScreen.soundEnabled ? 44 : 43;
        menuItems[menuIndex] = new Integer(value);
        return true;
      }
      // Other values return false, which makes handleListKey open that value as a menu.
      return false;

    case 3:
      goToMenu(-5);
      return true;
    }

    return false;
  }

  /**
   * Asks the loader for the race; when it later rebuilds the menu, the results open first.
   */
  public static final boolean actionStartRace()
  {
    switch (menuAction)
    {
    case 1:
      requestedMode = 1;
      nextMenu = -40;
      return true;
    }
    return false;
  }

  /**
   * Frees the menu and shuts down.
   */
  public static final boolean actionQuit()
  {
    switch (menuAction)
    {
    case 1:
      exitMenu();
      shutdown();
      return true;
    }

    return false;
  }

  /**
   * True for every track, so every track can be chosen and the right label always shows.
   */
  public static final boolean actionCharacterIgnored(int x)
  {
    return true;
  }

  /**
   * Track menu: nine rows with values 1..9 and names from texts 5..13.
   */
  public static final boolean actionTrackMenu()
  {
    switch (menuAction)
    {
    case 1:
      Vector labels = new Vector();
      Vector values = new Vector();
      for (int i = 1; i <= 9; i++)
      {
        labels.addElement(new Integer(i));
        values.addElement(new Integer(5 + digitIndices[(i - 1)]));
      }

      openMenu(-14, new Integer(20), toIntArray(labels), toObjectArray(values), selectedTrack, 3, actionCharacterIgnored(selectedTrack) ? 4 : -1, false);

      return true;

    // Select loads the track's table (mode 1) or stored run (other modes), then goes straight to
    // the next menu when nothing is stored, or first shows the stored data with exitAction set to
    // that menu and back to the track menu.
    case 2:
      if (!actionCharacterIgnored(menuParam))
      {
        return true;
      }

      trackTitle = ((Integer)((Object[])menuItems[menuIndex])[0]).intValue();
      selectedTrack = menuParam;
      hiscoreMode = (byte)gameMode;
      int nextAction;
      if (gameMode == 1)
      {
        loadHiscores((byte)gameMode, (byte)selectedTrack);
        nextAction = -30;
      }
      else
      {
        loadChallenge(selectedTrack);
        nextAction = -13;
      }

      // Nothing stored means an empty table in mode 1, or no stored run in mode 2.
      if (((hiscoreMode != 2) && (hiscoreCount == 0)) || ((hiscoreMode == 2) && (savedKeyBuffer == null)))
      {
        goToMenu(nextAction);
        saveHiscores();
      }
      else {
        exitAction = nextAction;
        backAction = -14;
        goToMenu(-62);
      }

      return true;

    case 3:
      goToMenu(-10);
      return true;

    // Cursor moves refresh the right label for the row.
    case 12:
      menuRightHint = (actionCharacterIgnored(menuValues[menuIndex]) ? 4 : -1);
      return true;
    }

    return false;
  }

  /**
   * Two modes, race (1) and time trial (2); a replay game, mode 3, is shown as mode 2. Select
   * stores the mode and its title and opens the track menu.
   */
  public static final boolean actionModeMenu()
  {
    switch (menuAction)
    {
    case 1:
      if (gameMode == 3)
      {
        gameMode = 2;
      }

      openMenu(-10, new Integer(21), new int[] { 1, 2 }, toIntegerArray(new int[] { 22, 23 }), gameMode, 3, 4, false);

      return true;

    case 2:
      gameMode = menuParam;
      modeTitle = ((Integer)((Object[])menuItems[menuIndex])[0]).intValue();

      goToMenu(-14);
      return true;

    case 3:
      goToMenu(-2);
      return true;
    }

    return false;
  }

  /**
   * Shows the stored data for the track: in mode 2 the owner of the stored run, otherwise each
   * table entry as three lines, "rank. name", the time and a blank line.
   */
  public static final boolean actionHiscores()
  {
    switch (menuAction)
    {
    case 1:
      String title = getWrappedText(0, 37, 2, screenWidth - 20);
      String body = "";
      // Title 58 in mode 2; otherwise the track's name, text 5 + track - 1, as in the track menu.
      int height = 58;
      if (hiscoreMode == 2)
      {
        body = new StringBuffer().append(body).append(savedName).toString();
      }
      else {
        for (int i = 0; i < hiscoreCount; i++)
        {
          // Times are formatted with text 37.
          body = new StringBuffer().append(body).append(i + 1).append(". ").append(hiscoreNames[i]).append("%n").append(Vehicle.formatTimeText(title, hiscoreScores[i])).append("%n%n").toString();
        }

        height = 5 + (hiscoreTrack - 1);
      }
      String[] lines = wrapText(body, 0, screenWidth - 20);

      // Starting at row hiscoreRank * 3 puts the new entry in view; the right label shows only
      // when select leads somewhere.
      openMenu(-62, new Integer(height), null, lines, hiscoreRank * 3, 3, exitAction == 0 ? -1 : 54, true);

      hiscoreRank = 0;
      return true;

    case 2:
      if (exitAction == 0)
      {
        return true;
      }
      saveHiscores();
      goToMenu(exitAction);
      return true;

    case 3:
      saveHiscores();
      goToMenu(backAction);
      return true;
    }

    return false;
  }
  
  /**
   * Name keyboard keys: 14 deletes the last letter, 10 to 13 move the cursor, and 15 adds the
   * letter or confirms on OK.
   */
  public static final void handleNameKey(int key)
  {
    int row = 0; int col = 0;
    // The cursor position is found again from nameChar on each key.
    while (-1 == (col = keyboardRows[row].indexOf(nameChar)))
    {
      row++;
    }

    if (key == 14)
    {
      if (nameInput.length() > 0)
      {
        nameInput = nameInput.substring(0, nameInput.length() - 1);
      }
      return;
    }

    // On OK, select confirms a non-empty name, saves it with the options and runs nameBackAction;
    // up or down returns to the letters.
    if (nameOkFocus)
    {
      if ((key == 15) && (nameInput.length() > 0))
      {
        menuMode = 0;
        playerName = nameInput;
        saveOptions();
        goToMenu(nameBackAction);
        return;
      }

      if ((key == 11) || (key == 10))
      {
        nameOkFocus = false;
        return;
      }
    }
    else
    {
      // Up from the top row or down from the bottom row moves to OK.
      if (((row == 0) && (key == 10)) || ((row == keyboardRows.length - 1) && (key == 11)))
      {
        nameOkFocus = true;
      }
      else {
        switch (key) {
        case 10:
          row--; break;

        case 11:
          row++; break;

        case 12:
          // Left and right wrap within the row.
          if (--col < 0)
          {
            col += keyboardRows[row].length();
          }
          break;

        case 13:
          col++;
          if (col >= keyboardRows[row].length())
          {
            col = 0;
          }
          break;

        case 15:
          // Names hold at most 10 characters.
          if (nameInput.length() >= 10) break;
          if (nameChar == '_')
          {
            nameInput = new StringBuffer().append(nameInput).append(" ").toString();
          }
          else {
            nameInput = new StringBuffer().append(nameInput).append(nameChar).toString(); 
          } break;
        }
      }

      nameChar = keyboardRows[row].charAt(col);
    }
  }
  
  /**
   * Draws the name entry screen: a panel with a title panel across its top edge, the typed name in
   * a rounded field, the letter grid with the cursor letter in white bold, and OK below.
   */
  public static final void drawNameEntry(Graphics graphics)
  {
    int lineH = Math.max(getFontHeight(0), getFontHeight(1));
    int keysW = 0; int rowTextW = 0;
    for (int r = 0; r < keyboardRows.length; r++)
    {
      String row = keyboardRows[r];
      int textW;
      // A row's width is its text width plus 4 pixels per letter.
      keysW = Math.max((textW = Math.max(stringWidth(0, row), stringWidth(1, row))) + row.length() * 4, keysW);
      rowTextW = Math.max(textW, rowTextW);
    }

    String header = "High Score";
    int boxH = (lineH + 4) * 5 + 20 + 8;
    int boxW = keysW + 4;
    int headW = 10 + stringWidth(0, header);
    int headH = getFontHeight(0) + 4;
    int boxX = (screenWidth >> 1) - (boxW >> 1);
    // The box is centered but kept low enough that the title panel stays on screen.
    int boxY = Math.max(4 + (headH >> 1), screenHeight - boxH >> 1);
    int headX = (screenWidth >> 1) - (headW >> 1);
    int headY = boxY - (headH >> 1) - 5;
    drawProgressBar(graphics, boxX, boxY, boxW, boxH);
    drawProgressBar(graphics, headX, headY, headW, headH);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setFont(fonts[0]);
    graphics.setColor(0);
    graphics.drawString(header, headX + 5, headY + 3, 0);

    graphics.setColor(7905961);
    int inputY = boxY + ((headH >> 1) + 7 + 4);
    graphics.fillRoundRect(boxX + 4, inputY, boxW - 8, lineH + 6, 3, 3);
    graphics.setColor(0);
    inputY += 3;
    graphics.drawString(nameInput, screenWidth - stringWidth(0, nameInput) >> 1, inputY + (lineH - getFontHeight(0) >> 1), 0);
    int rowY = inputY + (8 + lineH);
    for (int r = 0; r < keyboardRows.length; r++)
    {
      for (int c = 0; c < keyboardRows[r].length(); c++)
      {
        // Letters spread across the widest row's text width plus 4 pixels each: with rowTextW 90
        // and 9 letters, letter c sits 10 * (c + 1) + 4c pixels right of boxX + 1.
        int keyX = boxX + 1 + (c + 1) * rowTextW / keyboardRows[r].length() + c * 4;
        char charAt;
        int font;
        if (((charAt = keyboardRows[r].charAt(c)) == nameChar) && (!nameOkFocus))
        {
          font = 0;
          graphics.setColor(16777215);
        }
        else {
          font = 1;
          graphics.setColor(0);
        }
        graphics.setFont(fonts[font]);
        graphics.drawChar(charAt, keyX - (stringWidth(font, String.valueOf(charAt)) >> 1), rowY + (lineH - getFontHeight(font) >> 1), 0);
      }

      rowY += (lineH + 4);
    }

    rowY += 4;
    String ok = "OK";
    int okFont;
    if (nameOkFocus)
    {
      okFont = 0;
      graphics.setColor(16777215);
    }
    else {
      okFont = 1;
      graphics.setColor(0);
    }
    
    graphics.setFont(fonts[okFont]);
    int okH = getFontHeight(okFont);
    int okW = stringWidth(okFont, ok);
    
    graphics.drawString(ok, screenWidth - okW >> 1, rowY + (lineH - okH >> 1), 0);
    drawHud(graphics);
  }
  
  /**
   * Opens the keyboard with the saved name and the cursor on A.
   */
  public static final boolean actionNameEntry()
  {
    switch (menuAction)
    {
    case 1:
      nameInput = playerName;
      menuMode = 1;
      nameChar = 'A';
      nameOkFocus = false;
      hudTextLeft = "Delete";
      hudTextRight = "Select";
      return true;
    }
    return false;
  }
  
  /**
   * Shows an about page as a text page, replacing the first "%b" in each line with 5.
   */
  public static final void showAbout(int page)
  {
    String[] lines = wrapText(getLanguageText(0, aboutPages[page]), 0, screenWidth - 38);
    for (int i = 0; i < lines.length; i++)
    {
      int indexOf;
      if ((indexOf = lines[i].indexOf("%b")) > -1)
      {
        lines[i] = new StringBuffer().append(lines[i].substring(0, indexOf)).append(5).append(lines[i].substring(indexOf + 2)).toString();
      }
    }

    // The right label shows only while more pages follow in the topic; each topic in pageTable
    // holds one page, so it does not show.
    openMenu(-90, aboutItems[page], null, lines, 0, 3, pageIndex < pageTable[pageTableIndex].length - 1 ? 54 : -1, true);
  }
  
  /**
   * Topics with values 1..3; select sets pageTableIndex to value - 1 and opens the pages, back
   * returns to the main menu.
   */
  public static final boolean actionAboutStart()
  {
    switch (menuAction)
    {
    case 1:
      aboutItems = new Object[] { new Integer(52), new Integer(50), new Integer(55) };

      openMenu(-91, new Integer(49), new int[] { 1, 2, 3 }, toIntegerArray(new int[] { 52, 50, 55 }), 1, 3, 4, false);

      return true;

    case 2:
      pageTableIndex = (menuParam - 1);

      goToMenu(-90);
      return true;

    case 3:
      goToMenu(-2);
      aboutItems = null;
      return true;
    }

    return false;
  }
  
  /**
   * Select moves to the next page and stays on the last one; back returns to the topics.
   */
  public static final boolean actionAboutNext()
  {
    switch (menuAction)
    {
    case 1:
      pageIndex = 0;
      showAbout(pageTable[pageTableIndex][pageIndex]);
      return true;

    case 2:
      if (++pageIndex == pageTable[pageTableIndex].length)
      {
        pageIndex -= 1;
        return true;
      }
      showAbout(pageTable[pageTableIndex][pageIndex]);
      return true;

    case 3:
      goToMenu(-91);
      return true;
    }

    return false;
  }
  
  /**
   * Summary before the race: mode, track and three laps filled into text 32; select starts the
   * race and back returns to the mode menu.
   */
  public static final boolean actionChallenge()
  {
    switch (menuAction)
    {
    case 1:
      challengeLaps = 3;
      String header = getLanguageText(0, 32);
      String trackText = getWrappedText(0, trackTitle, 0, screenWidth - 20);
      String text = replaceText(header, "%1", getWrappedText(0, modeTitle, 0, screenWidth - 20));
      text = replaceText(text, "%2", trackText);
      text = replaceText(text, "%3", String.valueOf(challengeLaps));

      String[] lines = wrapText(text, 0, screenWidth - 20);

      openMenu(-30, new Integer(31), null, lines, 0, 3, 29, true);

      return true;

    case 2:
      goToMenu(-3);
      return true;

    case 3:
      goToMenu(-10);
      return true;
    }

    return false;
  }

  /**
   * Record names, including the spelling "challange_", must match saveChallenge exactly, or saved
   * ghosts are not found.
   */
  public static final void loadChallenge(int track)
  {
    String key;
    savedKeyBuffer = readRecord(key = new StringBuffer().append("challange_").append(track).append("_keybuffer").toString());
    byte[] nameBytes;
    savedName = (nameBytes = readRecord(new StringBuffer().append(key).append("_name").toString())) == null ? "" : new String(nameBytes);
  }
  
  /**
   * Stores the last recorded run and the player's name under the track held in its first byte.
   */
  public static final void saveChallenge()
  {
    if (savedChallengeKey != null)
    {
      String key;
      writeRecord(key = new StringBuffer().append("challange_").append(savedChallengeKey[0] & 0xFF).append("_keybuffer").toString(), savedChallengeKey);
      writeRecord(new StringBuffer().append(key).append("_name").toString(), playerName.getBytes());
      savedName = playerName;
    }
  }

  /**
   * Run choice: a new run (value 1), racing the last recorded run when it is on this track (2), or
   * racing the stored run (3).
   */
  public static final boolean actionGhostMenu() {
    Vector labels;
    Vector values;
    switch (menuAction)
    {
    case 1:
      labels = new Vector();
      values = new Vector();
      labels.addElement(new Integer(42));
      values.addElement(new Integer(1));
      if ((savedChallengeKey != null) && (savedChallengeKey[0] == selectedTrack))
      {
        labels.addElement(new Integer(41));
        values.addElement(new Integer(2));
      }

      if (savedKeyBuffer != null)
      {
        labels.addElement(new Integer(40));
        values.addElement(new Integer(3));
      }

      // With only a new run available, the menu is skipped.
      if (labels.size() == 1)
      {
        goToMenu(-30);
        return true;
      }

      openMenu(-13, new Integer(23), toIntArray(values), toObjectArray(labels), -1, 3, 4, false);

      return true;

    case 2:
      if (menuParam == 1)
      {
        chosenKeyBuffer = null;
      }
      else if (menuParam == 2)
      {
        chosenKeyBuffer = savedChallengeKey;
      }
      else if (menuParam == 3)
      {
        chosenKeyBuffer = savedKeyBuffer;
      }
      // A new run is mode 2 with recording; racing a run is mode 3.
      gameMode = (menuParam == 1 ? 2 : 3);

      goToMenu(-30);
      return true;

    case 3:
      goToMenu(-14);
      return true;
    }

    return false;
  }

  /**
   * Unboxes a vector of Integer values.
   */
  public static final int[] toIntArray(Vector vector)
  {
    int[] values = new int[vector.size()];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = ((Integer)vector.elementAt(i)).intValue();
    }
    return values;
  }

  public static final Object[] toObjectArray(Vector vector)
  {
    Object[] items = new Object[vector.size()];
    for (int i = 0; i < items.length; i++)
    {
      items[i] = vector.elementAt(i);
    }
    return items;
  }

  /**
   * Returns record 1 of the named store, or null when the store does not exist or the read fails.
   */
  public static final byte[] readRecord(String name)
  {
    byte[] data = null;
    try
    {
      RecordStore store;
      data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
      store.closeRecordStore();
    }
    catch (Exception e1)
    {
    }
    return data;
  }

  /**
   * Stores data as record 1 of the named store, creating the store when missing: setRecord fails
   * on a new store, and addRecord then creates its first record, which gets id 1.
   */
  public static final boolean writeRecord(String name, byte[] data)
  {
    int length = data.length;
    RecordStore store;
    try
    {
      store = RecordStore.openRecordStore(name, true);
    }
    catch (Exception e1)
    {
      return false;
    }
    try
    {
      store.setRecord(1, data, 0, length);
      
      store.closeRecordStore();
    }
    catch (Exception e1)
    {
      try
      {
        store.addRecord(data, 0, length);
        store.closeRecordStore();
      }
      catch (Exception e2)
      {
      }
    }
    // True whenever the store opened, even if writing failed.
    return true;
  }

  /**
   * Loads the table for a mode and track from record "hiscore_mode_track": a count byte, then a
   * name and a long score per entry; a missing record leaves the table empty.
   */
  public static final void loadHiscores(byte mode, byte track)
  {
    hiscoreDirty = false;
    hiscoreCount = 0;
    hiscoreScores = new long[5];
    hiscoreNames = new String[5];
    hiscoreMode = mode;
    hiscoreTrack = track;
    byte[] data;
    if ((data = readRecord(new StringBuffer().append("hiscore_").append(hiscoreMode).append("_").append(hiscoreTrack).toString())) != null)
    {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      try
      {
        hiscoreCount = stream.readByte();
        for (int i = 0; i < hiscoreCount; i++)
        {
          hiscoreNames[i] = readString(stream);
          hiscoreScores[i] = stream.readLong();
        }
      }
      catch (Exception e1)
      {
      }
    }
  }
  
  /**
   * Lower scores rank higher: a score qualifies when fewer than five entries are stored or it is
   * below the last; with no table loaded nothing qualifies.
   */
  public static final boolean qualifiesForHiscore(long score)
  {
    if (hiscoreNames == null) return false;
    if (hiscoreCount > 0)
    {
      if ((hiscoreScores[(hiscoreCount - 1)] <= score) && (hiscoreCount >= 5))
      {
        return false;
      }
    } else
      return true;
    return true;
  }
  
  /**
   * Inserts before the first entry not lower than score and shifts later entries down, dropping
   * the old last one when five are stored: inserting 25 into 10, 20, 30 gives 10, 20, 25, 30 and
   * returns 2. Returns -1 when the score does not qualify.
   */
  public static final int insertHiscore(long score, String name)
  {
    if (qualifiesForHiscore(score))
    {
      hiscoreDirty = true;
      int i;
      // A score equal to a stored one goes before it.
      for (i = 0; (i < hiscoreCount) && (hiscoreScores[i] < score); i++);

      String carryName = hiscoreNames[i];
      long carryScore = hiscoreScores[i];

      hiscoreNames[i] = name;
      hiscoreScores[i] = score;
      hiscoreCount = (byte)min(hiscoreCount + 1, 5);

      for (int j = i + 1; j < hiscoreCount; j++)
      {
        String nextName = hiscoreNames[j];
        long nextScore = hiscoreScores[j];
        hiscoreNames[j] = carryName;
        hiscoreScores[j] = carryScore;
        carryName = nextName;
        carryScore = nextScore;
      }

      return i;
    }

    return -1;
  }
  
  /**
   * Writes only when the table changed, then drops it either way, so loadHiscores must run again
   * before the next use.
   */
  public static final void saveHiscores()
  {
    if (hiscoreDirty)
    {
      try
      {
        ByteArrayOutputStream stream;
        DataOutputStream out;
        (out = new DataOutputStream(stream = new ByteArrayOutputStream())).writeByte(hiscoreCount);

        for (int i = 0; i < hiscoreCount; i++)
        {
          writeString(out, hiscoreNames[i]);
          out.writeLong(hiscoreScores[i]);
        }

        writeRecord(new StringBuffer().append("hiscore_").append(hiscoreMode).append("_").append(hiscoreTrack).toString(), stream.toByteArray());

        out.close();
        stream.close();
      }
      catch (Exception e1)
      {
      }
    }

    hiscoreCount = 0;
    hiscoreNames = null;
    hiscoreScores = null;
  }
  
  /**
   * Stores the sound flag, GameCanvasScreen.enabled and the player name as one record; loadOptions
   * reads them back in the same order.
   */
  public static final void saveOptions()
  {
    try {
      ByteArrayOutputStream stream;
      DataOutputStream out;
      (out = new DataOutputStream(stream = new ByteArrayOutputStream())).writeBoolean(GameCanvasScreen.soundEnabled);
      out.writeBoolean(GameCanvasScreen.enabled);
      writeString(out, playerName);
      writeRecord("options", stream.toByteArray());
      out.close();
    }
    catch (Exception e1)
    {
    }
  }

  /**
   * A missing record keeps the current values.
   */
  public static final void loadOptions() {
    try {
      byte[] data;
      if ((data = readRecord("options")) == null) return;
      DataInputStream stream;
      GameCanvasScreen.soundEnabled = (stream = new DataInputStream(new ByteArrayInputStream(data))).readBoolean();
      GameCanvasScreen.enabled = stream.readBoolean();
      playerName = readString(stream); 
    }
    catch (Exception e1) {
    }
  }
  
  /**
   * Builds zoneLists: a first pass sizes the grid of 128-pixel zones to reach every item's far
   * corner, and a second registers each item in the zone of its top-left corner and, for items
   * larger than 16 pixels, in the zones of its other corners. Zone sizes are then printed to the
   * error stream.
   */
  public static final void buildSceneryZones()
  {
    for (int i = 0; i < scenerySpawns.length; i += 3)
    {
      int sid = scenerySpawns[(i + 0)];
      int w;
      int h;
      
      Image image;
      if ((image = sceneryImages[(sid - 1)]) == null)
      {
        w = 16;
        h = 16;
      }
      else
      {
        w = image.getWidth();
        h = image.getHeight();
      }
      int x2 = scenerySpawns[(i + 1)] + w;
      int y2 = scenerySpawns[(i + 2)] + h;
      // An item at (250, 100) 32 pixels wide ends at x 282, so at least 3 zone columns are needed.
      int cx = (x2 >> 7) + 1;
      int cy = (y2 >> 7) + 1;

      if (cx > zoneCols)
      {
        zoneCols = (byte)cx;
      }
      if (cy > zoneRows)
      {
        zoneRows = (byte)cy;
      }
    }
    
    zoneLists = new short[zoneCols * zoneRows][];

    for (int i = 0; i < scenerySpawns.length; i += 3)
    {
      int idx = i / 3;
      int sid = scenerySpawns[(i + 0)];
      int sx = scenerySpawns[(i + 1)];
      int sy = scenerySpawns[(i + 2)];

      int w;
      int h;

      Image image;
      if ((image = sceneryImages[(sid - 1)]) == null)
      {
        w = 16;
        h = 16;
      }
      else
      {
        w = image.getWidth();
        h = image.getHeight();
      }
      // The top-left registration is the one drawScenery draws; the same item also lands in zone
      // (2, 0) as an extra entry for its corner at (282, 100).
      addZoneEntry(sx, sy, idx, false);
      
      // large scenery is also registered in the zones its other corners fall into
      if (w > 16)
      {
        addZoneEntry(sx + w, sy, idx, true);
      }
      
      if (h > 16)
      {
        addZoneEntry(sx, sy + h, idx, true);
      }
      
      if ((h > 16) && (w > 16))
      {
        addZoneEntry(sx + w, sy + h, idx, true);
      }
    }
    
    for (int row = 0; row < zoneRows; row++)
    {
      for (int col = 0; col < zoneCols; col++)
      {
        if (zoneLists[(col + row * zoneCols)] != null)
        {
          System.err.print(padText(" ", 4, String.valueOf(zoneLists[(col + row * zoneCols)].length)));
        }
        else
        {
          System.err.print(padText(" ", 4, "N/A"));
        }
      }
      System.err.print("\n");
    }
  }
  
  /**
   * Adds entry to the zone holding x, y, skipping duplicates, filling the first -1 slot or growing
   * the list by five; it also records the width of the item's type.
   */
  private static void addZoneEntry(int x, int y, int entry, boolean flag)
  {
	  int cx = x >> 7;
	  int cy = y >> 7;

	  if (sceneryWidths == null)
	  {
	    sceneryWidths = new byte[sceneryImages.length];
	  }

	  int sid = scenerySpawns[entry * 3];
	  Image image = sceneryImages[(sid - 1)];

	  sceneryWidths[(sid - 1)] = (image == null ? (byte)16 : (byte)image.getWidth());

	  int idx = cx + cy * zoneCols;
	  short[] list = zoneLists[idx];

	  // entries offset by 1024 mark secondary registrations
	  if (flag) entry += 1024;

	  // A new list holds the entry and four -1 slots; readers stop at the first -1.
	  if (list == null)
	  {
	    list = new short[] { (short)entry, -1, -1, -1, -1 };
	  }
	  else {
	    int found = 0;
	    for (int j = 1; (found == 0) && (j < list.length); j++)
	    {
	      if (list[j] == entry)
	      {
	        found = 1;
	      }
	      else if (list[j] == -1)
	      {
	        list[j] = (short)entry;
	        found = 1;
	      }
	    }

	    if (found == 0)
	    {
	      short[] grown = new short[list.length + 5];
	      System.arraycopy(list, 0, grown, 0, list.length);
	      grown[list.length] = (short)entry;
	      grown[(list.length + 1)] = -1;
	      grown[(list.length + 2)] = -1;
	      grown[(list.length + 3)] = -1;
	      grown[(list.length + 4)] = -1;
	      list = grown;
	    }
	  }

	  zoneLists[idx] = list;
  }
   
  /**
   * Doubles text until it is long enough, keeps width - pad length characters and appends pad: ("
   * ", 4, "12") gives "  12".
   */
  private static String padText(String text, int width, String pad) {
    for (; text.length() < width - pad.length(); text = new StringBuffer().append(text).append(text).toString());
    return new StringBuffer().append(text.substring(0, width - pad.length())).append(pad).toString();
  }

  /**
   * Replaces the chunk of a PNG whose type matches the given chunk, only when both are the same
   * size, so the image keeps its layout; returns true when replaced. The given chunk carries its
   * own length, type, data and CRC.
   */
  public static boolean png_palette_swap(byte[] png, byte[] chunk)
  {
    // walk the PNG chunks until one with the same type as the given chunk is found, then overwrite it
    int pos = 8;
    // Chunks start after the 8-byte signature, each taking its data length plus 12 bytes for
    // length, type and CRC.
    int chunkLen = (png[8] << 24) + (png[9] << 16) + (png[10] << 8) + png[11];

    while ((png[pos + 4] != chunk[4]) || (png[pos + 5] != chunk[5]) || (png[pos + 6] != chunk[6]) || (png[pos + 7] != chunk[7]))
    {
      pos += chunkLen + 12;
      if (chunkLen > png.length)
        return false;
      chunkLen = (png[pos] << 24) + (png[(pos + 1)] << 16) + (png[(pos + 2)] << 8) + png[(pos + 3)];
    }
    
    if (chunk.length == chunkLen + 12)
    {
      System.arraycopy(chunk, 0, png, pos, chunk.length);
      return true;
    }
    return false;
  }
  
  /**
   * Allocates the draw list arrays for capacity sprites.
   */
  public static final void initZOrder(int capacity)
  {
    zOrderCapacity = capacity;
    zOrderCount = 0;
    zOrderImages = new Image[capacity];
    zOrderX = new int[capacity];
    zOrderY = new int[capacity];
    zOrderLayer = new int[capacity];
  }
  
  public static final void freeZOrder()
  {
    zOrderCapacity = 0;
    zOrderCount = 0;
    zOrderImages = null;
    zOrderX = null;
    zOrderY = null;
    zOrderLayer = null;
  }
  
  /**
   * Empties the list for the next sorted pass.
   */
  public static final void resetZOrder()
  {
    zOrderCount = 0;
  }
  
  /**
   * Inserts a sprite into the draw list, kept sorted by layer in ascending order. Equal layers
   * keep arrival order because an entry is only displaced by a strictly smaller layer. Returns
   * false when the sprite is off screen or when storing it would leave no free slot, so at most
   * capacity - 1 entries are held. drawObjectSprites uses a true result to play a pending sound
   * once.
   */
  public static final boolean zOrderInsert(int layer, Image image, int x, int y)
  {
    int shifting = 0;

    if (image == null)
    {
      System.err.println("zorder_insert/null img!");
    }

    // Off-screen sprites are not stored.
    if (isVisible(viewWidth, viewHeight, x, y, image.getWidth(), image.getHeight()))
    {
      int i = 0;
      while (true)
      {
        if (i == zOrderCount)
        {
          if (zOrderCapacity == zOrderCount + 1)
          {
            System.err.println("Error! zorder buffer too small!");
            return false;
          }
          zOrderCount += 1;
          zOrderLayer[i] = layer;
          zOrderX[i] = x;
          zOrderY[i] = y;
          zOrderImages[i] = image;
          return true;
        }

        // once the insert position is found, every later entry is shifted one slot up
        if ((shifting != 0) || (layer < zOrderLayer[i]))
        {
          shifting = 1;

          int tl = zOrderLayer[i];
          int tx = zOrderX[i];
          int ty = zOrderY[i];
          Image timg = zOrderImages[i];

          zOrderLayer[i] = layer;
          zOrderX[i] = x;
          zOrderY[i] = y;
          zOrderImages[i] = image;
          layer = tl;
          x = tx;
          y = ty;
          image = timg;
        }
        i++;
      }
    }

    return false;
  }
  
  /**
   * Draws the stored sprites in list order, lowest key first, so sprites lower on screen end up on
   * top.
   */
  public static final void flushZOrder(Graphics graphics)
  {
    for (int i = 0; i < zOrderCount; i++)
    {
      graphics.drawImage(zOrderImages[i], zOrderX[i], zOrderY[i], 0);
    }
  }
}

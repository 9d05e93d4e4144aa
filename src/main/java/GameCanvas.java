/*
 * Runs the whole game on a 96 by 65 full-screen canvas. A thread started in the constructor
 * repaints at most about twelve times a second, and paint dispatches on gameState to one handler
 * per screen: splash, loading, title, menus, character creation, location and map loading, play,
 * map, pause menu and question dialogs. The handlers share static fields: stateStep spreads
 * loading over frames, subState picks the overlay inside a screen, drawFlags bits request redraws,
 * and the key masks caught by keyPressed are read once per frame through pressedKeys. Data comes
 * from packed resource files that loadResource reads into resourceData, and callers copy out what
 * they need before unloadResources. Sprites load in groups through spriteFlags requests, progress
 * is saved to a record store by persist, and byte-coded scripts drive the story through
 * checkScripts, applyScriptEffects, runChapterScript, checkEvents and runEvent.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Graphics of the paint call in progress; renderState sets it for the frame and clears it
	 * afterwards, so it is only valid inside a state handler.
	 */
	public static Graphics screenGraphics;
	/**
	 * Off-screen image: the title picture in the menus, and in play the scene area given by
	 * viewRects[2], which blitBackground copies to the screen.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	/**
	 * Set when the back buffer's area is new or has moved; updateCamera then repaints the static
	 * scene elements into it.
	 */
	public static boolean dirty;
	public static Random random = new Random();
	/**
	 * Per-frame countdown, lowered and clamped to 0 at the end of each renderState. Handlers set
	 * it to 1 to act on a confirmed menu choice in the same frame, and runNewGame uses 25 as the
	 * multi-tap letter timeout.
	 */
	public static int stateTimer;
	/**
	 * Step inside the current gameState, used to spread loading over frames; 0 means the state was
	 * just entered.
	 */
	public static int stateStep;
	public static long frameTime;
	public static long lastFrameTime;
	/**
	 * Milliseconds gathered toward the next one-second game tick in updateGame.
	 */
	public static int elapsedMs;
	/**
	 * Sprite slots indexed by sprite id; spriteFlags, spriteRefs and spriteDesc use the same ids,
	 * spriteDesc with two bytes per id (group file and block index).
	 */
	public static Sprite[] sprites = new Sprite[265];
	/**
	 * Draw list of up to 64 entries kept sorted by y as a doubly linked list: actorSlots holds the
	 * element index of each entry's actor, prevSlot and nextSlot link entries with -1 at the ends,
	 * usedSlots marks taken entries, and sortCursor is working state for insertion.
	 */
	public static Actor[] actors = new Actor[64];
	public static byte[] actorSlots = new byte[64];
	public static byte[] prevSlot = new byte[64];
	public static byte[] nextSlot = new byte[64];
	public static long usedSlots;
	public static int headSlot;
	public static int sortCursor;
	public static int tailSlot;
	public static byte[][] paletteData = new byte[2][];
	/**
	 * Chain of actors built by addActor and walked every play frame for update and drawing;
	 * currentActor is the actor most recently passed to addActor.
	 */
	public static Actor rootActor = null;
	public static Actor currentActor = null;
	public static Actor lastActor = null;
	/**
	 * Screen selector for renderState: 0 ends the run loop, 1 splash, 2 intro question, 3 question
	 * dialog, 4 loading, 5 title, 6 main menu, 7 character creation, 8 location load, 9 map load,
	 * 10 play, 11 map, 12 pause menu, 13 version text, 15 prompt.
	 */
	public static int gameState;
	/**
	 * Mode inside a screen; in play 0 is free movement, 1 and 2 are menus, 3 a dialog and 5 a
	 * message.
	 */
	public static int subState;
	public static boolean paused;
	/**
	 * Redraw request bits shared by all screens; -1 asks for a full redraw. setLabels sets 0x80002
	 * or 0x80004 when a label changes, and drawMenuBox sets 8 so drawMenuItems redraws every item.
	 */
	public static int drawFlags;
	/**
	 * Guards paint against a second call while a frame is still being drawn.
	 */
	public static boolean painting;
	/**
	 * Dialog text shown in subState 3, taken from bank 2; startDialog ignores a request for the id
	 * already shown, and the -1 left by resetScriptState lets any id start.
	 */
	public static int dialogId = -1;
	/**
	 * Start offset of the visible dialog page; nextScroll is what drawWrapped returned for the
	 * page after it, and -1 there means the last page is showing.
	 */
	public static int dialogScroll;
	public static int nextScroll;
	public static int speakerId;
	/**
	 * First script checkScripts tries; it becomes the script that last set progress, so earlier
	 * scripts are no longer checked.
	 */
	public static int scriptStart;
	public static int scriptIndex;
	/**
	 * Story progress compared by scripts and events and saved as one byte.
	 */
	public static int progress;
	public static int questFlags;
	/**
	 * Game seconds during which checkScripts matches nothing and runChapterScript pauses;
	 * updateGame lowers it once per second.
	 */
	public static int waitTicks;
	public static int lastDialog;
	public static int scriptStage;
	public static short[] counters = new short[2];
	/**
	 * Seconds the notice bit 0x20000 stays up; playSound(4) repeats while it is 7 or more.
	 */
	public static int noticeTimer;
	/**
	 * One byte per location: -1 lets events choose the actors there, any other value selects which
	 * stored actor layout loadLocation uses.
	 */
	public static byte[] flagBytes = new byte[7];
	/**
	 * Free-play rule scripts, each a condition length byte, conditions, two dialog ids, a speaker
	 * and effect entries, as read by checkScripts and applyScriptEffects.
	 */
	public static byte[][] scripts;
	public static int[] usedHotspots = new int[7];
	public static int endingsSeen = 0;
	public static int messageId;
	/**
	 * Per chapter, three byte-coded phases that runChapterScript runs in order; chapter numbers
	 * index this array from 1.
	 */
	public static byte[][][] chapterScripts;
	public static int chapter;
	public static int scriptPos;
	public static int scriptPhase;
	/**
	 * Ids of up to three extra actors requested by chapter op 15, built at the next location load
	 * from descriptor resourceData[21].
	 */
	public static byte[] extraCharacters = new byte[3];
	public static int extraCount;
	public static Sprite font;
	public static byte[] glyphMap;
	public static byte[] spriteDesc;
	public static byte[] spriteFlags;
	public static short[] spriteRefs;
	/**
	 * Sprite and colour pairs recorded by registerPalette, colour byte masked to 0x7f;
	 * loadSpriteGroups builds one recoloured palette per pair and then empties the list.
	 */
	public static byte[][] spriteUsage = new byte[100][2];
	public static int usageCount;
	public static Actor drawnActor;
	/**
	 * Current location; resource /r0 holds its scene at block 2 * location and its data at block 2
	 * * location + 1.
	 */
	public static int location;
	public static byte[][] zoneData;
	public static byte[][] doorData;
	public static byte[][] itemData;
	public static byte[][] hotspotData;
	public static boolean nightMode;
	/**
	 * Location and item row of a marker drawn in play; selectedPair[0] of -1 means none.
	 */
	public static byte[] selectedPair = new byte[2];
	/**
	 * For each event of the location, [0] holds its condition bytes and [1] its op bytes.
	 */
	public static byte[][][] eventScripts = new byte[2][][];
	/**
	 * Bit per location reachable from the map; prevUnlockMask is the value at the last map visit
	 * and newUnlockMask the map areas gained since.
	 */
	public static int unlockMask;
	public static int prevUnlockMask;
	public static int newUnlockMask;
	/**
	 * Three bytes per map area, a location id then x and y; mapAreas maps each location to its
	 * area.
	 */
	public static byte[] mapPoints;
	public static byte[] mapAreas;
	/**
	 * Location marked on the map; 0 means none, and arriving there clears it.
	 */
	public static int targetLocation;
	public static Actor portrait;
	/**
	 * Bit per actorData record that spawnActors turns into an actor.
	 */
	public static long activeSlots;
	/**
	 * Five bytes per actor to spawn: id, a 3-bit value for descriptor byte 3, descriptor byte 6,
	 * and x and y stored halved.
	 */
	public static byte[] actorData;
	/**
	 * Ten look bytes per actor id (see runNewGame); levelThresholds holds the ids at which each
	 * level starts, read by levelOf.
	 */
	public static byte[] actorLooks;
	public static byte[] levelThresholds;
	public static byte[] actorCounters = new byte[31];
	/**
	 * Actor by id, filled by spawnActors and cleared by resetHeap.
	 */
	public static Actor[] actorTable = new Actor[31];
	/**
	 * Bit per actor id that a script has given a move target.
	 */
	public static long movingMask;
	/**
	 * Four rectangles as left, top, right, bottom: 0 the limits the back buffer may cover, 1 the
	 * visible view, 2 the back buffer's area, 3 the position the view scrolls toward.
	 */
	public static int[][] viewRects = new int[4][4];
	/**
	 * Saved stats: [0] 11 values listed on pause tab 1, [1] a 0 to 100 rating per actor drawn as
	 * stars, [2] 9 values of which 1 to 3 are listed on pause tab 3.
	 */
	public static byte[][] statBytes = new byte[3][];
	/**
	 * resources[0] is a balance that costs may not take below 0; resources[1] is a clock in
	 * minutes, read as hour = value / 60 % 24.
	 */
	public static int[] resources = new int[2];
	public static int character = 0;
	/**
	 * Player name bytes, ten while editing and trimmed to nameLen on confirm.
	 */
	public static byte[] nameBuffer;
	public static byte[] preferences;
	public static short[][] pairCounts = new short[31][4];
	/**
	 * Per actor id, lowered by 25 (not below 0) on each second tick at which resources[1] is a
	 * multiple of 60.
	 */
	public static byte[] cooldowns = new byte[31];
	public static byte[] socialFrames;
	public static byte[][] actionFrames = new byte[3][];
	public static byte[][] actionEffects = new byte[3][];
	/**
	 * Menus from resourceData[3]: menuActions[m] lists the item text and action ids, menuInfo[m]
	 * holds the item count at [0], the selected item at [1] and a visibility bit per item at [3].
	 */
	public static byte[][] menuActions;
	public static byte[][] menuInfo;
	public static byte[] questData;
	public static int menuIndex;
	public static int menuX;
	public static int menuY;
	/**
	 * Item selected before the last cursor move, redrawn by drawMenuItems to remove its highlight;
	 * -1 after openMenu.
	 */
	public static byte lastSelected;
	public static int listPage;
	public static int[][] dirtyRects = new int[20][4];
	public static int[][] labelRects = new int[20][4];
	public static int dirtyCount;
	public static int[] tmpRect = new int[4];
	/**
	 * Soft-key label ids and cached texts; setLabels fetches text only when the id changes.
	 */
	public static int rightLabelId;
	public static String rightLabelText;
	public static int leftLabelId;
	public static String leftLabelText;
	public static Actor hudActor;
	/**
	 * Per character, the first part id of each part type; entries k and k + 1 bound the choices
	 * for part k.
	 */
	public static byte[][] partRanges = new byte[2][];
	/**
	 * Per character, eight bytes per outfit: four parts, each a sprite id and a colour byte.
	 */
	public static byte[][] outfitChoices = new byte[2][];
	public static byte[][] wardrobeOutfits = new byte[2][];
	/**
	 * Bit per outfit index offered while browsing in resume mode; 8 offers only index 3.
	 */
	public static int unlockedBits = 8;
	/**
	 * Outfit worn: 0 the saved look, n above 0 outfit n - 1 from wardrobeOutfits.
	 */
	public static int outfitSet;
	public static int outfitIndex;
	public static int nameLen;
	/**
	 * Tab of character creation (0 to 2) or of the pause menu (0 to 5).
	 */
	public static int tabIndex;
	/**
	 * When nonzero, drawActors draws only actors of kind 1.
	 */
	public static int filterMode;
	/**
	 * Question shown by runDialog; returnState is the gameState it goes back to, answer the key
	 * used (0 none yet, 1 key -7, 2 key -6).
	 */
	public static int questionText;
	public static int questionBank;
	public static int answer;
	public static int returnState;
	/**
	 * Set by hideNotify; renderState clears it after one frame, during which screens repaint
	 * fully.
	 */
	public static boolean hidden = false;
	public static Image splashImage = null;
	/**
	 * Set on the frame between a direction key and the change it makes in runNewGame; that frame
	 * draws nothing.
	 */
	public static boolean halfStep = false;
	/**
	 * Change requested by a key in character creation: -1 or +1 from one key pair, -2 or +2 from
	 * the other.
	 */
	public static int direction;
	public static int savedCharacter = -1;
	/**
	 * Read position in the location data block, shared by loadLocation steps 3 to 7, so those
	 * steps must run in order.
	 */
	public static int eventPos;
	public static boolean redrawMap = false;
	/**
	 * Bit per event that already ran during this visit.
	 */
	public static int firedEvents;
	/**
	 * Actor ids rolled by event op 6; resolveActor maps ids 31 to 35 to these entries.
	 */
	public static byte[] randomSlots = new byte[5];
	public static int eventFlags;
	/**
	 * True when the location's actors come from a stored layout, which stops events from spawning
	 * them again.
	 */
	public static boolean spawnLocked;
	public static Image mapImage = null;
	public static int splashFrame;
	public static int[] splashColors =
	{ 0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
	/**
	 * Splash flame rows: for 8 layers of 20 rows, a left and a right inset, 320 ints.
	 */
	public static int[] flameInsets = new int[320];
	/**
	 * Key masks from keyToMask: pressedKeys is this frame's snapshot, justPressed the last key
	 * pressed, justReleased keys released before any frame saw them.
	 */
	public static int pressedKeys;
	public static int justPressed;
	public static int justReleased;
	/**
	 * Run-loop iterations left during which keyPressed ignores keys.
	 */
	public static int inputLockTicks;
	/**
	 * Text banks of strings; banks 0 to 2 are filled from /d1.
	 */
	private static byte[][][] textBanks = new byte[5][][];
	/**
	 * Name of the file held in resourceData; loadResource skips reading it again.
	 */
	public static String currentResource;
	public static int resourceCount;
	public static int[] resourceOffsets;
	public static byte[][] resourceData;
	public static InputStream resourceStream;
	/**
	 * Sounds 0 to 8 from /n0; soundEnabled gates creating and playing them.
	 */
	public static Sound[] sounds = new Sound[9];
	public static boolean soundEnabled = true;

	/**
	 * Starts the game thread (startApp shows the canvas); from here on everything runs from run
	 * and paint.
	 */
	public GameCanvas()
	{
		new Thread(this).start();
	}

	public final void resume()
	{
		// State 6 paints only changed parts each frame, so it needs the full redraw flag after the
		// display returns.
		if (gameState == 6)
		{
			drawFlags = -1;
		}
		paused = false;
		// Setting the canvas that is already current would only hide it again in this host.
		if (Display.getDisplay(GloftCANI.instance).getCurrent() == this)
		{
			showNotify();
		}
		else
		{
			Display.getDisplay(GloftCANI.instance).setCurrent(this);
		}
	}

	/**
	 * Only stops the run loop from painting; the thread keeps looping with yields.
	 */
	public static void pause()
	{
		paused = true;
	}

	/**
	 * setCurrent(null) lets the device move the MIDlet to the background.
	 */
	public static void clearDisplay()
	{
		Display.getDisplay(GloftCANI.instance).setCurrent(null);
	}

	/**
	 * Stops frame updates; hidden makes the next frame repaint everything.
	 */
	public final void hideNotify()
	{
		hidden = true;
		paused = true;
	}

	/**
	 * Restarts the frame loop. Menus get a full redraw and sound 0, and play or its pause menu
	 * always reopens the pause menu from its first step, so play does not go on unseen.
	 */
	public final void showNotify()
	{
		paused = false;
		if (gameState == 6 || gameState == 5)
		{
			drawFlags = -1;
			if (menuIndex == 0 || gameState == 5)
			{
				playSound(0);
			}
		}
		if (gameState == 10 || gameState == 12)
		{
			drawFlags = 262144;
			gameState = 12;
			stateStep = 0;
		}
	}

	/**
	 * Frame loop: each pass while not paused paints one frame at once through repaint and
	 * serviceRepaints, then yields until 83 ms have passed since the frame began, so frames run at
	 * most about 12 per second. Any handler that sets gameState to 0 ends the loop and destroys
	 * the MIDlet.
	 */
	public final void run()
	{
		gameState = 1;
		stateStep = 0;
		stateTimer = 0;
		while (gameState != 0)
		{
			Thread.yield();
			if (!paused)
			{
				// The lock counts loop passes, so lockInput(2) ignores key presses for about two
				// frames.
				if (inputLockTicks > 0)
				{
					inputLockTicks--;
				}
				// The pair gives updateGame the time between frames.
				lastFrameTime = frameTime;
				frameTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				Thread.yield();
				do
				{
					Thread.yield();
				}
				while (System.currentTimeMillis() - frameTime < 83L);
			}
		}
		GloftCANI.instance.destroyApp(true);
	}

	public final void paint(final Graphics graphics)
	{
		if (!painting)
		{
			painting = true;
			renderState(graphics);
			painting = false;
		}
	}

	/**
	 * One frame: snapshot the keys, run the state's handler, then age stateTimer and the key
	 * state.
	 */
	private static void renderState(final Graphics graphicsArg)
	{
		// Handlers read only pressedKeys, so a key pressed while a frame is drawn waits for the
		// next frame.
		pressedKeys = justPressed;
		screenGraphics = graphicsArg;
		switch (gameState)
		{
		case 1:
			drawSplash();
			break;

		case 2:
			runIntro();
			break;

		case 3:
			runDialog();
			break;

		case 4:
			runLoading();
			break;

		case 5:
			runMainMenu();
			break;

		case 6:
			runOptions();
			break;

		case 7:
			runNewGame();
			break;

		case 8:
			loadLocation();
			break;

		case 9:
			loadMap();
			break;

		case 10:
			updateGame();
			break;

		case 11:
			runMap();
			break;

		case 12:
			runPauseMenu();
			break;

		case 13:
			drawVersion();
			break;

		case 15:
			drawPrompt();
			break;

		default:
			break;
		}
		// stateTimer is clamped at 0, so a handler's 1 becomes 0 before the next frame.
		stateTimer--;
		if (stateTimer < 0)
		{
			stateTimer = 0;
		}
		// A key released before any frame saw it is still in justPressed for this one frame and is
		// cleared here; a key released after a frame saw it was already removed by keyReleased,
		// and a held key is seen again every frame.
		if (justReleased != 0)
		{
			justPressed = 0;
		}
		justReleased = 0;
		// After the canvas was hidden, play and the pause menu redraw the HUD once.
		if (hidden)
		{
			if (gameState == 10 || gameState == 12)
			{
				hudActor.drawHud();
			}
			hidden = false;
		}
		screenGraphics = null;
	}

	/**
	 * Loads the splash image on the first frame, then lets drawFade run until its counter reaches
	 * 42, when the splash data is dropped and loading (state 4) starts; at 83 ms per frame that is
	 * about 3.5 seconds.
	 */
	private static void drawSplash()
	{
		if (stateStep == 0)
		{
			try
			{
				splashImage = Image.createImage("/c0");
			}
			catch (final Exception ex)
			{
			}
			++stateStep;
		}
		drawFade();
		if (splashFrame == 42)
		{
			splashImage = null;
			flameInsets = null;
			splashColors = null;
			stateStep = 0;
			gameState = 4;
		}
	}

	/**
	 * Version screen: text 26 of bank 0 with its first "~" replaced by the MIDlet-Version
	 * property. The text is built and drawn on the first frame only, because drawFlags carries
	 * 0x10000 just then; key -7 returns to the main menu at step 1.
	 */
	private static void drawVersion()
	{
		String appVersion = "";
		if (stateStep == 0)
		{
			tabIndex = 0;
			++stateStep;
			font.reset();
			setLabels(4, 0, 0, 1);
			drawFlags = 65542;
			final String versionProperty = GloftCANI.instance.getAppProperty("MIDlet-Version");
			final String rawText = getString(0, 26);
			appVersion = rawText.substring(0, rawText.indexOf("~")) + versionProperty + rawText.substring(rawText.indexOf("~") + 1);
		}
		if ((drawFlags & 0x10000) != 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			font.drawMode = 1;
			Sprite.setFontMode(0);
			font.drawWrapped(screenGraphics, appVersion.getBytes(), 0, 48, 32, 95, 64, 3);
			drawLabels();
			drawFlags &= -65537;
		}
		if ((pressedKeys & 0x8000) != 0)
		{
			lockInput(1);
			Sprite.setFontMode(0);
			setState(6, 1, 0);
		}
	}

	/**
	 * Prompt screen, reached from play at progress 88 in chapter 15; it repaints text 139 of bank
	 * 1 every frame.
	 */
	private static void drawPrompt()
	{
		// Sound 0 starts on entry and again after the canvas was hidden.
		if (stateStep == 0 || hidden)
		{
			playSound(0);
			++stateStep;
		}
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 96, 65);
		font.drawMode = 1;
		font.drawWrapped(screenGraphics, getBytes(1, 139), 0, 48, 32, 72, 48, 3);
		setLabels(0, 5, 0, 1);
		drawFlags |= 6;
		drawLabels();
		// Confirming wipes the save through resetProgress before returning to state 6.
		if ((pressedKeys & 0x14020) != 0)
		{
			lockInput(1);
			resetProgress();
			persist(true);
			setState(6, 0, 0);
		}
	}

	/**
	 * Loading over 25 frames: step 0 loads texts, the glyph map, the sprite table and the font;
	 * steps 1 to 20 only clear the screen so the bar moves; 21 unpacks menus, scripts and tables
	 * from /d0; 22 sounds from /n0; 23 sprite 117; 24 makes the back buffer and stat arrays and
	 * moves to the intro question.
	 */
	private static void runLoading()
	{
		if (stateStep == 0)
		{
			loadResource("/d1", true);
			loadTexts(0, resourceData[0]);
			loadTexts(1, resourceData[1]);
			loadTexts(2, resourceData[2]);
			unloadResources();
			loadResource("/d0", true);
			glyphMap = resourceData[1];
			spriteDesc = resourceData[2];
			unloadResources();
			// spriteFlags and spriteRefs are requests for loadSpriteGroups; flag 2 here loads
			// sprite 1, which becomes the font.
			spriteFlags = new byte[265];
			spriteRefs = new short[265];
			spriteFlags[1] = 2;
			spriteRefs[1] = 3;
			loadSpriteGroups();
			font = sprites[1];
			font.data = glyphMap;
			++stateStep;
		}
		if ((stateStep >= 1 && stateStep <= 20) || hidden)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			++stateStep;
		}
		if (stateStep == 21)
		{
			loadResource("/d0", true);
			int menuPos = 0;
			// Menu block: a menu count, then per menu four info bytes followed by menuInfo[0]
			// action bytes, and after the menus one length byte and the quest data.
			menuActions = new byte[resourceData[3][0]][];
			final byte[] menuBlock = resourceData[3];
			menuPos++;
			menuInfo = new byte[menuBlock[0]][4];
			for (int i = 0; i < menuActions.length; ++i)
			{
				System.arraycopy(resourceData[3], menuPos, menuInfo[i], 0, 4);
				menuPos += 4;
				menuActions[i] = new byte[menuInfo[i][0]];
				System.arraycopy(resourceData[3], menuPos, menuActions[i], 0, menuActions[i].length);
				menuPos += menuActions[i].length;
			}
			questData = new byte[resourceData[3][menuPos++]];
			System.arraycopy(resourceData[3], menuPos, questData, 0, questData.length);
			int scriptsPos = 0;
			final byte[] scriptBlock = resourceData[7];
			++scriptsPos;
			// Script block: a count read unsigned, then each script as a length byte and its
			// bytes.
			scripts = new byte[scriptBlock[0] & 0xFF][];
			for (int j = 0; j < scripts.length; ++j)
			{
				scripts[j] = new byte[resourceData[7][scriptsPos++]];
				System.arraycopy(resourceData[7], scriptsPos, scripts[j], 0, scripts[j].length);
				scriptsPos += scripts[j].length;
			}
			int chapterPos = 0;
			final byte[] chapterBlock = resourceData[8];
			++chapterPos;
			// Chapter block: a count, then per chapter three phases, each with an unsigned length
			// byte of up to 255.
			chapterScripts = new byte[chapterBlock[0]][][];
			for (int k = 0; k < chapterScripts.length; ++k)
			{
				chapterScripts[k] = new byte[3][];
				for (int l = 0; l < 3; ++l)
				{
					chapterScripts[k][l] = new byte[resourceData[8][chapterPos++] & 0xFF];
					System.arraycopy(resourceData[8], chapterPos, chapterScripts[k][l], 0, chapterScripts[k][l].length);
					chapterPos += chapterScripts[k][l].length;
				}
			}
			// These fields keep references to blocks of resourceData, so they stay valid after
			// unloadResources drops the table.
			levelThresholds = resourceData[4];
			actorLooks = resourceData[5];
			preferences = resourceData[6];
			socialFrames = resourceData[23];
			actionFrames[0] = resourceData[24];
			actionFrames[1] = resourceData[28];
			actionFrames[2] = resourceData[26];
			actionEffects[0] = resourceData[25];
			actionEffects[1] = resourceData[29];
			actionEffects[2] = resourceData[27];
			paletteData[0] = resourceData[13];
			paletteData[1] = resourceData[14];
			wardrobeOutfits[0] = resourceData[30];
			wardrobeOutfits[1] = resourceData[31];
			unloadResources();
			++stateStep;
		}
		if (stateStep == 22)
		{
			loadResource("/n0", true);
			loadSounds();
			unloadResources();
			++stateStep;
		}
		if (stateStep == 23)
		{
			spriteFlags[117] = 2;
			spriteRefs[117] = 1;
			loadSpriteGroups();
			++stateStep;
		}
		if (stateStep == 24)
		{
			backBuffer = Image.createImage(96, 65);
			backGraphics = backBuffer.getGraphics();
			selectedPair[0] = -1;
			statBytes[0] = new byte[11];
			statBytes[1] = new byte[31];
			statBytes[2] = new byte[9];
			stateStep = 0;
			drawFlags = -1;
			gameState = 2;
		}
		drawProgress(stateStep, 24);
	}

	/**
	 * Shows the intro question (text 77) through the dialog state; when it returns here the answer
	 * sets sound on or off and the title screen (state 5) starts.
	 */
	private static void runIntro()
	{
		if (stateStep == 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			// showQuestion keeps stateStep at 0, so the increment below stops the question from
			// being shown again when runDialog returns to this state.
			showQuestion(77, 0, 2);
			++stateStep;
		}
		// The intro text is answered with key -6 (answer 2), which keeps sound on, or key -7
		// (answer 1), which turns it off.
		if (answer == 2)
		{
			soundEnabled = true;
		}
		else if (answer == 1)
		{
			soundEnabled = false;
			stopSound(0);
		}
		if (answer != 0)
		{
			answer = 0;
			stateStep = 0;
			gameState = 5;
			setLabels(0, 0, 0, 1);
			drawLabels();
		}
	}

	/**
	 * Shows text textId of bank bank in runDialog. runDialog returns to state returnTo and records
	 * the key used in answer.
	 */
	private static void showQuestion(final int textId, final int bank, final int returnTo)
	{
		questionText = textId;
		questionBank = bank;
		returnState = returnTo;
		answer = 0;
		// stateStep and stateTimer pass through unchanged, so the caller goes on at its own step
		// after the answer.
		setState(3, stateStep, stateTimer);
		setLabels(9, 8, 0, 1);
		drawFlags = -1;
	}

	/**
	 * Draws the question on a full redraw, then maps key -7 to answer 1 and key -6 to answer 2 and
	 * returns to returnState.
	 */
	private static void runDialog()
	{
		if (drawFlags == -1 || hidden)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			sprites[117].drawFrame(screenGraphics, 19, 48, 32, 0, 0, 0);
			font.drawMode = 0;
			font.drawWrapped(screenGraphics, getBytes(questionBank, questionText), 0, 48, 32, 86, 32, 3);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 56, 96, 9);
			drawLabels();
			drawFlags = 0;
		}
		if ((pressedKeys & 0x8000) != 0)
		{
			answer = 1;
			gameState = returnState;
			// The pause menu resumes at step 1, which skips reopening its menu and resetting tab
			// and page.
			if (gameState == 12)
			{
				stateStep = 1;
				drawFlags |= 0x40000;
			}
			lockInput(2);
		}
		if ((pressedKeys & 0x10000) != 0)
		{
			answer = 2;
			gameState = returnState;
			lockInput(2);
		}
		if (gameState == 6)
		{
			playSound(0);
		}
	}

	/**
	 * Title screen: the first frame draws /c1 into the back buffer, later frames blink text 14 of
	 * bank 0 every half second, drawing a red box and the text, then restoring the picture under a
	 * clip. Key -6, key -5 or digit 5 opens the main menu.
	 */
	private static void runMainMenu()
	{
		if (stateStep == 0)
		{
			Image tmpImage = null;
			try
			{
				tmpImage = Image.createImage("/c1");
			}
			catch (final Exception ex)
			{
			}
			if (tmpImage != null)
			{
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 96, 65);
				backGraphics.drawImage(tmpImage, 0, 0, 20);
			}
			font.drawText(screenGraphics, getBytes(0, 14), 48, 49, 17);
			// drawFlags -1 makes the next frame copy the whole back buffer and reset the flag,
			// after which only the blinking strip is drawn.
			drawFlags = -1;
			++stateStep;
			playSound(0);
		}
		if (drawFlags != -1 && !hidden)
		{
			if (frameTime % 1000L < 500L)
			{
				screenGraphics.setColor(16711680);
				screenGraphics.fillRect((96 - Sprite.glyphWidths[0]) / 2 - 2, 42, Sprite.glyphWidths[0] + 4, 9);
				font.drawMode = 1;
				font.drawText(screenGraphics, getBytes(0, 14), 48, 44, 17);
			}
			else
			{
				screenGraphics.setClip(0, 42, 96, 9);
				screenGraphics.drawImage(backBuffer, 0, 0, 0);
			}
		}
		else
		{
			screenGraphics.drawImage(backBuffer, 0, 0, 0);
			drawFlags = 0;
		}
		if ((pressedKeys & 0x14020) != 0)
		{
			stateStep = 1;
			gameState = 6;
			lockInput(2);
		}
	}

	/**
	 * Main menu with menus 0 and 11: step 0 frees everything and rebuilds the back buffer from /c1
	 * and sprite 117, step 1 reads the save. Each frame redraws the menu, moves the cursor and
	 * acts on the chosen item's action id while stateTimer is 1; answers to questions come back
	 * through answer on a later frame.
	 */
	private static void runOptions()
	{
		if (stateStep == 0)
		{
			// resetHeap drops actors and sprites of a previous game before the menu sprite is
			// loaded again.
			resetHeap();
			spriteFlags[117] = 2;
			spriteRefs[117] = 1;
			loadSpriteGroups();
			backBuffer = Image.createImage(96, 65);
			backGraphics = backBuffer.getGraphics();
			Image tmpImage = null;
			try
			{
				tmpImage = Image.createImage("/c1");
			}
			catch (final Exception ex)
			{
			}
			if (tmpImage != null)
			{
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 96, 65);
				backGraphics.drawImage(tmpImage, 0, 0, 20);
			}
			++stateStep;
		}
		if (stateStep == 1)
		{
			// Reading the save sets progress, which decides below whether the continue items are
			// shown.
			persist(false);
			openMenu(0, 48, 11);
			sprites[117].drawFrame(backGraphics, 0, 48, 32, 0, 0, 0);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 56, 96, 9);
			drawFlags = -1;
			stateTimer = 0;
			++stateStep;
		}
		// "continue" entries are only offered once the story has progressed
		if (progress == 0 && ((menuInfo[0][3] & 1) != 0 || (menuInfo[11][3] & 2) != 0))
		{
			menuInfo[0][3] &= ~1;
			menuInfo[0][1] = 1;
			menuInfo[11][3] &= ~2;
			menuInfo[11][1] = 0;
		}
		else if (progress > 0)
		{
			menuInfo[0][3] |= 1;
			menuInfo[11][3] |= 2;
		}
		blitBackground(0, 0, 96, 65, 0, 0);
		drawMenuItems(screenGraphics, 17, 7, 1, 117, 0, false, 0);
		drawLabels();
		drawFlags = 0;
		handleMenuKeys(1);
		if (stateTimer > 0)
		{
			drawFlags |= 1;
		}
		if ((pressedKeys & 0x14020) != 0)
		{
			lockInput(1);
			stateTimer = 1;
			stopAllSounds();
		}
		if ((pressedKeys & 0x8000) != 0 && (menuIndex == 10 || menuIndex == 11))
		{
			openMenu(0, 48, 11);
			drawFlags = -1;
			if (gameState == 6)
			{
				playSound(0);
			}
		}
		if (stateTimer == 1)
		{
			// Actions: 15 continues the saved game, 16 starts a new one, 18 opens menu 11, 19
			// shows the version screen, 20 asks to quit, 22 toggles sound, 25 asks to reset the
			// save.
			switch (menuActions[menuIndex][menuInfo[menuIndex][1]])
			{
			case 15:
				stateStep = 0;
				gameState = 8;
				// savedCharacter, set by persist, brings back the saved character when the save is
				// continued.
				if (savedCharacter != -1)
				{
					character = savedCharacter;
				}
				break;

			case 16:
				stateStep = 0;
				selectedPair[0] = -1;
				// With a game in progress, starting over first asks through text 79; the answer is
				// handled below.
				if (progress > 0)
				{
					showQuestion(79, 0, 6);
				}
				else
				{
					gameState = 7;
				}
				// Clears the 31 per-actor ratings before a new game.
				for (int i = 0; i < 31; i++)
				{
					statBytes[1][i] = 0;
				}
				break;

			case 18:
				openMenu(11, 48, 11);
				drawFlags = -1;
				break;

			case 19:
				stateStep = 0;
				gameState = 13;
				break;

			case 20:
				showQuestion(78, 0, 6);
				break;

			case 22:
				soundEnabled = !soundEnabled;
				if (!soundEnabled)
				{
					stopAllSounds();
				}
				else
				{
					playSound(8);
				}
				drawFlags = -1;
				break;

			case 25:
				showQuestion(79, 0, 6);
				break;

			default:
				break;
			}
		}
		// runDialog sets answer after a showQuestion: 2 for key -6, 1 for key -7.
		// Action 20 answered with 2 sets state 0, which ends the run loop and the MIDlet.
		if (answer == 2)
		{
			if (menuActions[menuIndex][menuInfo[menuIndex][1]] == 20)
			{
				setState(0, 0, 0);
			}
			else if (menuActions[menuIndex][menuInfo[menuIndex][1]] == 16)
			{
				setState(7, 0, 0);
				resetProgress();
				persist(true);
				nameBuffer = null;
				menuInfo[11][3] &= ~2;
				menuInfo[11][1] = 0;
				lastSelected = 1;
			}
			else if (menuActions[menuIndex][menuInfo[menuIndex][1]] == 25)
			{
				resetProgress();
				persist(true);
				nameBuffer = null;
				menuInfo[11][3] &= ~2;
				menuInfo[11][1] = 0;
				lastSelected = 1;
				openMenu(0, 48, 11);
			}
		}
		else if (answer == 1)
		{
			if (menuActions[menuIndex][menuInfo[menuIndex][1]] == 25)
			{
				setLabels(4, 7, 0, 1);
			}
			else
			{
				openMenu(0, 48, 11);
			}
		}
		// answer is consumed every frame, so it only acts on the frame runDialog returned here.
		answer = 0;
		drawFlags = -1;
	}

	/**
	 * Character creation, and in resume mode the wardrobe: tab 0 picks the character (row 0) and
	 * colour pair (row 1), tab 1 the outfit (row 0) or single parts (rows 1 to 4) with their
	 * colour, tab 2 the name. A direction key is applied on the following frame, and the sprites
	 * and palettes it asked for load on the frame after, before drawing. Confirming the name saves
	 * a fresh game and starts chapter 1 in play.
	 */
	private static void runNewGame()
	{
		// While halfStep is set this frame neither loads nor draws; the change itself runs further
		// down.
		if (!halfStep)
		{
			// The sprites and palettes a change asked for last frame are loaded before drawing.
			if (direction != 0)
			{
				loadSpriteGroups();
			}
			direction = 0;
		}
		if (stateStep == 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			font.drawMode = 1;
			font.drawText(screenGraphics, getString(0, 76), 48, 40, 17);
			++stateStep;
			return;
		}
		// Step 1 reads /d0: a new game builds the hero and the preview actor from it, resume mode
		// only swaps in the wardrobe outfits.
		if (stateStep == 1)
		{
			loadResource("/d0", true);
			actorData = resourceData[17];
			if (!Actor.resumeMode)
			{
				// New game: one active slot and character 1, then actorTable[0] shares the actor
				// spawned at id 1.
				resetSlots();
				activeSlots = 1L;
				character = 1;
				spawnActors();
				actorTable[0] = actorTable[1];
				hudActor = new Actor(resourceData[18]);
				outfitChoices[0] = resourceData[19];
				outfitChoices[1] = resourceData[20];
				portrait = new Actor(resourceData[10]);
			}
			else
			{
				outfitChoices[0] = wardrobeOutfits[0];
				outfitChoices[1] = wardrobeOutfits[1];
			}
			partRanges[0] = resourceData[11];
			partRanges[1] = resourceData[12];
			unloadResources();
			if (Actor.resumeMode)
			{
				System.gc();
				tabIndex = 1;
				// Resume mode opens on the outfit tab at the current outfit: outfitSet 0 is index
				// 3, outfitSet n is index n - 1.
				if (outfitSet == 0)
				{
					outfitIndex = 3;
				}
				else
				{
					outfitIndex = outfitSet - 1;
				}
			}
			else
			{
				loadSpriteGroups();
				tabIndex = 0;
				outfitIndex = -1;
			}
			subState = 0;
			++stateStep;
		}
		if (stateStep == 2)
		{
			// The back buffer is released; this screen draws straight to the screen.
			backBuffer = null;
			backGraphics = null;
			++stateStep;
		}
		if (!halfStep)
		{
			// drawFlags -1 makes every row below draw each frame; it is set to 1 after drawing.
			drawFlags = -1;
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 0, 96, 65);
			sprites[117].drawFrame(screenGraphics, 2, 48, 32, 0, 0, 0);
			font.drawMode = 1;
			int titleId = 31;
			if (Actor.resumeMode)
			{
				titleId = 32;
			}
			font.drawText(screenGraphics, getBytes(0, titleId), 48, 3, 17);
			sprites[117].drawFrame(screenGraphics, Actor.resumeMode ? 20 : 3 + tabIndex, 48, 32, 0, 0, 0);
			if ((tabIndex == 0 || tabIndex == 1) && !Actor.resumeMode)
			{
				portrait.advance();
				portrait.drawAt(screenGraphics, 0, 142, 52);
			}
			if (tabIndex == 0)
			{
				if (drawFlags == -1 || (drawFlags & 0x20000) != 0)
				{
					sprites[117].drawFrame(screenGraphics, 6, 5 + subState * 39, 16, 0, 0, 0);
					font.drawMode = 1;
					font.drawText(screenGraphics, getBytes(0, 37), 25, 18, 17);
					font.drawText(screenGraphics, getBytes(0, 38), 63, 18, 17);
				}
				if (subState == 0)
				{
					drawHorizontalArrows(29, 69, 38);
					if (drawFlags == -1 || (drawFlags & 0x40000) != 0)
					{
						font.drawMode = 0;
						font.drawText(screenGraphics, getBytes(0, 29 + character), 48, 37, 17);
					}
				}
				else
				{
					if (drawFlags == -1 || (drawFlags & 0x80000) != 0)
					{
						// actorLooks holds 10 bytes per character: five parts, each a sprite id
						// and a colour byte. The colour byte's low nibble and bits 4-6 are two
						// separate indices.
						final int colorIndex = (actorLooks[character * 5 * 2 + 1] & 0x70) >> 4;
						for (int i = 0; i < 5; i++)
						{
							sprites[4].drawMode = i;
							sprites[4].drawFrame(screenGraphics, 0, 31 + i * 6, 42, 0, 0, 0);
						}
						sprites[117].drawFrame(screenGraphics, 7, 31 + colorIndex * 6, 42, 0, 0, 0);
						font.drawMode = 0;
						font.drawText(screenGraphics, getBytes(0, 45 + colorIndex), 48, 47, 17);
					}
					drawHorizontalArrows(26, 65, 39);
				}
			}
			else if (tabIndex == 1)
			{
				if (drawFlags == -1 || (drawFlags & 0x20000) != 0)
				{
					font.drawText(screenGraphics, getBytes(0, 40 + subState), 48, 18, 17);
				}
				if (subState == 0)
				{
					int textId;
					if (!Actor.resumeMode)
					{
						// A new game shows three outfit texts per character from 50, e.g.
						// character 1 with outfit 2 gives text 55.
						textId = 50 + 3 * character + outfitIndex;
					}
					else if (outfitIndex == 3)
					{
						textId = 33;
					}
					else
					{
						textId = 34 + outfitIndex;
					}
					font.drawMode = 0;
					font.drawText(screenGraphics, getBytes(0, textId), 48, 33, 17);
				}
				else
				{
					if (drawFlags == -1 || (drawFlags & 0x40000) != 0)
					{
						final int partId = actorLooks[character * 5 * 2 + (subState << 1)] & 0xff;
						final int baseText = character == 0 ? 56 : 66;
						// Part names are counted from the first part id in
						// partRanges[character][1]; with that value 20, part 23 of character 0
						// uses text 56 + 23 - 20 = 59.
						final int textId = baseText + partId - (partRanges[character][1] & 0xff);
						font.drawMode = 0;
						font.drawText(screenGraphics, getBytes(0, textId), 48, 33, 17);
					}
					if (drawFlags == -1 || (drawFlags & 0x80000) != 0)
					{
						for (int i = 0; i < 6; i++)
						{
							sprites[3].drawMode = i;
							sprites[3].drawFrame(screenGraphics, 0, 33 + i * 5, 50, 0, 0, 0);
						}
						int colorIndex;
						// Colour indices of 6 or more are clamped to 5 and written back, so the
						// marker stays on one of the six swatches.
						if ((colorIndex = actorLooks[character * 5 * 2 + (subState << 1) + 1] & 0xf) >= 6)
						{
							colorIndex = 5;
							actorLooks[character * 5 * 2 + (subState << 1) + 1] = (byte) (actorLooks[character * 5 * 2 + (subState << 1) + 1] & ~0xf | 5);
						}
						sprites[117].drawFrame(screenGraphics, 7, 33 + colorIndex * 5, 50, 0, 0, 0);
					}
					drawHorizontalArrows(27, 69, 47);
				}
				drawVerticalArrows(48, 28, 40);
			}
			else if (tabIndex == 2)
			{
				if (drawFlags == -1 || (drawFlags & 0x20000) != 0)
				{
					font.drawText(screenGraphics, getBytes(0, 39), 25, 18, 17);
				}
				if (drawFlags == -1 || (drawFlags & 0x100000) != 0)
				{
					if (subState == 0)
					{
						screenGraphics.setColor(153);
						screenGraphics.fillRect(17, 41, nameLen * 7, 7);
						font.drawMode = 1;
					}
					else
					{
						font.drawMode = 0;
					}
					// The name is drawn one letter per 7-pixel cell through setTextRange; the loop
					// also draws the cell at nameLen, which holds the letter being cycled.
					for (int i = 0; i <= nameLen; i++)
					{
						Sprite.setTextRange(i, i + 1);
						font.drawText(screenGraphics, nameBuffer, 18 + i * 7, 42, 17);
					}
					if (frameTime % 1000L < 500L && subState != 2)
					{
						font.drawMode = 0;
						font.drawText(screenGraphics, "_", 18 + nameLen * 7, 45, 17);
					}
				}
			}
			drawLabels();
			drawFlags = 1;
		}
		int leftLabel;
		int rightLabel;
		if (tabIndex == 2 && subState != 2)
		{
			leftLabel = 3;
			rightLabel = 1;
		}
		else if (!Actor.resumeMode)
		{
			leftLabel = 6;
			rightLabel = 4;
		}
		else
		{
			leftLabel = 7;
			rightLabel = 0;
		}
		setLabels(rightLabel, leftLabel, 0, 1);
		if (tabIndex == 1)
		{
			// Key -1 or digit 2 steps by -2 and key -2 or digit 8 by +2, used on tab 1 for outfit
			// or part; key -3 or digit 4 and key -4 or digit 6 step by -1 and +1, used for
			// character, colour pair and part colour.
			if ((pressedKeys & 0x404) != 0)
			{
				direction = -2;
			}
			if ((pressedKeys & 0x900) != 0)
			{
				direction = 2;
			}
		}
		if (tabIndex == 0 || tabIndex == 1)
		{
			if ((pressedKeys & 0x1010) != 0)
			{
				direction = -1;
			}
			if ((pressedKeys & 0x2040) != 0)
			{
				direction = 1;
			}
		}
		// In resume mode key -6, key -5 or digit 5 closes the wardrobe and reloads the location.
		if (((pressedKeys & 0x10000) != 0 || (pressedKeys & 0x4020) != 0) && Actor.resumeMode)
		{
			lockInput(2);
			stateStep = 0;
			gameState = 8;
		}
		// Key -6 on the name tab confirms a name that is not empty; elsewhere it finishes
		// creation.
		if ((pressedKeys & 0x10000) != 0 && !Actor.resumeMode)
		{
			lockInput(2);
			if (tabIndex == 2 && subState != 2)
			{
				if (nameLen != 0)
				{
					subState = 2;
				}
			}
			else
			{
				// An edited name is trimmed to nameLen; otherwise the default text 27 + character
				// is used.
				if (nameBuffer != null && nameBuffer.length != 0 && nameBuffer[0] != 0)
				{
					final byte[] name = new byte[nameLen];
					System.arraycopy(nameBuffer, 0, name, 0, nameLen);
					nameBuffer = name;
				}
				else
				{
					nameBuffer = getBytes(0, 27 + character);
				}
				unloadResources();
				portrait = null;
				subState = 0;
				stopAllSounds();
				// The fresh game is saved with this name and look, and chapter 1's script starts
				// at once in play.
				resetProgress();
				persist(true);
				startChapter(1);
				stateStep = 0;
				gameState = 10;
				runChapterScript();
			}
			loadSpriteGroups();
		}
		if ((pressedKeys & 0x8000) != 0)
		{
			// Key -7 steps back: from the first row to the main menu, on the name tab it clears
			// the name or deletes a letter, elsewhere to the previous row or tab. stateTimer above
			// 1 means a letter is still being cycled, and the key is then ignored.
			if (!Actor.resumeMode && stateTimer <= 1)
			{
				if (tabIndex == 0 && subState == 0)
				{
					stateStep = 0;
					gameState = 6;
					playSound(0);
				}
				else if (tabIndex == 2 && subState == 0)
				{
					nameLen = 0;
					subState = 1;
					for (int i = 0; i < 10; i++)
					{
						nameBuffer[i] = 0;
					}
				}
				else if (tabIndex == 2 && subState == 1)
				{
					if (nameLen > 0)
					{
						nameLen--;
						nameBuffer[nameLen] = 0;
					}
				}
				else
				{
					if (tabIndex != 0 && tabIndex != 1)
					{
						subState = -1;
					}
					else
					{
						subState--;
					}
					// Going back before row 0 opens the last row of the previous tab, 2 + 3 * tab
					// - 1, e.g. row 4 when tab 1 is reached.
					if (subState == -1)
					{
						tabIndex--;
						subState = 2 + 3 * tabIndex - 1;
						stateStep = 2;
					}
				}
			}
			lockInput(2);
		}
		// the multi-tap delay ran out: move on to the next letter
		if (stateTimer == 1 && nameLen < 9)
		{
			nameLen++;
			nameBuffer[nameLen] = 0;
		}
		// Multi-tap entry on digits 2 to 9: each digit owns three letters from "A" on, digits 7
		// and 9 four, so digit 7 gives P to S and digit 9 W to Z. The same digit cycles its
		// letters, another digit moves to the next cell, and 25 frames without a press also move
		// on.
		if (tabIndex == 2 && (pressedKeys & 0x3fc) != 0 && subState != 2)
		{
			if (subState == 0)
			{
				nameLen = 0;
				nameBuffer[nameLen] = 0;
				subState = 1;
			}
			byte firstLetter = 65;
			int letterCount = 0;
			// The loop stops at the pressed digit: digit 4 stops at key 2 with firstLetter 65 + 3
			// + 3 = 71 and three letters.
			for (int key = 0; key < 8; key++)
			{
				letterCount = 3;
				if (key == 5 || key == 7)
				{
					letterCount = 4;
				}
				if ((pressedKeys & 4 << key) != 0)
				{
					break;
				}
				firstLetter += letterCount;
			}
			if (nameBuffer[nameLen] == 0)
			{
				nameBuffer[nameLen] = firstLetter;
			}
			else if (nameBuffer[nameLen] >= firstLetter && nameBuffer[nameLen] < firstLetter + letterCount)
			{
				nameBuffer[nameLen]++;
				if (nameBuffer[nameLen] >= firstLetter + letterCount)
				{
					nameBuffer[nameLen] = firstLetter;
				}
			}
			else if (nameLen < 9)
			{
				nameLen++;
				nameBuffer[nameLen] = firstLetter;
			}
			stateTimer = 25;
			lockInput(2);
		}
		else if ((pressedKeys & 0x4020) != 0 && !Actor.resumeMode)
		{
			lockInput(2);
			if (tabIndex == 0 || tabIndex == 1)
			{
				subState++;
				if (subState == 2 + 3 * tabIndex)
				{
					tabIndex++;
					subState = 0;
					stateStep = 2;
				}
			}
			if (tabIndex == 2 && subState != 2)
			{
				nameBuffer = null;
				final byte[] defaultName = getBytes(0, 27 + character);
				nameBuffer = new byte[10];
				System.arraycopy(defaultName, 0, nameBuffer, 0, defaultName.length);
				nameLen = defaultName.length;
			}
			if (tabIndex == 1 && outfitIndex == -1)
			{
				outfitIndex = 0;
			}
		}
		if (direction != 0)
		{
			lockInput(2);
			if (tabIndex == 0)
			{
				// The first frame only sets halfStep; the change is made on the next frame.
				if (!halfStep)
				{
					halfStep = true;
					return;
				}
				halfStep = false;
				if (subState == 0)
				{
					// Switching toggles between 0 and 1, drops the frame caches of the hero's six
					// sprites with flag 7, and requests the body sprite (5 or 69) plus the five
					// look parts with palettes from registerPalette.
					character = character + 1 & 1;
					Actor.hero.character = character;
					for (int i = 0; i < 6; i++)
					{
						spriteFlags[Actor.hero.spriteIds[i]] = 7;
					}
					for (int i = 0; i < 6; i++)
					{
						int spriteId = character == 0 ? 5 : 69;
						if (i == 0)
						{
							spriteFlags[spriteId] = 2;
							spriteRefs[spriteId] = 1;
						}
						else
						{
							spriteId = actorLooks[character * 5 * 2 + (i - 1 << 1)] & 0xff;
							final byte colors = actorLooks[character * 5 * 2 + (i - 1 << 1) + 1];
							Actor.hero.drawMode[i] = (byte) registerPalette(spriteId, colors);
						}
						Actor.hero.spriteIds[i] = (short) spriteId;
					}
					outfitIndex = -1;
					return;
				}
				if (subState == 1)
				{
					// Colour pair: bits 4 to 6 of each part's colour byte step through five values
					// with wrap, e.g. 4 and +1 give 0.
					for (int i = 0; i < 6; i++)
					{
						spriteFlags[Actor.hero.spriteIds[i + 1]] = 7;
					}
					for (int i = 0; i < 6; i++)
					{
						spriteFlags[Actor.hero.spriteIds[i + 1]] = 2;
						if (i != 5)
						{
							final int colorIndex = (actorLooks[character * 5 * 2 + (i << 1) + 1] & 0x70) >> 4;
							final int newColor = (colorIndex + direction + 5) % 5;
							actorLooks[character * 5 * 2 + (i << 1) + 1] &= ~0x70;
							actorLooks[character * 5 * 2 + (i << 1) + 1] |= newColor << 4;
						}
						else
						{
							actorLooks[character * 5 * 2 + (i << 1) + 1] = actorLooks[character * 5 * 2 + 1];
						}
						final byte colors = actorLooks[character * 5 * 2 + (i << 1) + 1];
						Actor.hero.drawMode[i] = (byte) registerPalette(Actor.hero.spriteIds[i + 1], colors);
					}
				}
			}
			else if (tabIndex == 1)
			{
				if (!halfStep)
				{
					halfStep = true;
					return;
				}
				halfStep = false;
				// direction / 2 is nonzero only for the -2 and +2 keys, so only those change the
				// outfit or a part.
				if (subState == 0 && direction / 2 != 0)
				{
					// Each outfit takes eight bytes, so the count is the table length divided by
					// 8.
					int outfitCount = outfitChoices[0].length / 8;
					if (Actor.resumeMode)
					{
						// Resume mode adds one index, 3, which stands for the look saved in
						// actorLooks and is stored as outfitSet 0; any other index i is stored as
						// outfitSet i + 1. Only indices whose bit is set in unlockedBits are
						// offered, and the default value 8 sets bit 3.
						outfitCount++;
						do
						{
							outfitIndex = (outfitIndex + direction / 2 + outfitCount) % outfitCount;
						}
						while ((unlockedBits & 1 << outfitIndex) == 0);
						if (outfitIndex == 3)
						{
							outfitSet = 0;
						}
						else
						{
							outfitSet = outfitIndex + 1;
						}
					}
					else
					{
						// Wraps both ways: index 0 with -1 and three outfits gives 2.
						outfitIndex = (outfitIndex + direction / 2 + outfitCount) % outfitCount;
					}
					for (int i = 2; i < 6; i++)
					{
						spriteFlags[Actor.hero.spriteIds[i]] = 7;
					}
					for (int i = 0; i < 4; i++)
					{
						int spriteId;
						int colorIndex;
						// Index 3 in resume mode takes parts 1 to 4 from the saved look, other
						// indices from the outfit table; a new game also writes the choice into
						// actorLooks, resume mode only builds the palette.
						if (Actor.resumeMode && outfitIndex == 3)
						{
							final int offset = character * 5 * 2 + (i + 1) * 2;
							spriteId = actorLooks[offset] & 0xff;
							colorIndex = actorLooks[offset + 1] & 0xf;
						}
						else
						{
							final int offset = outfitIndex * 4 * 2 + i * 2;
							spriteId = outfitChoices[character][offset] & 0xff;
							colorIndex = outfitChoices[character][offset + 1] & 0xf;
						}
						spriteFlags[spriteId] = 2;
						Actor.hero.spriteIds[i + 2] = (short) spriteId;
						int colors;
						if (!Actor.resumeMode)
						{
							actorLooks[character * 5 * 2 + (i + 1 << 1) + 1] &= ~0xf;
							actorLooks[character * 5 * 2 + (i + 1 << 1) + 1] |= colorIndex;
							actorLooks[character * 5 * 2 + (i + 1 << 1)] = (byte) spriteId;
							colors = actorLooks[character * 5 * 2 + (i + 1 << 1) + 1];
						}
						else
						{
							colors = actorLooks[character * 5 * 2 + (i + 1 << 1) + 1] & ~0xf | colorIndex;
						}
						Actor.hero.drawMode[i + 2] = (byte) registerPalette(spriteId, colors);
					}
				}
				else if (subState > 0)
				{
					final int offset = character * 5 * 2 + (subState << 1);
					if (direction / 2 != 0)
					{
						spriteFlags[Actor.hero.spriteIds[subState + 1]] = 7;
						int partId = actorLooks[offset] & 0xff;
						final byte colors = actorLooks[offset + 1];
						final int firstPart = partRanges[character][subState] & 0xff;
						final int lastPart = partRanges[character][subState + 1] & 0xff;
						int baseText;
						// skip parts that have no name text
						do
						{
							baseText = character == 0 ? 56 : 66;
							// Steps within [firstPart, lastPart) with wrap: first 10, last 14,
							// part 13 and +1 give 10 + (13 + 1 - 10 + 4) % 4 = 10. The loop skips
							// parts whose name text is empty.
							partId = firstPart + (partId + direction / 2 - firstPart + lastPart - firstPart) % (lastPart - firstPart);
						}
						while (getBytes(0, baseText + partId - (partRanges[character][1] & 0xff)).length < 1);
						actorLooks[offset] = (byte) partId;
						Actor.hero.spriteIds[subState + 1] = (short) partId;
						Actor.hero.drawMode[subState + 1] = (byte) registerPalette(partId, colors);
						return;
					}
					final int partId = actorLooks[offset] & 0xff;
					final int colorIndex = actorLooks[offset + 1] & 0xf;
					// The -1 and +1 keys step the part colour's low nibble through six values with
					// wrap.
					final int newColor = (colorIndex + direction + 6) % 6;
					actorLooks[offset + 1] &= ~0xf;
					actorLooks[offset + 1] |= newColor;
					Actor.hero.drawMode[subState + 1] = (byte) registerPalette(partId, actorLooks[character * 5 * 2 + (subState << 1) + 1]);
				}
			}
		}
	}

	/**
	 * Red bar under the labels, 86 pixels wide when step equals total; step 12 of 24 gives 43
	 * pixels.
	 */
	private static void drawProgress(final int step, final int total)
	{
		setLabels(0, 0, 0, 1);
		drawLabels();
		screenGraphics.setColor(16711680);
		screenGraphics.fillRect(5, 57, step * 86 / total, 1);
	}

	/**
	 * Loads the current location over 11 frames behind a progress bar: step 0 resets script state,
	 * 1 saves and frees the old scene, 2 builds the scene actor from /r0, 3 to 7 parse the data
	 * block in order (events, layouts, zones, doors, items, hotspots), 8 spawns actors from /d0, 9
	 * makes the back buffer and centres the view, and 10 loads sprite 117 and enters play.
	 */
	private static void loadLocation()
	{
		redrawMap = true;
		final int hour;
		// Night runs from hour 20 to before hour 7; e.g. 1230 minutes is hour 20 and night.
		if ((hour = resources[1] / 60 % 24) < 20 && hour >= 7)
		{
			nightMode = false;
		}
		else
		{
			nightMode = true;
		}
		if (hidden || stateStep == 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			font.drawMode = 1;
			font.drawText(screenGraphics, getString(0, 76), 48, 40, 17);
		}
		if (stateStep == 0)
		{
			resetScriptState();
			++stateStep;
		}
		else if (stateStep == 1)
		{
			// The save is written before the old scene is freed and records the location being
			// entered.
			persist(true);
			Actor.resumeMode = false;
			resetHeap();
			++stateStep;
		}
		else if (stateStep == 2)
		{
			loadResource("/r0", true);
			final int sceneBlock = location << 1;
			new Actor(resourceData[sceneBlock]);
			++stateStep;
		}
		else if (stateStep == 3)
		{
			final int block = 1 + (location << 1);
			eventPos = 0;
			// Both event arrays take their size from the first byte; each event then holds a
			// length-prefixed condition part and a length-prefixed op part.
			eventScripts[0] = new byte[resourceData[block][eventPos] & 0xff][];
			eventScripts[1] = new byte[resourceData[block][eventPos++] & 0xff][];
			for (int i = 0; i < eventScripts[0].length; i++)
			{
				for (int k = 0; k < 2; k++)
				{
					eventScripts[k][i] = new byte[resourceData[block][eventPos++]];
					System.arraycopy(resourceData[block], eventPos, eventScripts[k][i], 0, eventScripts[k][i].length);
					eventPos += eventScripts[k][i].length;
				}
			}
			// With no stored layout (flagBytes -1) outside chapters, the events run now in state 8
			// and build actorData themselves; otherwise layout flagBytes[location] is used.
			if (chapter == 0 && flagBytes[location] == -1)
			{
				spawnLocked = false;
				firedEvents = 0;
				checkEvents();
			}
			else
			{
				spawnLocked = true;
			}
			final byte layoutCount = resourceData[block][eventPos++];
			if (chapter != 0 || flagBytes[location] != -1)
			{
				// Layouts are layoutCount 8-byte little-endian masks of active slots;
				// flagBytes[location] picks one.
				activeSlots = readLong(resourceData[block], eventPos + flagBytes[location] * 8);
			}
			eventPos += 8 * layoutCount;
			// Then actorCount five-byte actor records, which replace actorData only when a stored
			// layout is used.
			final int actorCount = resourceData[block][eventPos++] & 0xff;
			if (chapter != 0 || flagBytes[location] != -1)
			{
				actorData = new byte[actorCount * 5];
				System.arraycopy(resourceData[block], eventPos, actorData, 0, actorData.length);
			}
			eventPos += actorCount * 5;
			++stateStep;
		}
		else if (stateStep == 4)
		{
			final int block = 1 + (location << 1);
			zoneData = new byte[resourceData[block][eventPos++]][];
			for (int i = 0; i < zoneData.length; i++)
			{
				zoneData[i] = new byte[resourceData[block][eventPos++]];
				System.arraycopy(resourceData[block], eventPos, zoneData[i], 0, zoneData[i].length);
				eventPos += zoneData[i].length;
			}
			++stateStep;
		}
		else if (stateStep == 5)
		{
			final int block = 1 + (location << 1);
			doorData = new byte[resourceData[block][eventPos++]][];
			for (int i = 0; i < doorData.length; i++)
			{
				doorData[i] = new byte[resourceData[block][eventPos++]];
				System.arraycopy(resourceData[block], eventPos, doorData[i], 0, doorData[i].length);
				eventPos += doorData[i].length;
			}
			++stateStep;
		}
		else if (stateStep == 6)
		{
			final int block = 1 + (location << 1);
			// Item rows pair one to one with doors, so their count is not stored.
			itemData = new byte[doorData.length][];
			for (int i = 0; i < itemData.length; i++)
			{
				itemData[i] = new byte[resourceData[block][eventPos++]];
				System.arraycopy(resourceData[block], eventPos, itemData[i], 0, itemData[i].length);
				eventPos += itemData[i].length;
			}
			++stateStep;
		}
		else if (stateStep == 7)
		{
			final int block = 1 + (location << 1);
			hotspotData = new byte[resourceData[block][eventPos++]][];
			for (int i = 0; i < hotspotData.length; i++)
			{
				hotspotData[i] = new byte[resourceData[block][eventPos++]];
				System.arraycopy(resourceData[block], eventPos, hotspotData[i], 0, hotspotData[i].length);
				eventPos += hotspotData[i].length;
			}
			unloadResources();
			++stateStep;
		}
		else if (stateStep == 8)
		{
			loadResource("/d0", true);
			spawnActors();
			hudActor = new Actor(resourceData[18]);
			final byte[] extraDesc = resourceData[21];
			for (int i = 0; i < extraCount; i++)
			{
				extraDesc[extraDesc.length - 1] = extraCharacters[i];
				actorTable[i] = new Actor(extraDesc);
			}
			unloadResources();
			++stateStep;
		}
		else if (stateStep == 9)
		{
			// The back buffer covers viewRects[2]; the view target starts equal to the view before
			// the hero's centerView is called with its position.
			backBuffer = Image.createImage(viewRects[2][2] - viewRects[2][0], viewRects[2][3] - viewRects[2][1]);
			backGraphics = backBuffer.getGraphics();
			dirty = true;
			for (int i = 0; i < viewRects[1].length; i++)
			{
				viewRects[3][i] = viewRects[1][i];
			}
			Actor.hero.centerView(Actor.hero.posX[0], Actor.hero.posY[0]);
			if (chapter == 0)
			{
				drawFlags |= 0x7c0000;
			}
			else
			{
				drawFlags |= 0xc0000;
			}
			subState = 0;
			++stateStep;
		}
		else if (stateStep == 10)
		{
			spriteFlags[117] = 2;
			spriteRefs[117] = 1;
			loadSpriteGroups();
			stateStep = 0;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			gameState = 10;
		}
		drawProgress(stateStep, 10);
	}

	/**
	 * Runs each not yet fired event of the location whose conditions all hold. Conditions are
	 * three bytes: type 1 an hour window [low, high) that may wrap past midnight, type 2 a
	 * progress range [low, high], other types ignored. The fired bit is set before the event runs,
	 * so it runs once per visit unless runEvent clears it.
	 */
	private static void checkEvents()
	{
		for (int i = 0; i < eventScripts[0].length; i++)
		{
			if ((firedEvents & 1 << i) == 0)
			{
				int pos = 0;
				boolean matched = true;
				while (pos < eventScripts[0][i].length)
				{
					final byte type = eventScripts[0][i][pos++];
					final int low = eventScripts[0][i][pos++] & 0xff;
					int high = eventScripts[0][i][pos++] & 0xff;
					if (type == 1)
					{
						int hour = resources[1] / 60 % 24;
						// Wrapping window: low 22 and high 6 become 22 to 30, and hour 2 becomes
						// 26, which lies inside.
						if (high < low)
						{
							high += 24;
						}
						if (hour < low)
						{
							hour += 24;
						}
						if (low <= hour && high > hour)
						{
							continue;
						}
						matched = false;
					}
					else
					{
						if (type != 2)
						{
							continue;
						}
						if (low <= progress && high >= progress)
						{
							continue;
						}
						matched = false;
					}
					break;
				}
				if (matched)
				{
					firedEvents |= 1 << i;
					runEvent(i);
				}
			}
		}
	}

	/**
	 * Runs an event's ops in the mode of the current state. In state 8 only op 4 (build actorData
	 * and activeSlots) and op 6 (roll a randomSlots entry) run; any other op clears the fired bit
	 * and stops, so the event can run later in play. In state 10 ops 4 and 6 either stop
	 * (spawnLocked) or restart the location load, and the rest show, hide, place, move or animate
	 * actors.
	 */
	private static void runEvent(final int index)
	{
		int pos = 0;
		while (pos < eventScripts[1][index].length)
		{
			final byte op = eventScripts[1][index][pos++];
			if (gameState == 8)
			{
				if (op != 4 && op != 6)
				{
					firedEvents &= ~(1 << index);
					return;
				}
				switch (op)
				{
				case 4:
				{
					final byte count = eventScripts[1][index][pos++];
					// Op 4 record: a count, then per actor the id, x, y and the values for
					// actorData bytes 2 and 1.
					actorData = new byte[count * 5];
					activeSlots = 0L;
					for (int i = 0; i < count; i++)
					{
						activeSlots |= 1 << i;
						final int actorId = resolveActor(eventScripts[1][index][pos++]);
						actorData[i * 5] = (byte) actorId;
						actorData[i * 5 + 3] = eventScripts[1][index][pos++];
						actorData[i * 5 + 4] = eventScripts[1][index][pos++];
						actorData[i * 5 + 2] = eventScripts[1][index][pos++];
						actorData[i * 5 + 1] = eventScripts[1][index][pos++];
					}
					continue;
				}

				case 6:
				{
					final byte slot = eventScripts[1][index][pos++];
					final byte min = eventScripts[1][index][pos++];
					final byte max = eventScripts[1][index][pos++];
					// Rolls min + |r % (max - min)|, a value in [min, max); min 5 and max 8 give
					// 5, 6 or 7.
					randomSlots[slot] = (byte) (min + abs(random.nextInt() % (max - min)));
					continue;
				}

				default:
					continue;
				}
			}
			if (gameState == 10)
			{
				if (spawnLocked && (op == 4 || op == 6))
				{
					firedEvents &= ~(1 << index);
					return;
				}
				switch (op)
				{
				case 1:
				{
					final int actorId = resolveActor(eventScripts[1][index][pos++]);
					// Op 1 clears flag bit 4 and op 2 sets it, only for actors that exist.
					if (actorTable[actorId] != null)
					{
						actorTable[actorId].flags[0] &= ~4;
					}
					continue;
				}

				case 2:
				{
					final int actorId = resolveActor(eventScripts[1][index][pos++]);
					if (actorTable[actorId] != null)
					{
						actorTable[actorId].flags[0] |= 4;
					}
					continue;
				}

				case 3:
					eventFlags |= 1;
					continue;

				case 4:
				case 6:
					gameState = 8;
					stateStep = 0;
					continue;

				case 5:
				{
					final int actorId = resolveActor(eventScripts[1][index][pos++]);
					// Positions are stored halved and doubled on read.
					actorTable[actorId].posX[0] = (eventScripts[1][index][pos++] & 0xff) << 1;
					actorTable[actorId].posY[0] = (eventScripts[1][index][pos++] & 0xff) << 1;
					continue;
				}

				case 7:
				{
					final int actorId = resolveActor(eventScripts[1][index][pos++]);
					movingMask |= 1L << actorId;
					actorTable[actorId].targetX = (eventScripts[1][index][pos++] & 0xff) << 1;
					actorTable[actorId].targetY = (eventScripts[1][index][pos++] & 0xff) << 1;
					continue;
				}

				case 8:
				{
					final int actorId = resolveActor(eventScripts[1][index][pos++]);
					actorTable[actorId].setFirstFrame(eventScripts[1][index][pos++] & 0xff);
					actorTable[actorId].flags[0] |= eventScripts[1][index][pos++];
					continue;
				}

				default:
					continue;
				}
			}
		}
	}

	/**
	 * Counts leading thresholds not above actorId; thresholds 2, 10 and 17 with id 12 give 2.
	 */
	private static int levelOf(final int actorId)
	{
		int level;
		for (level = 0; level < levelThresholds.length && actorId >= levelThresholds[level]; level++)
		{
		}
		return level;
	}

	/**
	 * Ids 31 and above select a randomSlots entry; ids 0, 17 and 19 move to the next id when
	 * character is 1.
	 */
	private static int resolveActor(int actorId)
	{
		if (actorId >= 31)
		{
			actorId = randomSlots[actorId - 31];
		}
		if ((actorId == 17 || actorId == 19 || actorId == 0) && character == 1)
		{
			actorId++;
		}
		return actorId;
	}

	/**
	 * Builds an actor for every set bit of activeSlots, patching the shared descriptor
	 * resourceData[9] in place before each new Actor. The patch writes the slot bits, x and y
	 * doubled into little-endian shorts at 7 and 9, and five parts at 12 + 3 * part. Actors 0 and
	 * 1 with an outfitSet take parts 1-4 from the outfit table, with their own hair colour and
	 * bit 0x80 set in the colour byte.
	 */
	private static void spawnActors()
	{
		// Sprites 3 and 4 hold the skin and hair palettes that loadSpriteGroups copies into
		// recoloured sprites, so they are requested first.
		if (sprites[3] == null)
		{
			spriteFlags[3] = 2;
			spriteRefs[3] = gameState != 7 ? (short) 0 : (short) -1;
			spriteFlags[4] = 2;
			spriteRefs[4] = gameState != 7 ? (short) 0 : (short) 63;
		}
		final byte[] desc = resourceData[9];
		for (int slot = 0; slot < 64; slot++)
		{
			if ((activeSlots & 1L << slot) != 0L)
			{
				final int base = slot * 5;
				int actorId = actorData[base];
				if (character == 1 && (actorId == 0 || actorId == 17 || actorId == 19))
				{
					actorId++;
				}
				desc[3] &= ~7;
				desc[3] |= actorData[base + 1];
				desc[6] = actorData[base + 2];
				writeShort(desc, 7, (short) ((actorData[base + 3] & 0xff) << 1));
				writeShort(desc, 9, (short) ((actorData[base + 4] & 0xff) << 1));
				for (int part = 0; part < 5; part++)
				{
					if (actorId != 0 && actorId != 1 || outfitSet == 0 || part == 0)
					{
						desc[12 + 3 * part] = actorLooks[actorId * 5 * 2 + (part << 1)];
						desc[13 + 3 * part] = actorLooks[actorId * 5 * 2 + (part << 1) + 1];
					}
					else
					{
						desc[12 + 3 * part] = wardrobeOutfits[actorId][(outfitSet - 1) * 4 * 2 + (part - 1 << 1)];
						desc[13 + 3 * part] = (byte) (wardrobeOutfits[actorId][(outfitSet - 1) * 4 * 2 + (part - 1 << 1) + 1] | actorLooks[actorId * 5 * 2 + (part << 1) + 1] & 0x70 | 0x80);
					}
				}
				// Non-player actors take body sprite 5 when part 0's sprite id is 6 and 69
				// otherwise; ids 0 and 1 use the one for the chosen character.
				if (actorId != 0 && actorId != 1)
				{
					desc[5] = (byte) ((desc[12] & 0xff) == 6 ? 5 : 69);
					desc[0] = 3;
				}
				else
				{
					desc[5] = (byte) (character == 0 ? 5 : 69);
					desc[0] = 1;
				}
				desc[31] = desc[13];
				// new Actor reads the patched descriptor; currentActor, the actor last passed to
				// addActor, then gets its id and level.
				actorTable[actorId] = new Actor(desc);
				currentActor.unitIndex = actorId;
				currentActor.levelId = levelOf(actorId);
			}
		}
	}

	/**
	 * Drops every actor and every sprite but the font (flag 6 makes loadSpriteGroups free them),
	 * then clears the sort list, the chain, the location tables, the selection and the back buffer
	 * before a collection.
	 */
	private static void resetHeap()
	{
		for (int i = 0; i < 64; i++)
		{
			if (actors[i] != null)
			{
				actors[i].prev = null;
				actors[i].next = null;
				actors[i] = null;
			}
		}
		for (int i = 0; i < 31; i++)
		{
			actorTable[i] = null;
		}
		for (int i = 0; i < 265; i++)
		{
			if (i != 1)
			{
				spriteFlags[i] = 6;
			}
		}
		loadSpriteGroups();
		Sprite.activeCount = 0;
		clearActors();
		resetSlots();
		zoneData = null;
		doorData = null;
		itemData = null;
		hotspotData = null;
		Actor.selectedIndex = -1;
		Actor.target = null;
		drawFlags = 0;
		waitTicks = 0;
		backBuffer = null;
		backGraphics = null;
		System.gc();
	}

	/**
	 * One play frame: in free mode it advances the clock, runs scripts, updates actors, scrolls
	 * and animates; then it draws the background, the actors in y order and the overlay for
	 * subState (action menus, hotspot menu, dialog, message). It returns early if a handler left
	 * state 10.
	 */
	private static void updateGame()
	{
		boolean clockTicked = false;
		dirtyCount = 0;
		if (subState == 0)
		{
			boolean secondPassed = false;
			final int delta;
			// Frame gaps of a second or more, such as after a pause, do not count toward the
			// clock.
			if ((delta = (int) (frameTime - lastFrameTime)) < 1000)
			{
				elapsedMs += delta;
			}
			if (elapsedMs > 1000)
			{
				if (waitTicks > 0)
				{
					waitTicks--;
				}
				if (noticeTimer > 0)
				{
					noticeTimer--;
				}
				elapsedMs -= 1000;
				secondPassed = true;
			}
			setLabels(0, 0, 0, 1);
			if (chapter == 0)
			{
				if (secondPassed)
				{
					// Each second applyEffect(1, 3, 1) runs; when resources[1] is a multiple of 60
					// four lowering effects apply and each cooldown drops by 25 but not below 0
					// (30 becomes 5, 10 becomes 0).
					Actor.applyEffect(1, 3, 1, false);
					if (resources[1] % 60 == 0)
					{
						Actor.applyEffect(0, 0, -4, true);
						Actor.applyEffect(1, 0, -4, true);
						Actor.applyEffect(2, 0, -8, true);
						Actor.applyEffect(4, 0, -25, true);
						for (int i = 0; i < 31; i++)
						{
							if (cooldowns[i] > 0)
							{
								cooldowns[i] -= cooldowns[i] > 25 ? 25 : cooldowns[i];
							}
						}
					}
					clockTicked = true;
				}
				drawFlags |= 0x1c0000;
				// Key -7 opens the pause menu; key -6 opens the map once any location is unlocked.
				if ((pressedKeys & 0x8000) != 0)
				{
					gameState = 12;
					stateStep = 0;
					lockInput(2);
				}
				if ((pressedKeys & 0x10000) != 0 && unlockMask != 0)
				{
					gameState = 9;
					stateStep = 0;
					lockInput(2);
				}
			}
			if (clockTicked && chapter == 0 && flagBytes[location] == -1)
			{
				checkEvents();
			}
			// During a chapter its script runs every frame unless a dialog is open.
			if (chapter != 0 && subState != 3)
			{
				runChapterScript();
				setLabels(11, 0, 0, 1);
			}
			if (subState == 0)
			{
				for (Actor actor = rootActor; actor != null; actor = actor.next)
				{
					actor.update();
				}
				scrollCamera();
				updateCamera();
			}
			animateAll();
			if (clockTicked)
			{
				checkScripts(1);
			}
		}
		if (gameState != 10)
		{
			return;
		}
		blitBackground(viewRects[1][0] - viewRects[2][0], viewRects[1][1] - viewRects[2][1], viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1], 0, -13);
		screenGraphics.setClip(0, 11, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
		if (subState == 0)
		{
			// Each chain actor's firstSpecial element is drawn under the sorted actors and its
			// secondSpecial element over them.
			for (Actor actor = rootActor; actor != null; actor = actor.next)
			{
				actor.draw(screenGraphics, actor.firstSpecial, -viewRects[1][0], 11 - viewRects[1][1] - 24);
			}
		}
		drawActors(screenGraphics, 0, -13);
		if (subState == 0)
		{
			for (Actor actor = rootActor; actor != null; actor = actor.next)
			{
				actor.draw(screenGraphics, actor.secondSpecial, -viewRects[1][0], 11 - viewRects[1][1] - 24);
			}
		}
		screenGraphics.setClip(0, 0, 96, 65);
		switch (subState)
		{
		case 1:
			// Menus other than 2 start the hero's action on the target when chosen, after a cost
			// check for menu 9; key -7 goes back to menu 2.
			if (menuIndex != 2)
			{
				drawMenuBox(screenGraphics);
				handleMenuKeys(1);
				if ((pressedKeys & 0x14020) != 0)
				{
					lockInput(1);
					stateTimer = 1;
				}
				if (stateTimer == 1)
				{
					// The items of menu 9 each hold count-prefixed key/value pairs in
					// actionEffects[2]. Key 11 is a signed cost added to resources[0], and the choice
					// is refused with message 183 if the result would be negative.
					if (menuIndex - 3 == 6)
					{
						int pos = 0;
						byte cost = 0;
						for (int i = 0; i < menuInfo[menuIndex][1]; i++)
						{
							final int skip = actionEffects[menuIndex - 7][pos++] * 2;
							pos += skip;
						}
						final byte count = actionEffects[menuIndex - 7][pos++];
						for (int i = 0; i < count; i++)
						{
							final byte key = actionEffects[menuIndex - 7][pos++];
							final byte value = actionEffects[menuIndex - 7][pos++];
							if (key == 11)
							{
								cost = value;
							}
						}
						if (resources[0] + cost < 0)
						{
							showMessage(183);
							break;
						}
					}
					Actor.hero.mode = 3;
					Actor.hero.cooldown = 8;
					Actor.target.mode = 0;
					subState = 0;
				}
				if ((pressedKeys & 0x8000) != 0)
				{
					openMenu(2, 12, 16);
					lockInput(2);
				}
			}
			else
			{
				drawMenuBox(screenGraphics);
				handleMenuKeys(1);
				if ((pressedKeys & 0x14020) != 0)
				{
					lockInput(1);
					stateTimer = 1;
				}
				if (stateTimer == 1)
				{
					openMenu(3 + menuInfo[menuIndex][1], 15, 16);
				}
				if ((pressedKeys & 0x8000) != 0)
				{
					subState = 0;
					lockInput(2);
				}
			}
			setLabels(4, 7, 0, 0);
			break;

		case 2:
			drawMenuBox(screenGraphics);
			handleMenuKeys(1);
			setLabels(4, 7, 0, 0);
			if ((pressedKeys & 0x14020) != 0)
			{
				lockInput(1);
				stateTimer = 1;
			}
			if (stateTimer == 1)
			{
				// The item row lists hotspot ids from selectedCursor + 1, and the menu choice
				// indexes into them.
				final int hotspot = itemData[Actor.selectedIndex][Actor.selectedCursor + 1 + menuInfo[menuIndex][1]] & 0xff;
				// Hotspots without flag 0x400 carry a signed cost at bytes 3 and 4, refused with
				// message 183 if resources[0] would fall below 0.
				if ((readShort(hotspotData[hotspot], 1) & 0x400) == 0)
				{
					final short cost = readShort(hotspotData[hotspot], 3);
					if (resources[0] + cost < 0)
					{
						showMessage(183);
						break;
					}
				}
				final int itemType;
				// Items of type 71 or 63 are refused with message 182 in location 4 before
				// progress 43 or in location 3 before progress 16, unless menu 0's chosen action
				// is 17 and menu 10's is 21.
				if (((itemType = itemData[Actor.selectedIndex][4] & 0xff) == 71 || itemType == 63)
						&& (menuActions[0][menuInfo[0][1]] != 17 || menuActions[10][menuInfo[10][1]] != 21)
						&& (location == 4 && progress < 43 || gameState == 10 && location == 3 && progress < 16))
				{
					showMessage(182);
					break;
				}
				Actor.hero.cooldown = 8;
				Actor.hero.mode = 2;
				Actor.hero.activateHotspot(hotspot);
				subState = 0;
			}
			if ((pressedKeys & 0x8000) != 0)
			{
				subState = 0;
				lockInput(2);
			}
			break;

		case 3:
			// Key -5, digit 5 or key -6 turns the dialog page; past the last page it closes and,
			// outside chapters, the matched script's effects apply.
			if ((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x10000) != 0)
			{
				lockInput(2);
				if (nextScroll == -1)
				{
					subState = 0;
					if (chapter == 0)
					{
						applyScriptEffects();
					}
					dialogId = 0;
					return;
				}
				dialogScroll = nextScroll;
			}
			drawDialogText(2, dialogId);
			setLabels(0, 5, 0, chapter == 0 && filterMode == 0 ? 0 : 1);
			break;

		case 5:
			drawMessage();
			setLabels(0, 4, 0, 0);
			break;

		default:
			break;
		}
		if (subState == 0)
		{
			// With a target shown (bit 0x10000) its nameplate is drawn; otherwise a notice (bit
			// 0x20000) sounds while noticeTimer is 7 or 8 and is cleared at 0.
			if ((drawFlags & 0x10000) != 0)
			{
				drawNameplate(Actor.target.unitIndex, 48, 54, 0);
			}
			else if ((drawFlags & 0x20000) != 0)
			{
				if (noticeTimer >= 7)
				{
					playSound(4);
				}
				else if (noticeTimer == 0)
				{
					drawFlags &= ~0x20000;
				}
			}
		}
		else
		{
			drawFlags &= ~0x100000;
		}
		// Marks the item in selectedPair when its location is current: frame 5 while it is the
		// selected item, else 4.
		if (selectedPair[0] == location && subState == 0)
		{
			int frame = 4;
			if (Actor.selectedIndex == selectedPair[1])
			{
				frame = 5;
			}
			Actor.scene.setSlotPos(Actor.scene.secondSpecial, frame, (itemData[selectedPair[1]][2] & 0xff) << 1, (itemData[selectedPair[1]][3] & 0xff) << 1);
		}
		hudActor.update();
		drawLabels();
		// Progress 88 in chapter 15 with no wait left leads to the prompt screen.
		if (waitTicks == 0 && progress == 88 && chapter == 15)
		{
			setState(15, 0, 0);
		}
	}

	/**
	 * The message from bank 1 replaces the play overlay until key -5, digit 5 or key -6 closes it.
	 */
	private static void showMessage(final int id)
	{
		messageId = id;
		subState = 5;
	}

	private static void drawMessage()
	{
		sprites[116].drawFrame(screenGraphics, 11, 48, 25, 0, 0, 0);
		font.drawMode = 0;
		font.drawWrapped(screenGraphics, getBytes(1, messageId), 0, 4, 40, 88, 28, 6);
		if ((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x10000) != 0)
		{
			lockInput(1);
			subState = 0;
		}
	}

	private static void drawDialogText(final int bank, final int textId)
	{
		sprites[116].drawFrame(screenGraphics, 11, 48, 25, 0, 0, 0);
		font.drawMode = 0;
		// nextScroll receives the start of the next page, or -1 at the end, which tells the dialog
		// handler when to close.
		nextScroll = font.drawWrapped(screenGraphics, getBytes(bank, textId), dialogScroll, 4, 40, 88, 28, 6);
		hudActor.cooldown = 10;
		drawNameplate(speakerId, 48, 25, 0);
	}

	/**
	 * Ids 0 and 1 get no plate. Ids 18 and 20 are shown as 17 and 19 unless character 1 plays and
	 * that id starts a level, in which case the next id is used. The name (text 108 + id) shows
	 * while hudActor.cooldown is above 1, then a description scrolls, and levels 0 to 2 add a
	 * badge.
	 */
	private static void drawNameplate(int actorId, final int x, final int y, final int offset)
	{
		int level = -1;
		if (actorId == 18 || actorId == 20)
		{
			actorId--;
		}
		if (actorId > 1)
		{
			if ((level = levelOf(actorId) - 1) < 6)
			{
				if (actorId == levelThresholds[level])
				{
					if (actorId == 17 && character == 1)
					{
						actorId++;
					}
					if (actorId == 19 && character == 1)
					{
						actorId++;
					}
				}
			}
			else
			{
				level = -1;
			}
		}
		if (actorId > 1)
		{
			sprites[116].drawFrame(screenGraphics, 12, x - offset, y, 0, 0, 0);
			drawStars(actorId, x + 60, y - 11, offset);
			font.drawMode = 0;
			if (hudActor.cooldown > 1)
			{
				font.drawText(screenGraphics, getBytes(1, 108 + actorId), x + 25 - offset, y - 9, 24);
			}
			else if ((drawFlags & 0x10000) != 0)
			{
				// scrolling description line
				final byte[] text = getBytes(1, 140 + actorId - 2);
				if (hudActor.cooldown == 0)
				{
					hudActor.scrollPos++;
					if (hudActor.scrollPos == text.length)
					{
						hudActor.scrollPos = 0;
					}
					hudActor.cooldown = 1;
				}
				screenGraphics.setClip(x - 46 - offset + 12, y - 9, 49, 6);
				// The text moves 6 pixels left per scrollPos step inside a 49-pixel clip and
				// starts over at its length.
				font.drawText(screenGraphics, text, 86 - hudActor.scrollPos * 6, y - 9, 20);
				screenGraphics.setClip(0, 0, 96, 65);
			}
			if (level >= 0 && level <= 2)
			{
				sprites[116].drawFrame(screenGraphics, 8 + level, x - 46 - offset, y - 13, 0, 0, 0);
			}
		}
	}

	/**
	 * Changes state, except that state 8 is not entered from play outside a chapter; sound 0 plays
	 * whenever the resulting state is 6.
	 */
	private static void setState(final int state, final int step, final int timer)
	{
		if (gameState != 10 || state != 8 || chapter != 0)
		{
			gameState = state;
			stateStep = step;
			stateTimer = timer;
		}
		if (gameState == 6)
		{
			playSound(0);
		}
	}

	/**
	 * Five stars for statBytes[1][actorId], 20 points each in 5-point steps: 47 fills stars 0 and
	 * 1 (frame 4) and star 2 at frame 1. The stars blink off every half second while dialog 4 is
	 * on its first page.
	 */
	private static void drawStars(final int actorId, final int x, final int y, final int offset)
	{
		sprites[116].drawFrame(screenGraphics, 14, x - offset, y, 0, 0, 0);
		if (dialogId == 4 && dialogScroll == 0 && frameTime % 1000L < 500L)
		{
			return;
		}
		for (int star = 4; star >= 0; star--)
		{
			final byte value = statBytes[1][actorId];
			int fill;
			if ((fill = value - 20 * star) < 0)
			{
				fill = 0;
			}
			if (fill > 20)
			{
				fill = 20;
			}
			final int frame;
			if ((frame = fill / 5) != 0)
			{
				sprites[116].drawFrame(screenGraphics, 14 + frame, x - offset - 4 * (4 - star), y, 0, 0, 0);
			}
		}
	}

	private static void startDialog(final int id)
	{
		// Opening a new dialog resets its scroll, stops the notice and switches play to subState
		// 3.
		if (dialogId != id)
		{
			dialogId = id;
			dialogScroll = 0;
			subState = 3;
			noticeTimer = 0;
			scriptStage = 0;
		}
	}

	private static void applyScriptEffects()
	{
		// Effects start after the length byte, the condition area and four more bytes, three of
		// which are the dialog ids and speaker read by checkScripts. Each effect is op, kind, size
		// and value, and some ops add bytes. Kind 0 sets values, kind 3 sets bits, kind 5 adds
		// through applyEffect and kind 6 subtracts.
		int pos = 1 + (scripts[scriptIndex][0] + 4);
		while (pos < scripts[scriptIndex].length)
		{
			final byte op = scripts[scriptIndex][pos++];
			final byte kind = scripts[scriptIndex][pos++];
			final byte size = scripts[scriptIndex][pos++];
			int value = scripts[scriptIndex][pos++] & 0xff;
			switch (kind)
			{
			case 0:
				switch (op)
				{
				case 0:
					// Op 0 sets progress, remembers the dialog and makes this script the new
					// scriptStart, so checkScripts starts from it.
					progress = value;
					lastDialog = dialogId;
					if (scriptStage == 2)
					{
						scriptStage = 0;
						noticeTimer = 8;
						drawFlags |= 0x20000;
					}
					scriptStart = scriptIndex;
					continue;

				case 1:
					questFlags = value;
					continue;

				case 2:
					waitTicks = value;
					continue;

				case 5:
					startChapter(value);
					continue;

				case 11:
					unlockedBits |= 1 << value;
					continue;

				case 13:
					// Ops 13 and 17 end at playSound(value) after the switch; op 13 first stores
					// the next byte in flagBytes[value].
					flagBytes[value] = scripts[scriptIndex][pos++];
					break;

				case 17:
					break;

				case 18:
					actorCounters[value] = scripts[scriptIndex][pos++];
					continue;

				case 19:
					selectedPair[0] = (byte) value;
					selectedPair[1] = (byte) (scripts[scriptIndex][pos++] & 0xff);
					continue;

				case 20:
					targetLocation = value;
					continue;

				case 22:
				{
					final int actorId = resolveActor(value);
					movingMask |= 1L << actorId;
					actorTable[actorId].targetX = 0;
					actorTable[actorId].targetY = 0;
					continue;
				}

				case 23:
				{
					lockInput(5);
					final int actorId = resolveActor(value);
					movingMask |= 1L << actorId;
					actorTable[actorId].targetX = (scripts[scriptIndex][pos++] & 0xff) << 1;
					actorTable[actorId].targetY = (scripts[scriptIndex][pos++] & 0xff) << 1;
					continue;
				}

				case 24:
					// Op 24 opens the pause menu on its dialog tab showing the dialog in the next
					// byte, with value as speaker.
					gameState = 12;
					lastDialog = scripts[scriptIndex][pos++];
					dialogId = lastDialog;
					speakerId = value;
					stateStep = 0;
					lockInput(2);
					continue;

				default:
					continue;
				}
				playSound(value);
				continue;

			case 3:
				switch (op)
				{
				case 1:
					// Size 2 adds a high byte, making a 16-bit flag mask.
					if (size == 2)
					{
						value |= (scripts[scriptIndex][pos++] & 0xff) << 8;
					}
					questFlags |= value;
					continue;

				case 4:
					unlockMask |= 1 << value;
					continue;

				default:
					continue;
				}

			case 5:
				switch (op)
				{
				case 10:
					Actor.applyEffect(value, 2, scripts[scriptIndex][pos++], false);
					continue;

				case 12:
					Actor.applyEffect(value, 0, scripts[scriptIndex][pos++], false);
					continue;

				case 21:
				{
					int amount = scripts[scriptIndex][pos++] & 0xff;
					// Size 3 adds a high byte for amounts up to 65535.
					if (size == 3)
					{
						amount |= (scripts[scriptIndex][pos++] & 0xff) << 8;
					}
					Actor.applyEffect(value, 3, amount, false);
					continue;
				}

				default:
					continue;
				}

			case 6:
				switch (op)
				{
				case 21:
				{
					int amount = scripts[scriptIndex][pos++] & 0xff;
					if (size == 3)
					{
						amount |= (scripts[scriptIndex][pos++] & 0xff) << 8;
					}
					Actor.applyEffect(value, 3, -amount, false);
					continue;
				}

				default:
					continue;
				}

			default:
				continue;
			}
		}
	}

	/**
	 * Finds the first script from scriptStart whose conditions all hold; it starts its dialog
	 * (dialogB for character 1 when set, else dialogA) or, when both ids are 255, applies its
	 * effects at once, and speakerId gets the byte after. Nothing matches while waitTicks runs.
	 * Only trigger 2 reads the target in sources 6 and 8; otherwise those compare 0.
	 */
	public static boolean checkScripts(final int trigger)
	{
		if (waitTicks > 0)
		{
			return false;
		}
		for (int index = scriptStart; index < scripts.length; index++)
		{
			int pos = 0;
			final byte[] script = scripts[index];
			pos++;
			final byte conditionLength = script[0];
			boolean matched = true;
			// Each condition is source, comparison, size and an expected byte; sources 7, 10, 12,
			// 16 and 21 use that byte as an index and read the value from the next one, and source
			// 9 reads its index from an extra byte.
			while (pos < conditionLength + 1)
			{
				final byte source = scripts[index][pos++];
				final byte compare = scripts[index][pos++];
				final byte size = scripts[index][pos++];
				int expected = scripts[index][pos++] & 0xff;
				int actual = 0;
				switch (source)
				{
				case 0:
					actual = progress;
					break;

				case 1:
					actual = questFlags;
					if (size == 2)
					{
						expected |= (scripts[index][pos++] & 0xff) << 8;
					}
					break;

				case 3:
					actual = location;
					break;

				case 4:
					actual = unlockMask;
					break;

				case 6:
					if (trigger == 2)
					{
						expected = resolveActor(expected);
						actual = Actor.target.unitIndex;
					}
					break;

				case 7:
					actual = statBytes[1][expected];
					expected = scripts[index][pos++] & 0xff;
					break;

				case 8:
					if (trigger == 2)
					{
						actual = Actor.target.levelId;
					}
					break;

				case 9:
					actual = usedHotspots[scripts[index][pos++]];
					break;

				case 10:
					actual = statBytes[2][expected];
					expected = scripts[index][pos++] & 0xff;
					break;

				case 11:
					actual = outfitSet - 1;
					break;

				case 12:
					actual = statBytes[0][expected];
					expected = scripts[index][pos++] & 0xff;
					if (size == 3)
					{
						expected |= (scripts[index][pos++] & 0xff) << 8;
					}
					break;

				case 14:
					actual = character;
					break;

				case 16:
				{
					final int actorId = resolveActor(expected);
					actual = cooldowns[actorId];
					expected = scripts[index][pos++] & 0xff;
					break;
				}

				case 21:
					actual = resources[expected];
					expected = scripts[index][pos++] & 0xff;
					if (size == 3)
					{
						expected |= (scripts[index][pos++] & 0xff) << 8;
					}
					break;

				default:
					break;
				}
				// Comparisons: 0 equal, 1 at least, 2 at most, 3 shares a bit, 4 shares none.
				switch (compare)
				{
				case 0:
					if (actual != expected)
					{
						matched = false;
					}
					break;

				case 1:
					if (actual < expected)
					{
						matched = false;
					}
					break;

				case 2:
					if (actual > expected)
					{
						matched = false;
					}
					break;

				case 3:
					if ((actual & expected) == 0)
					{
						matched = false;
					}
					break;

				case 4:
					if ((actual & expected) != 0)
					{
						matched = false;
					}
					break;

				default:
					break;
				}
				if (matched)
				{
					continue;
				}
				// scripts are ordered by progress, so later ones cannot match either
				if (source == 0 && expected > progress + 1)
				{
					index = scripts.length;
				}
				break;
			}
			if (matched)
			{
				scriptIndex = index;
				final int dialogA = scripts[index][pos++] & 0xff;
				final int dialogB = scripts[index][pos++] & 0xff;
				if (dialogA == 255 && dialogB == 255)
				{
					applyScriptEffects();
				}
				else if (character != 0 && dialogB != 255)
				{
					startDialog(dialogB);
				}
				else
				{
					startDialog(dialogA);
				}
				speakerId = scripts[index][pos];
				// Returns after the first match, so at most one script applies per call.
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the chapter's phase 0; the hero's move target becomes its current position.
	 */
	private static void startChapter(final int id)
	{
		chapter = id;
		scriptPhase = 0;
		scriptPos = 0;
		drawFlags |= 0xc0000;
		Actor.hero.targetX = Actor.hero.posX[0];
		Actor.hero.targetY = Actor.hero.posY[0];
	}

	/**
	 * Runs the chapter's current phase from scriptPos until an op that waits (7 move, 8 dialog, 9
	 * wait, 13 next chapter) or the phase ends; the next call resumes there. Key -7 skips to phase
	 * 2, and finishing phase 2 ends the chapter and resets every actor's mode.
	 */
	private static void runChapterScript()
	{
		final int index = chapter - 1;
		if ((pressedKeys & 0x8000) != 0)
		{
			lockInput(2);
			scriptPhase = 2;
			scriptPos = 0;
			waitTicks = 0;
		}
		if (waitTicks > 0)
		{
			return;
		}
		while (scriptPos < chapterScripts[index][scriptPhase].length)
		{
			switch (chapterScripts[index][scriptPhase][scriptPos++])
			{
			case 1:
				// Op 1 changes location and reloads it; scriptPos is kept, so the script goes on
				// where it was.
				location = chapterScripts[index][scriptPhase][scriptPos++];
				stateStep = 0;
				gameState = 8;
				continue;

			case 2:
			{
				final byte value = chapterScripts[index][scriptPhase][scriptPos++];
				final byte target = chapterScripts[index][scriptPhase][scriptPos++];
				flagBytes[target] = value;
				continue;
			}

			case 3:
			{
				final int actorId = resolveActor(chapterScripts[index][scriptPhase][scriptPos++]);
				actorTable[actorId].setFirstFrame(chapterScripts[index][scriptPhase][scriptPos++] & 0xff);
				actorTable[actorId].flags[0] &= ~1;
				actorTable[actorId].flags[0] |= chapterScripts[index][scriptPhase][scriptPos++];
				continue;
			}

			case 4:
				scriptPos++;
				continue;

			case 5:
			{
				final int actorId = resolveActor(chapterScripts[index][scriptPhase][scriptPos++]);
				actorTable[actorId].flags[0] |= 4;
				continue;
			}

			case 6:
			{
				final int actorId = resolveActor(chapterScripts[index][scriptPhase][scriptPos++]);
				actorTable[actorId].flags[0] &= ~4;
				continue;
			}

			case 7:
			{
				final int actorId = resolveActor(chapterScripts[index][scriptPhase][scriptPos++]);
				actorTable[actorId].targetX = (chapterScripts[index][scriptPhase][scriptPos++] & 0xff) << 1;
				actorTable[actorId].targetY = (chapterScripts[index][scriptPhase][scriptPos++] & 0xff) << 1;
				return;
			}

			case 8:
				startDialog(chapterScripts[index][scriptPhase][scriptPos++] & 0xff);
				speakerId = chapterScripts[index][scriptPhase][scriptPos++];
				return;

			case 9:
				// Op 9 waits that many game seconds.
				waitTicks = chapterScripts[index][scriptPhase][scriptPos++];
				return;

			case 10:
				progress = chapterScripts[index][scriptPhase][scriptPos++] & 0xff;
				continue;

			case 11:
				playSound(chapterScripts[index][scriptPhase][scriptPos++]);
				continue;

			case 13:
				startChapter(chapterScripts[index][scriptPhase][scriptPos++]);
				return;

			case 14:
			{
				final int actorId = resolveActor(chapterScripts[index][scriptPhase][scriptPos++]);
				actorTable[actorId].posX[0] = (chapterScripts[index][scriptPhase][scriptPos++] & 0xff) << 1;
				actorTable[actorId].posY[0] = (chapterScripts[index][scriptPhase][scriptPos++] & 0xff) << 1;
				continue;
			}

			case 15:
				extraCharacters[extraCount++] = chapterScripts[index][scriptPhase][scriptPos++];
				continue;

			case 17:
			{
				final int actorId = resolveActor(chapterScripts[index][scriptPhase][scriptPos++]);
				statBytes[1][actorId] = chapterScripts[index][scriptPhase][scriptPos++];
				continue;
			}

			case 18:
			{
				final byte slot = chapterScripts[index][scriptPhase][scriptPos++];
				// Op 18 writes a 16-bit little-endian value into resources[slot].
				final int low = chapterScripts[index][scriptPhase][scriptPos++] & 0xff;
				final int value = low | (chapterScripts[index][scriptPhase][scriptPos++] & 0xff) << 8;
				resources[slot] = value;
				continue;
			}

			case 19:
			{
				// next day, 9:00
				final int day = resources[1] / 60 / 24 + 1;
				// 1500 minutes is day 1, so the clock becomes 2 * 1440 + 540 = 3420.
				resources[1] = day * 24 * 60 + 540;
				continue;
			}

			case 20:
				endingsSeen++;
				continue;

			default:
				continue;
			}
		}
		if (scriptPos == chapterScripts[index][scriptPhase].length)
		{
			scriptPos = 0;
			if (scriptPhase == 2)
			{
				chapter = 0;
				for (int i = 0; i < 31; i++)
				{
					if (actorTable[i] != null)
					{
						actorTable[i].mode = 0;
					}
				}
				drawFlags |= 0x7c0000;
				return;
			}
			scriptPhase++;
		}
	}

	/**
	 * Loads the map over five steps: save, free the scene, read the map tables and marker actor
	 * from /d0, load sprite 118 and find the map areas that gained a location since the last
	 * visit, then read the map image.
	 */
	private static void loadMap()
	{
		if (hidden || stateStep == 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			font.drawText(screenGraphics, getString(0, 76), 48, 40, 17);
		}
		if (stateStep == 0)
		{
			persist(true);
			++stateStep;
		}
		else if (stateStep == 1)
		{
			Actor.resumeMode = false;
			resetHeap();
			++stateStep;
		}
		else if (stateStep == 2)
		{
			loadResource("/d0", true);
			mapPoints = resourceData[15];
			mapAreas = resourceData[16];
			portrait = new Actor(resourceData[22]);
			unloadResources();
			++stateStep;
		}
		else if (stateStep == 3)
		{
			spriteFlags[118] = 2;
			spriteRefs[118] = 1;
			loadSpriteGroups();
			newUnlockMask = 0;
			if (prevUnlockMask != unlockMask)
			{
				// Collects the areas of locations whose unlock bit went from 0 to 1; bit 5 newly
				// set with mapAreas[5] of 2 sets bit 2.
				for (int i = 0; i < 7; i++)
				{
					if ((prevUnlockMask & 1 << i) == 0 && (unlockMask & 1 << i) != 0)
					{
						newUnlockMask |= 1 << mapAreas[i];
					}
				}
				stateTimer = 10;
			}
			prevUnlockMask = unlockMask;
			++stateStep;
		}
		if (stateStep == 4)
		{
			try
			{
				mapImage = Image.createImage("/c2");
			}
			catch (final Exception ex)
			{
			}
			stateStep = 0;
			gameState = 11;
		}
		drawProgress(stateStep, 4);
	}

	/**
	 * Map screen: draws the unlocked areas, the current one as the animated marker, moves between
	 * unlocked areas with wrap, and on confirm lists the area's unlocked locations as menu 1
	 * (items 38 + location) before loading the one chosen.
	 */
	private static void runMap()
	{
		screenGraphics.drawImage(mapImage, 48, 32, 3);
		final int areaCount = mapPoints.length / 3;
		int area = mapAreas[location];
		if (targetLocation != 0)
		{
			// The target marker uses frame 4 when the target lies in another area and 5 in this
			// one.
			if (area != mapAreas[targetLocation])
			{
				portrait.setFrame(1, 4);
			}
			else
			{
				portrait.setFrame(1, 5);
			}
			portrait.advanceFrame(1);
		}
		for (int i = 0; i < areaCount; i++)
		{
			if ((unlockMask & 1 << mapPoints[3 * i]) != 0)
			{
				if (i == area)
				{
					portrait.setFrame(0, 0);
					portrait.advance();
					portrait.drawAt(screenGraphics, 0, mapPoints[3 * i + 1] & 0xff, mapPoints[3 * i + 2] & 0xff);
				}
				else
				{
					sprites[118].drawFrame(screenGraphics, 0, mapPoints[3 * i + 1] & 0xff, mapPoints[3 * i + 2] & 0xff, 0, 0, 0);
				}
			}
		}
		if (subState == 0)
		{
			if ((pressedKeys & 0x1010) != 0 || (pressedKeys & 0x404) != 0)
			{
				lockInput(2);
				do
				{
					area = (area + areaCount - 1) % areaCount;
				}
				while ((unlockMask & 1 << mapPoints[3 * area]) == 0);
			}
			if ((pressedKeys & 0x2040) != 0 || (pressedKeys & 0x900) != 0)
			{
				lockInput(2);
				do
				{
					area = (area + 1) % areaCount;
				}
				while ((unlockMask & 1 << mapPoints[3 * area]) == 0);
			}
			// Moving the cursor sets location to the area's location id at once.
			location = mapPoints[3 * area];
			if ((pressedKeys & 0x14020) != 0)
			{
				lockInput(2);
				int count = 0;
				for (int i = 0; i < 7; i++)
				{
					if (mapAreas[i] == area && (unlockMask & 1 << i) != 0)
					{
						menuActions[1][count++] = (byte) (38 + i);
					}
				}
				menuInfo[1][0] = (byte) count;
				menuInfo[1][3] = -1;
				menuInfo[1][1] = 0;
				openMenu(1, 30, 32);
				subState = 1;
			}
			setLabels(0, 7, 0, 1);
			drawFlags |= 6;
			drawLabels();
		}
		if (subState == 1)
		{
			drawMenuBox(screenGraphics);
			handleMenuKeys(1);
			setLabels(4, 7, 0, 1);
			drawFlags |= 6;
			drawLabels();
			if ((pressedKeys & 0x14020) != 0)
			{
				lockInput(1);
				stateTimer = 1;
			}
			if ((pressedKeys & 0x8000) != 0)
			{
				lockInput(2);
				subState = 0;
			}
			if (stateTimer == 1)
			{
				spriteFlags[118] = 6;
				mapImage = null;
				portrait = null;
				stateTimer = 0;
				stateStep = 0;
				// Action ids are 38 + location, so subtracting 38 gives the location.
				location = (menuActions[1][menuInfo[1][1]] & 0xff) - 38;
				if (targetLocation == location)
				{
					targetLocation = 0;
				}
				subState = 0;
				gameState = 8;
			}
		}
	}

	/**
	 * Pause menu with six tabs switched with wrap by key -3 or digit 4 and key -4 or digit 6: 0
	 * the last dialog, 1 stats, 2 ratings, 3 levels, 4 endings, 5 settings. Other tabs page with
	 * key -1 or digit 2 and key -2 or digit 8; key -7 returns to play.
	 */
	private static void runPauseMenu()
	{
		int pageCount = 0;
		setLabels(4, 0, 0, 0);
		if (stateStep == 0)
		{
			openMenu(12, 48, 105);
			drawFlags = 524294;
			tabIndex = 0;
			listPage = 0;
			dialogScroll = 0;
			++stateStep;
		}
		if (stateStep == 1)
		{
			hudActor.update();
			++stateStep;
		}
		sprites[117].drawFrame(screenGraphics, 8, 48, 59, 0, 0, 0);
		drawFlags = -1;
		if (drawFlags == -1 || (drawFlags & 0x10000) != 0)
		{
			font.drawMode = 1;
			font.drawText(screenGraphics, getBytes(1, 87 + tabIndex), 48, 3, 17);
			drawFlags &= ~0x10000;
		}
		drawHorizontalArrows(3, 93, 4);
		if (tabIndex == 0)
		{
			hudActor.cooldown = 2;
			font.drawMode = 0;
			nextScroll = font.drawWrapped(screenGraphics, getBytes(2, lastDialog), dialogScroll, 5, 20, 86, 30, 20);
		}
		else if (tabIndex == 1)
		{
			// Two stats per page over six pages cover ids 0 to 10.
			pageCount = 6;
			drawnActor = Actor.hero;
			for (int row = 0; row < 2; row++)
			{
				final int statId;
				if ((statId = listPage * 2 + row) <= 10)
				{
					font.drawMode = 0;
					font.drawText(screenGraphics, getString(1, 74 + statId) + " : " + statBytes[0][statId], 24, 18 + row * 16 + 3, 20);
				}
			}
		}
		else if (tabIndex == 2)
		{
			// Actor ids 2 to 29 over 14 pages, two each.
			pageCount = 14;
			drawnActor = Actor.hero;
			for (int row = 0; row < 2; row++)
			{
				final int actorId;
				if ((actorId = listPage * 2 + row + 2) <= 29)
				{
					font.drawMode = 0;
					font.drawText(screenGraphics, getBytes(1, 108 + actorId), 10, 18 + row * 16, 20);
					drawStars(actorId, 45, 24 + row * 16, 0);
				}
			}
		}
		else if (tabIndex == 3)
		{
			pageCount = 2;
			drawnActor = Actor.hero;
			for (int row = 0; row < 2; row++)
			{
				final int levelId;
				if ((levelId = listPage * 2 + row) < 3)
				{
					sprites[116].drawFrame(screenGraphics, 8 + levelId, 10, 18 + row * 16, 0, 0, 0);
					font.drawMode = 0;
					font.drawText(screenGraphics, getString(1, 84 + levelId) + " : " + statBytes[2][levelId + 1], 24, 18 + row * 16 + 3, 20);
				}
			}
		}
		else if (tabIndex == 4)
		{
			pageCount = 2;
			for (int row = 0; row < 2; row++)
			{
				final int endingId = listPage * 2 + row;
				font.drawMode = 0;
				font.drawText(screenGraphics, getBytes(1, 103), 4, 16, 20);
				font.drawText(screenGraphics, getBytes(1, 101), 93, 16, 24);
				if (endingId < 3)
				{
					font.drawMode = 0;
					font.drawText(screenGraphics, getBytes(1, 105 + endingId), 4, 18 + row * 16 + 10, 20);
					// endingsSeen n marks the first n endings as seen, e.g. 2 marks endings 0 and
					// 1; the value 4 marks none.
					if (endingsSeen - 1 >= endingId && endingsSeen != 4)
					{
						font.drawText(screenGraphics, getBytes(1, 104), 93, 18 + row * 16 + 10, 24);
					}
					else
					{
						font.drawText(screenGraphics, getBytes(1, 102), 93, 18 + row * 16 + 10, 24);
					}
				}
			}
		}
		else if (tabIndex == 5)
		{
			menuY = 22;
			drawMenuItems(screenGraphics, 17, 7, 1, 117, 0, false, 1);
			setLabels(4, 7, 0, 0);
		}
		if (pageCount >= 2 || tabIndex == 0)
		{
			drawVerticalArrows(48, 12, 52);
		}
		sprites[116].drawFrame(screenGraphics, 39, 48, 32, 0, 0, 0);
		drawLabels();
		if (tabIndex != 5)
		{
			if ((pressedKeys & 0x404) != 0)
			{
				lockInput(2);
				listPage--;
				if (listPage < 0)
				{
					listPage = 0;
				}
				dialogScroll = 0;
			}
			if ((pressedKeys & 0x900) != 0)
			{
				lockInput(2);
				listPage++;
				if (listPage >= pageCount)
				{
					listPage = pageCount - 1;
				}
				// On tab 0 paging forward moves to the next dialog page; paging back starts the
				// text over.
				if (nextScroll > dialogScroll)
				{
					dialogScroll = nextScroll;
				}
			}
		}
		else
		{
			handleMenuKeys(1);
			if ((pressedKeys & 0x14020) != 0)
			{
				lockInput(1);
				stateTimer = 1;
				if (gameState == 6)
				{
					playSound(0);
				}
			}
			if (stateTimer == 1)
			{
				// 93 toggles sound, 94 asks to leave for the main menu (text 180), 95 asks to quit
				// (text 181).
				switch (menuActions[menuIndex][menuInfo[menuIndex][1]] & 0xff)
				{
				case 93:
					soundEnabled = !soundEnabled;
					if (soundEnabled)
					{
						playSound(8);
					}
					break;

				case 94:
					drawFlags = 524288;
					hudActor.update();
					showQuestion(180, 1, 12);
					break;

				case 95:
					drawFlags = 524288;
					hudActor.update();
					showQuestion(181, 1, 12);
					break;

				default:
					break;
				}
			}
		}
		if ((pressedKeys & 0x1010) != 0)
		{
			lockInput(2);
			tabIndex--;
			listPage = 0;
			if (tabIndex < 0)
			{
				tabIndex = 5;
			}
		}
		if ((pressedKeys & 0x2040) != 0)
		{
			lockInput(2);
			tabIndex++;
			listPage = 0;
			if (tabIndex > 5)
			{
				tabIndex = 0;
			}
		}
		if ((pressedKeys & 0x8000) != 0)
		{
			lockInput(2);
			drawFlags |= 0x780000;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
			gameState = 10;
			if (subState != 3)
			{
				subState = 0;
			}
			dialogScroll = 0;
		}
		// Answers arrive on a later frame while the selection still points at 95 or 94: yes to 95
		// ends the MIDlet, yes to 94 returns to the main menu with continue shown once progress is
		// above 3.
		if ((menuActions[menuIndex][menuInfo[menuIndex][1]] & 0xff) == 95)
		{
			if (answer == 2)
			{
				setState(0, 0, 0);
			}
			answer = 0;
			return;
		}
		if ((menuActions[menuIndex][menuInfo[menuIndex][1]] & 0xff) == 94)
		{
			if (answer == 2)
			{
				if (progress > 3)
				{
					menuInfo[0][3] |= 1;
					menuInfo[0][1] = 0;
				}
				setState(6, 0, 0);
			}
			answer = 0;
		}
	}

	/**
	 * Gives each distinct colour byte (low 7 bits) used with a sprite its own palette index and
	 * marks the sprite for a recoloured load: flag -126 is 0x82, low nibble 2 plus bit 0x80.
	 * spriteRefs holds the number of combinations. The first call for a sprite returns 0, a second
	 * colour returns 1 and sets the count to 2, and a repeat of the first colour returns 0 again.
	 */
	public static int registerPalette(final int spriteId, final int colors)
	{
		int paletteIndex = 1;
		int entry;
		for (entry = 0; entry < usageCount; entry++)
		{
			if ((spriteUsage[entry][0] & 0xff) == spriteId)
			{
				if (spriteUsage[entry][1] == (colors & 0x7f))
				{
					break;
				}
				paletteIndex++;
			}
		}
		if (entry == usageCount)
		{
			spriteRefs[spriteId] = (short) paletteIndex;
			spriteUsage[usageCount][0] = (byte) spriteId;
			spriteUsage[usageCount++][1] = (byte) (colors & 0x7f);
		}
		spriteFlags[spriteId] = -126;
		return paletteIndex - 1;
	}

	/**
	 * Applies pending spriteFlags requests. Flag 6 frees a sprite completely and 7 only drops its
	 * frame cache; both then become 0. A low nibble of 2 loads the sprite from "/s" + group:
	 * spriteDesc holds a group and an entry index per sprite, and bit 0x40 loads the sprite
	 * darkened for night. Loaded sprites end with flag 1. Each group file is opened once for all its sprites.
	 */
	private static void loadSpriteGroups()
	{
		// One flag per group file, /s0 to /s3.
		final boolean[] groupsNeeded = new boolean[4];
		for (int i = 0; i < 265; i++)
		{
			if (spriteFlags[i] >= 6 && spriteFlags[i] <= 7)
			{
				if (sprites[i] != null)
				{
					sprites[i].frameCache = null;
					if (spriteFlags[i] == 6)
					{
						sprites[i].imageData = null;
						sprites[i].moduleX = null;
						sprites[i].moduleY = null;
						sprites[i].moduleW = null;
						sprites[i].moduleH = null;
						sprites[i].frameModules = null;
						sprites[i].frameOffsets = null;
						sprites[i].palettes = null;
						sprites[i].animFrames = null;
						sprites[i].frameFlags = null;
						sprites[i].frameRects = null;
						sprites[i].animOffsets = null;
						sprites[i].animLengths = null;
						sprites[i].frameTimes = null;
						sprites[i].moduleFlags = null;
						sprites[i] = null;
						spriteRefs[i] = 0;
					}
				}
				spriteFlags[i] = 0;
			}
			if ((spriteFlags[i] & 0xf) == 2)
			{
				groupsNeeded[spriteDesc[i << 1]] = true;
			}
		}
		System.gc();
		for (int group = 0; group < 4; group++)
		{
			if (groupsNeeded[group])
			{
				loadResource("/s" + group, true);
				for (int i = 0; i < 265; i++)
				{
					if ((spriteFlags[i] & 0xf) == 2 && spriteDesc[i << 1] == group)
					{
						if (sprites[i] == null)
						{
							sprites[i] = new Sprite();
							int night = 0;
							if ((spriteFlags[i] & 0x40) != 0)
							{
								night = 1;
							}
							sprites[i].load(resourceData[spriteDesc[(i << 1) + 1]], 0, night);
						}
						// build recoloured palettes for skin and hair variants
						if (i != 117 && i != 116 && (spriteFlags[i] & 0xf) == 2 && sprites[i].imageData != null && (spriteFlags[i] & 0x80) != 0)
						{
							// paletteCount comes from spriteRefs, the count registerPalette
							// recorded; palette 0 is changed in place and the others start as
							// copies of it.
							sprites[i].paletteCount = spriteRefs[i];
							int palette = 0;
							for (int entry = 0; entry < usageCount; entry++)
							{
								if ((spriteUsage[entry][0] & 0xff) == i)
								{
									final int skin = spriteUsage[entry][1] & 0xf;
									final int hair = (spriteUsage[entry][1] & 0x70) >> 4;
									if (palette != 0 && sprites[i].palettes[palette] == null)
									{
										sprites[i].palettes[palette] = new int[sprites[i].palettes[0].length];
										System.arraycopy(sprites[i].palettes[0], 0, sprites[i].palettes[palette], 0, sprites[i].palettes[palette].length);
									}
									// Entries 3 to 5 come from sprite 3's palette for the skin
									// index (low nibble), and in palettes of 16 or more entries 10
									// to 15 from sprite 4's palette for the hair index (bits 4 to
									// 6).
									System.arraycopy(sprites[3].palettes[skin], 0, sprites[i].palettes[palette], 3, 3);
									if (sprites[i].palettes[palette].length >= 16)
									{
										System.arraycopy(sprites[4].palettes[hair], 0, sprites[i].palettes[palette], 10, 6);
									}
									palette++;
								}
								if (palette == sprites[i].paletteCount)
								{
									break;
								}
							}
						}
						spriteFlags[i] = 1;
					}
				}
				unloadResources();
			}
		}
		// The usage list is consumed, so the next registerPalette calls count from zero.
		usageCount = 0;
	}

	/**
	 * The first actor becomes root and lastActor; later ones are linked directly after lastActor,
	 * and each becomes currentActor.
	 */
	public static void addActor(final Actor actor)
	{
		if (rootActor == null)
		{
			rootActor = actor;
			lastActor = actor;
			actor.next = null;
			actor.prev = null;
		}
		else
		{
			actor.prev = lastActor;
			actor.next = lastActor.next;
			lastActor.next = actor;
		}
		currentActor = actor;
	}

	/**
	 * Walks the chain and drops each actor's links and arrays so the memory can be collected.
	 */
	private static void clearActors()
	{
		if (rootActor != null)
		{
			for (Actor actor = rootActor.next; actor != null; actor = actor.next)
			{
				if (actor.prev != null)
				{
					actor.prev.spriteIds = null;
					actor.prev.frameIndex = null;
					actor.prev.subFrame = null;
					actor.prev.frameTimer = null;
					actor.prev.drawMode = null;
					actor.prev.posX = null;
					actor.prev.posY = null;
					actor.prev.flags = null;
					actor.prev.sprites = null;
					actor.prev.next = null;
					actor.prev.prev = null;
					actor.prev = null;
				}
			}
			lastActor = null;
			rootActor = null;
			currentActor = null;
		}
	}

	/**
	 * Takes the first free entry after tailSlot in circular order (tail 63 with entry 0 free gives
	 * 0) and links it by y, searching back from the tail.
	 */
	public static void insertSorted(final Actor actor, final int layer)
	{
		sortCursor = tailSlot;
		int slot = sortCursor;
		do
		{
			slot = (slot + 1) % 64;
		}
		while ((usedSlots & 1L << slot) != 0L);
		actor.sortSlot = (byte) slot;
		actors[slot] = actor;
		actorSlots[slot] = (byte) layer;
		findSortPosition(slot, false);
		linkSlot(slot);
	}

	/**
	 * Sets sortCursor to the entry after which slot belongs, or -1 for the head, comparing the
	 * posY of each entry's element. Backward it stops at the first entry with smaller y; forward
	 * it passes entries whose y is not above slot's and stops before a larger one.
	 */
	private static void findSortPosition(final int slot, final boolean forward)
	{
		final byte[] links = forward ? nextSlot : prevSlot;
		final int order = forward ? 1 : -1;
		for (int cursor = sortCursor; cursor != -1; cursor = links[cursor])
		{
			if (!forward)
			{
				sortCursor = cursor;
			}
			if (order * actors[slot].posY[actorSlots[slot] & 0xff] < order * actors[cursor].posY[actorSlots[cursor] & 0xff])
			{
				return;
			}
			if (forward)
			{
				sortCursor = cursor;
			}
		}
		if (!forward)
		{
			sortCursor = -1;
		}
	}

	/**
	 * Links slot after sortCursor, or at the head when that is -1, and moves tailSlot when it
	 * lands last.
	 */
	private static void linkSlot(final int slot)
	{
		if (sortCursor != -1)
		{
			nextSlot[slot] = nextSlot[sortCursor];
			nextSlot[sortCursor] = (byte) slot;
		}
		else
		{
			nextSlot[slot] = (byte) headSlot;
			headSlot = slot;
		}
		if (nextSlot[slot] != -1)
		{
			prevSlot[nextSlot[slot]] = (byte) slot;
		}
		else
		{
			tailSlot = slot;
		}
		prevSlot[slot] = (byte) sortCursor;
		usedSlots |= 1L << slot;
	}

	private static void resetSlots()
	{
		usedSlots = 0L;
		headSlot = -1;
		sortCursor = -1;
		tailSlot = -1;
	}

	/**
	 * Takes slot out of the list and frees its entry; resort links it again.
	 */
	private static void unlinkSlot(final int slot)
	{
		if (slot == headSlot)
		{
			headSlot = nextSlot[slot];
		}
		else if (slot == tailSlot)
		{
			tailSlot = prevSlot[slot];
		}
		if (nextSlot[slot] != -1)
		{
			prevSlot[nextSlot[slot]] = prevSlot[slot];
		}
		if (prevSlot[slot] != -1)
		{
			nextSlot[prevSlot[slot]] = nextSlot[slot];
		}
		usedSlots &= ~(1L << slot);
	}

	/**
	 * Called after a y change: searches forward or backward from the slot's own place and relinks
	 * only when sortCursor moved off it.
	 */
	public static void resort(final int slot, final boolean forward)
	{
		sortCursor = slot;
		findSortPosition(slot, forward);
		if (sortCursor != slot)
		{
			unlinkSlot(slot);
			linkSlot(slot);
		}
	}

	/**
	 * Advances scene elements from drawIndex on with a timer of 0 or more (earlier ones are
	 * painted into the back buffer), then every sorted actor's element.
	 */
	private static void animateAll()
	{
		if (Actor.scene != null)
		{
			for (int element = Actor.drawIndex; element < Actor.scene.slotCount; element++)
			{
				if (Actor.scene.frameTimer[element] >= 0)
				{
					Actor.scene.advanceFrame(element);
				}
			}
		}
		for (int slot = headSlot; slot != -1; slot = nextSlot[slot])
		{
			actors[slot].advanceFrame(actorSlots[slot] & 0xff);
		}
	}

	/**
	 * Draws scene elements from drawIndex except the last two, skipping hidden ones (0x80), those
	 * outside the view and those off for this time of day (0x20 by day, 0x40 by night), then the
	 * sorted actors in view, only kind 1 when filterMode is set.
	 */
	private static void drawActors(final Graphics graphics, final int x, final int y)
	{
		if (Actor.scene != null)
		{
			for (int element = Actor.drawIndex; element < Actor.scene.slotCount - 2; element++)
			{
				if ((Actor.scene.flags[element] & 0x80) == 0 && Actor.intersects(Actor.scene.getBounds(element), viewRects[1])
						&& (!nightMode && (Actor.scene.flags[element] & 0x20) == 0 || nightMode && (Actor.scene.flags[element] & 0x40) == 0))
				{
					Actor.scene.draw(graphics, element, x - viewRects[1][0], y - viewRects[1][1]);
				}
			}
		}
		for (int slot = headSlot; slot != -1; slot = nextSlot[slot])
		{
			if (Actor.intersects(actors[slot].getBounds(actorSlots[slot] & 0xff), viewRects[1]) && (filterMode == 0 || actors[slot].kind == 1))
			{
				actors[slot].draw(graphics, actorSlots[slot] & 0xff, x - viewRects[1][0], y - viewRects[1][1]);
			}
		}
	}

	private static void updateCamera()
	{
		// keep the view inside the back buffer, shifting the buffer within the map bounds
		for (int side = 0; side < 4; side++)
		{
			// Sides 0 and 1 are the left and top edges (dir 1), 2 and 3 the right and bottom (dir
			// -1). When the view passes the buffer's edge the buffer moves so its far edge meets
			// the view's far edge, or stops at the limit: buffer 50 to 146 and view 40 to 136 give
			// buffer 40 to 136 when the limit is at most 40.
			final int dir;
			if ((dir = side < 2 ? 1 : -1) * viewRects[1][side] < dir * viewRects[2][side])
			{
				final int size = viewRects[2][side % 2 + 2] - viewRects[2][side % 2];
				if (dir * (viewRects[1][(side + 2) % 4] - dir * size) >= dir * viewRects[0][side])
				{
					viewRects[2][(side + 2) % 4] = viewRects[1][(side + 2) % 4];
					viewRects[2][side] = viewRects[1][(side + 2) % 4] - dir * size;
				}
				else
				{
					viewRects[2][(side + 2) % 4] = viewRects[0][side] + dir * size;
					viewRects[2][side] = viewRects[0][side];
				}
				dirty = true;
			}
		}
		// A new or moved buffer is repainted with the leading run of static, shown scene elements
		// (timer below 0, no 0x80), skipping those for the other character (0x200, 0x100) or time
		// of day; drawIndex then marks the first element drawn live. Elements are painted only
		// while Actor.reachedEnd or redrawMap is set.
		if (dirty)
		{
			if (Actor.scene != null)
			{
				Actor.drawIndex = 0;
				while (Actor.drawIndex < Actor.scene.slotCount && (Actor.scene.flags[Actor.drawIndex] & 0x80) == 0 && Actor.scene.frameTimer[Actor.drawIndex] < 0)
				{
					if ((!nightMode && (Actor.scene.flags[Actor.drawIndex] & 0x20) == 0 || nightMode && (Actor.scene.flags[Actor.drawIndex] & 0x40) == 0)
							&& (Actor.hero.character == 0 && (Actor.scene.flags[Actor.drawIndex] & 0x200) == 0 || Actor.hero.character == 1 && (Actor.scene.flags[Actor.drawIndex] & 0x100) == 0)
							&& Actor.intersects(Actor.scene.getBounds(Actor.drawIndex), viewRects[1]) && (Actor.reachedEnd || redrawMap))
					{
						Actor.scene.draw(backGraphics, Actor.drawIndex, -viewRects[2][0], -viewRects[2][1]);
					}
					Actor.drawIndex++;
				}
				if (Actor.reachedEnd || redrawMap)
				{
					lockInput(2);
				}
				redrawMap = false;
			}
			dirty = false;
		}
	}

	/**
	 * Copies the buffer region at srcX, srcY to dstX, dstY under a clip in play, on a full redraw
	 * or after hiding; otherwise it copies only the dirty rectangles, when drawFlags bit 1 asks.
	 */
	private static void blitBackground(final int srcX, final int srcY, final int width, final int height, final int dstX, final int dstY)
	{
		if (drawFlags != -1 && gameState != 10 && !hidden)
		{
			if ((drawFlags & 1) != 0)
			{
				blitDirty();
			}
			return;
		}
		screenGraphics.setClip(dstX, dstY, width, height);
		screenGraphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
		screenGraphics.setClip(0, 0, 96, 65);
	}

	private static void blitDirty()
	{
		for (int i = 0; i < dirtyCount; i++)
		{
			screenGraphics.setClip(dirtyRects[i][0], dirtyRects[i][1], dirtyRects[i][2] - dirtyRects[i][0], dirtyRects[i][3] - dirtyRects[i][1]);
			screenGraphics.drawImage(backBuffer, 0, 0, 0);
			screenGraphics.setClip(0, 0, 96, 65);
		}
		dirtyCount = 0;
	}

	/**
	 * Moves the view a third of the way to its target per frame and snaps the target to the view
	 * under 3 pixels: 30 goes in steps of 10, 6, 4, 3, 2, 1, 1, 1 and stops 2 short.
	 */
	private static void scrollCamera()
	{
		for (int axis = 0; axis < 2; axis++)
		{
			final int delta;
			if (abs(delta = viewRects[3][axis] - viewRects[1][axis]) >= 3)
			{
				viewRects[1][axis] += delta / 3;
				viewRects[1][axis + 2] += delta / 3;
			}
			else if (delta != 0)
			{
				viewRects[3][axis] = viewRects[1][axis];
			}
		}
		if (viewRects[3][0] == viewRects[1][0] && viewRects[3][1] == viewRects[1][1])
		{
			Actor.reachedEnd = false;
		}
	}

	/**
	 * Each layer starts 20 pixels further in, rows further from row 10 by the square of the
	 * distance, plus up to 49 random pixels, giving a rounded, ragged band per layer.
	 */
	private static void initFlames()
	{
		int pos = 0;
		for (int layer = 0; layer < 8; layer++)
		{
			for (int row = 0; row < 20; row++)
			{
				int distance;
				if ((distance = row - 10) < 0)
				{
					distance = -distance;
				}
				final int curve = distance * distance;
				flameInsets[pos++] = abs(random.nextInt() % 50) + layer * 20 + curve;
				flameInsets[pos++] = abs(random.nextInt() % 50) + layer * 20 + curve;
			}
		}
	}

	/**
	 * spread * 10 widens each row on both sides; rows with no width left are skipped.
	 */
	private static void drawFlames(final int layers, final int spread)
	{
		int pos = 0;
		for (int layer = 0; layer < layers; layer++)
		{
			screenGraphics.setColor(splashColors[layer]);
			for (int row = 0; row < 20; row++)
			{
				final int left = flameInsets[pos++] - spread * 10;
				final int right = 96 - flameInsets[pos++] + spread * 10;
				if (left < right)
				{
					screenGraphics.drawLine(left, 22 + row, right, 22 + row);
				}
			}
		}
	}

	/**
	 * Timeline by splashFrame: at 10 the screen clears and flames are set up, 11 to 14 draw 2, 4,
	 * 6, 8 layers with spread 14, 10, 6, 2, 15 to 18 draw 2 to 8 layers with spread 2 to 8, and
	 * from 19 the splash image is drawn centred.
	 */
	private static void drawFade()
	{
		if (splashFrame == 10 || stateTimer == 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
		}
		if (splashFrame == 10)
		{
			initFlames();
		}
		if (splashFrame >= 11 && splashFrame <= 19)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 12, 96, 40);
		}
		if (splashFrame >= 11 && splashFrame <= 14)
		{
			final int layers = (splashFrame - 10) * 2;
			drawFlames(layers, 2 * (9 - layers));
		}
		if (splashFrame >= 15 && splashFrame <= 18)
		{
			final int layers = (splashFrame - 14) * 2;
			drawFlames(layers, layers);
		}
		if (splashFrame >= 19)
		{
			screenGraphics.drawImage(splashImage, 48, 32, 3);
		}
		if (splashFrame == 42)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 96, 65);
		}
		splashFrame++;
	}

	/**
	 * Menu 0 and menus 10 and 11 also set their labels; the cursor lives in menuInfo, so a menu
	 * reopens at its last choice.
	 */
	public static void openMenu(final int index, final int x, final int y)
	{
		menuIndex = index;
		menuX = x;
		menuY = y;
		lastSelected = -1;
		if (index == 0)
		{
			setLabels(0, 7, 0, 1);
			return;
		}
		if (index == 10 || index == 11)
		{
			setLabels(4, 7, 0, 1);
		}
	}

	/**
	 * Popup as wide as the widest visible item plus 15 pixels and 7 pixels per visible item, with
	 * shadow, body and border; bit 8 makes every item draw.
	 */
	private static void drawMenuBox(final Graphics graphics)
	{
		int visible = 0;
		int width = 0;
		for (int item = 0; item < menuInfo[menuIndex][0]; item++)
		{
			if ((menuInfo[menuIndex][3] & 1 << item) != 0)
			{
				visible++;
				font.measureText(graphics, getBytes(1, menuActions[menuIndex][item] & 0xff), menuX, menuY, 0);
				if (width < Sprite.textBounds[2] - Sprite.textBounds[0])
				{
					width = Sprite.textBounds[2] - Sprite.textBounds[0];
				}
			}
		}
		width += 15;
		graphics.setColor(3158064);
		graphics.fillRect(menuX - 1, menuY, width, visible * 7 + 2);
		graphics.setColor(16732447);
		graphics.fillRect(menuX - 4, menuY - 2, width, visible * 7 + 2);
		graphics.setColor(12190471);
		graphics.drawRect(menuX - 5, menuY - 3, width + 1, visible * 7 + 3);
		drawMenuItems(graphics, 0, 7, -1, -1, width - 2, true, 1);
		drawFlags |= 8;
	}

	/**
	 * Draws items when bit 8 (all) or bit 1 (cursor moved) is set; with only bit 1 the old and new
	 * selection redraw. The cursor blinks with stateTimer parity: a sprite frame whose bounds go
	 * to labelRects[2], or a highlight bar in popups. Hidden items draw greyed, or take no line
	 * when skipHidden is set.
	 */
	private static void drawMenuItems(final Graphics graphics, final int anchor, final int lineHeight, final int cursorFrame, final int cursorSprite, final int highlightWidth, final boolean skipHidden, final int bank)
	{
		if ((drawFlags & 8) != 0 || (drawFlags & 1) != 0)
		{
			int y = menuY;
			for (int item = 0; item < menuInfo[menuIndex][0]; item++)
			{
				if (item == menuInfo[menuIndex][1] && stateTimer % 2 == 0)
				{
					if (cursorFrame >= 0)
					{
						sprites[cursorSprite].drawFrame(graphics, cursorFrame, menuX, y, 0, 0, 0);
						sprites[cursorSprite].getFrameBounds(tmpRect, cursorFrame, 0, 0, 0, -menuX, -y);
						System.arraycopy(tmpRect, 0, labelRects[2], 0, tmpRect.length);
					}
					else if (highlightWidth > 0)
					{
						screenGraphics.setColor(16774570);
						screenGraphics.fillRect(menuX - 3, y - 1, highlightWidth, 7);
					}
				}
				if ((drawFlags & 8) != 0 || item == lastSelected || item == menuInfo[menuIndex][1])
				{
					if ((menuInfo[menuIndex][3] & 1 << item) != 0)
					{
						font.drawMode = 0;
					}
					else
					{
						font.drawMode = 1;
					}
					if ((menuInfo[menuIndex][3] & 1 << item) == 0 && ((menuInfo[menuIndex][3] & 1 << item) != 0 || skipHidden))
					{
						y -= lineHeight;
					}
					else
					{
						// Sound items (action 22 in menu 11, action 93 on the settings tab) get
						// the current on or off text appended.
						final String soundLabel = getString(0, soundEnabled ? 23 : 24);
						if ((menuActions[menuIndex][item] & 0xff) == 22 && menuIndex == 11)
						{
							if ((menuActions[menuIndex][item] & 0xff) == 22 && soundLabel != null)
							{
								font.drawText(graphics, getString(bank, menuActions[menuIndex][item] & 0xff) + soundLabel, menuX, y, anchor);
							}
						}
						else if (tabIndex == 5)
						{
							if ((menuActions[menuIndex][item] & 0xff) == 93)
							{
								font.drawText(graphics, getString(bank, menuActions[menuIndex][item] & 0xff) + soundLabel, menuX, y, anchor);
							}
							else
							{
								font.drawText(graphics, getBytes(bank, menuActions[menuIndex][item] & 0xff), menuX, y, anchor);
							}
						}
						else
						{
							font.drawText(graphics, getBytes(bank, menuActions[menuIndex][item] & 0xff), menuX, y, anchor);
						}
					}
				}
				y += lineHeight;
			}
			drawFlags &= ~8;
		}
	}

	private static void drawHorizontalArrows(final int left, final int right, final int y)
	{
		if (frameTime % 1000L < 500L)
		{
			sprites[117].drawFrame(screenGraphics, 16, left, y, 0, 0, 0);
			sprites[117].drawFrame(screenGraphics, 16, right, y, 1, 0, 0);
		}
	}

	private static void drawVerticalArrows(final int x, final int top, final int bottom)
	{
		if (frameTime % 1000L < 500L)
		{
			sprites[117].drawFrame(screenGraphics, 17, x, top, 0, 0, 0);
			sprites[117].drawFrame(screenGraphics, 18, x, bottom, 0, 0, 0);
		}
	}

	/**
	 * keySet bit 1 uses key -2 or digit 8 for next and key -1 or digit 2 for previous, bit 2 uses
	 * key -4 or digit 6 and key -3 or digit 4. Hidden items are skipped with wrap: with four
	 * items, visible bits 0b1011 and item 1 selected, next gives 3.
	 */
	private static void handleMenuKeys(final int keySet)
	{
		if ((keySet & 1) != 0 && (pressedKeys & 0x900) != 0 || (keySet & 2) != 0 && (pressedKeys & 0x2040) != 0)
		{
			lockInput(2);
			lastSelected = menuInfo[menuIndex][1];
			drawFlags |= 1;
			int item;
			for (item = (menuInfo[menuIndex][1] + 1) % menuInfo[menuIndex][0]; (menuInfo[menuIndex][3] & 1 << item) == 0; item = (item + 1) % menuInfo[menuIndex][0])
			{
			}
			menuInfo[menuIndex][1] = (byte) item;
			return;
		}
		if ((keySet & 1) != 0 && (pressedKeys & 0x404) != 0 || (keySet & 2) != 0 && (pressedKeys & 0x1010) != 0)
		{
			lockInput(2);
			lastSelected = menuInfo[menuIndex][1];
			drawFlags |= 1;
			int item;
			if ((item = menuInfo[menuIndex][1] - 1) < 0)
			{
				item += menuInfo[menuIndex][0];
			}
			while ((menuInfo[menuIndex][3] & 1 << item) == 0)
			{
				if (--item < 0)
				{
					item += menuInfo[menuIndex][0];
				}
			}
			menuInfo[menuIndex][1] = (byte) item;
		}
	}

	/**
	 * Fetches label text only when the id changes. drawFlags bits 0x80002 and 0x80004 then mark
	 * the right or left label for redraw.
	 */
	public static void setLabels(final int rightId, final int leftId, final int bank, final int style)
	{
		if (rightLabelId != rightId)
		{
			rightLabelId = rightId;
			rightLabelText = getString(bank, rightId);
			drawFlags |= 0x80002;
		}
		if (leftLabelId != leftId)
		{
			leftLabelId = leftId;
			leftLabelText = getString(bank, leftId);
			drawFlags |= 0x80004;
		}
	}

	/**
	 * Draws the cached labels along the bottom edge, one at the right and one at the left. Their
	 * bounds go to labelRects 0 and 1.
	 */
	public static void drawLabels()
	{
		if (font == null)
		{
			return;
		}
		font.drawMode = 2;
		if (rightLabelText != null)
		{
			font.drawText(screenGraphics, rightLabelText, 94, 67, 40);
			System.arraycopy(Sprite.textBounds, 0, labelRects[0], 0, Sprite.textBounds.length);
		}
		if (leftLabelText != null)
		{
			font.drawText(screenGraphics, leftLabelText, 2, 67, 36);
			System.arraycopy(Sprite.textBounds, 0, labelRects[1], 0, Sprite.textBounds.length);
		}
	}

	/**
	 * Clears this frame's keys and the last press, and makes keyPressed ignore presses for ticks
	 * passes of the run loop.
	 */
	public static void lockInput(final int ticks)
	{
		inputLockTicks = ticks;
		pressedKeys = 0;
		justPressed = 0;
	}

	/**
	 * Only the newest key is kept; a second key replaces the first.
	 */
	public final void keyPressed(final int keyCode)
	{
		if (inputLockTicks > 0)
		{
			return;
		}
		justPressed = keyToMask(keyCode);
	}

	public final void keyRepeated(final int keyCode)
	{
	}

	/**
	 * A key this frame already saw is cleared at once; otherwise it is noted in justReleased so
	 * renderState clears it after one frame.
	 */
	public final void keyReleased(final int keyCode)
	{
		final int mask = keyToMask(keyCode);
		if ((pressedKeys & mask) != 0)
		{
			justPressed &= ~mask;
			return;
		}
		justReleased |= mask;
	}

	/**
	 * Digits 0 to 9 map to bits 0 to 9, codes -1 to -5 to bits 10 to 14, -7 to bit 15, -6 to bit
	 * 16, and 23, 42, 35 to bits 17 to 19; other keys give 0.
	 */
	private static int keyToMask(final int keyCode)
	{
		switch (keyCode)
		{
		case -7:
			return 32768;
		case -6:
			return 65536;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 23:
			return 131072;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * New arrays give zeroed counters for the visit.
	 */
	private static void resetScriptState()
	{
		dialogId = -1;
		dialogScroll = 0;
		nextScroll = 0;
		speakerId = 0;
		scriptStart = 0;
		scriptIndex = 0;
		scriptStage = 0;
		counters = null;
		counters = new short[2];
		noticeTimer = 0;
		usedHotspots = null;
		usedHotspots = new int[7];
		messageId = 0;
		extraCount = 0;
		actorCounters = null;
		actorCounters = new byte[31];
		movingMask = 0L;
		pairCounts = null;
		pairCounts = new short[31][4];
		cooldowns = null;
		cooldowns = new byte[31];
	}

	/**
	 * Resets all progress for a new game and saves it; the endings seen are kept. flagBytes -1 is
	 * the marker loadLocation reads for locations left to events. unlockedBits 8 leaves only outfit
	 * index 3, and viewRects become 0, 0, 96, 96.
	 */
	private static void resetProgress()
	{
		lastDialog = 0;
		questFlags = 0;
		resetScriptState();
		for (int i = 0; i < flagBytes.length; i++)
		{
			flagBytes[i] = -1;
		}
		for (int i = 0; i < 3; i++)
		{
			for (int k = 0; k < statBytes[i].length; k++)
			{
				statBytes[i][k] = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			resources[i] = 0;
		}
		unlockMask = 0;
		for (int i = 0; i < viewRects.length; i++)
		{
			for (int k = 0; k < viewRects[0].length; k++)
			{
				viewRects[i][k] = k < 2 ? 0 : 96;
			}
		}
		outfitSet = 0;
		unlockedBits = 8;
		progress = 0;
		persist(true);
	}

	/**
	 * The save lives in the first record of store "campus". Saving overwrites that record, or adds
	 * it when the store is empty. Loading an empty store starts fresh through resetProgress,
	 * which saves in turn. Record layout: 0 location, 1 progress, 2 lastDialog, 3-6 unlockMask, 7
	 * endingsSeen, 8 character, 9 outfitSet, 10 unlockedBits, 11-17 flagBytes, 18-28 statBytes[0],
	 * 29-36 the two resources ints, 37-67 statBytes[1], 68-76 statBytes[2], 77-86 the character's
	 * ten look bytes, 87 the name length, and the name from 88. Multi-byte values are little
	 * endian. Any exception abandons the operation silently.
	 */
	private static void persist(final boolean save)
	{
		RecordStore store = null;
		try
		{
			final RecordEnumeration enumeration = (store = RecordStore.openRecordStore("campus", true)).enumerateRecords(null, null, false);
			if (save)
			{
				final byte[] record = new byte[98];
				record[0] = (byte) location;
				record[1] = (byte) progress;
				record[2] = (byte) lastDialog;
				writeInt(record, 3, unlockMask);
				record[7] = (byte) endingsSeen;
				record[8] = (byte) character;
				// savedCharacter follows the last saved or loaded character, so continue restores
				// it.
				savedCharacter = character;
				record[9] = (byte) outfitSet;
				record[10] = (byte) unlockedBits;
				System.arraycopy(flagBytes, 0, record, 11, flagBytes.length);
				final int statsPos = 11 + flagBytes.length;
				System.arraycopy(statBytes[0], 0, record, statsPos, statBytes[0].length);
				int pos = statsPos + statBytes[0].length;
				for (int i = 0; i < 2; i++)
				{
					writeInt(record, pos, resources[i]);
					pos += 4;
				}
				System.arraycopy(statBytes[1], 0, record, pos, statBytes[1].length);
				final int levelPos = pos + statBytes[1].length;
				System.arraycopy(statBytes[2], 0, record, levelPos, statBytes[2].length);
				int lookPos = levelPos + statBytes[2].length;
				System.arraycopy(actorLooks, character * 5 * 2, record, lookPos, 10);
				lookPos += 10;
				// The name has a one-byte length and 88 bytes come before it, so the 98-byte
				// record holds up to ten name bytes.
				record[lookPos++] = (byte) nameBuffer.length;
				System.arraycopy(nameBuffer, 0, record, lookPos, nameBuffer.length);
				// Only the first record is used; it is overwritten when present.
				if (enumeration.hasNextElement())
				{
					store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
				}
				else
				{
					store.addRecord(record, 0, record.length);
				}
			}
			else if (enumeration.hasNextElement())
			{
				final byte[] record = store.getRecord(enumeration.nextRecordId());
				location = record[0];
				progress = record[1] & 0xff;
				lastDialog = record[2] & 0xff;
				unlockMask = readInt(record, 3);
				endingsSeen = record[7];
				character = record[8];
				savedCharacter = character;
				outfitSet = record[9];
				unlockedBits = record[10];
				System.arraycopy(record, 11, flagBytes, 0, flagBytes.length);
				final int statsPos = 11 + flagBytes.length;
				System.arraycopy(record, statsPos, statBytes[0], 0, statBytes[0].length);
				int pos = statsPos + statBytes[0].length;
				for (int i = 0; i < 2; i++)
				{
					resources[i] = readInt(record, pos);
					pos += 4;
				}
				System.arraycopy(record, pos, statBytes[1], 0, statBytes[1].length);
				final int levelPos = pos + statBytes[1].length;
				System.arraycopy(record, levelPos, statBytes[2], 0, statBytes[2].length);
				int lookPos = levelPos + statBytes[2].length;
				System.arraycopy(record, lookPos, actorLooks, character * 5 * 2, 10);
				lookPos += 10;
				nameBuffer = new byte[record[lookPos++]];
				System.arraycopy(record, lookPos, nameBuffer, 0, nameBuffer.length);
			}
			else
			{
				resetProgress();
			}
			enumeration.destroy();
		}
		catch (final Exception ex)
		{
		}
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (final Exception ex)
		{
		}
	}

	/**
	 * Bank data: a little-endian string count, then that many zero-terminated strings, stored
	 * without the terminators.
	 */
	private static void loadTexts(final int bank, final byte[] data)
	{
		int pos = 0;
		final short count = readShort(data, 0);
		pos += 2;
		textBanks[bank] = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			int length;
			for (length = 0; data[pos + length] != 0; length++)
			{
			}
			textBanks[bank][i] = new byte[length];
			System.arraycopy(data, pos, textBanks[bank][i], 0, length);
			pos += length + 1;
		}
	}

	/**
	 * Ids outside the bank give an empty string; getBytes makes no such check.
	 */
	public static String getString(final int bank, final int id)
	{
		if (id >= 0 && id < textBanks[bank].length)
		{
			return new String(textBanks[bank][id]);
		}
		return "";
	}

	public static byte[] getBytes(final int bank, final int id)
	{
		return textBanks[bank][id];
	}

	/**
	 * Little endian; returns the position after the value.
	 */
	private static int writeShort(final byte[] data, int pos, final short value)
	{
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >>> 8 & 0xff);
		return pos;
	}

	/**
	 * Little endian and signed: bytes 0xFF, 0xFF read as -1.
	 */
	public static short readShort(final byte[] data, int pos)
	{
		return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
	}

	private static int writeInt(final byte[] data, int pos, final int value)
	{
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >>> 8 & 0xff);
		data[pos++] = (byte) (value >>> 16 & 0xff);
		data[pos++] = (byte) (value >>> 24 & 0xff);
		return pos;
	}

	private static int readInt(final byte[] data, int pos)
	{
		return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
	}

	/**
	 * Eight bytes, little endian.
	 */
	private static long readLong(final byte[] data, int pos)
	{
		long value = 0L;
		for (int i = 0; i < 8; i++)
		{
			value |= (long) (data[pos++] & 0xff) << i * 8;
		}
		return value;
	}

	/**
	 * File format: a 2-byte little-endian block count, that many 4-byte little-endian offsets,
	 * then the blocks. Nothing is read when name is already loaded, and any error is dropped,
	 * leaving the table partly filled or null.
	 */
	private static void loadResource(final String name, final boolean loadAll)
	{
		if (name.equals(currentResource))
		{
			return;
		}
		unloadResources();
		currentResource = name;
		try
		{
			resourceStream = "a".getClass().getResourceAsStream(name);
			resourceCount = resourceStream.read() & 0xff;
			resourceCount += (resourceStream.read() & 0xff) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++)
			{
				resourceOffsets[i] = resourceStream.read() & 0xff;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
			}
			if (loadAll)
			{
				resourceData = new byte[resourceCount][];
				final DataInputStream data = new DataInputStream(resourceStream);
				// The last offset only marks the end, so count - 1 blocks are read; empty blocks
				// stay null.
				for (int i = 0; i < resourceCount - 1; i++)
				{
					final int size;
					if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0)
					{
						resourceData[i] = new byte[size];
						data.readFully(resourceData[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
			}
		}
		catch (final Exception ex)
		{
		}
		System.gc();
	}

	/**
	 * Arrays taken from resourceData stay reachable through the fields that hold them.
	 */
	private static void unloadResources()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (final Exception ex)
			{
			}
		}
		currentResource = null;
		resourceOffsets = null;
		resourceData = null;
		resourceCount = 0;
		System.gc();
	}

	public static int abs(final int value)
	{
		if (value >= 0)
		{
			return value;
		}
		return -value;
	}

	public static int sign(final int value)
	{
		if (value >= 0)
		{
			return 1;
		}
		return -1;
	}

	/**
	 * Sounds are built only if sound is on when loading runs.
	 */
	private static void loadSounds()
	{
		if (!soundEnabled)
		{
			return;
		}
		for (int i = 0; i < 9; i++)
		{
			final byte[] data;
			if (sounds[i] == null && (data = resourceData[i]) != null)
			{
				sounds[i] = new Sound(data, 1);
			}
		}
	}

	/**
	 * Stops every sound first, so only one plays, then plays the new one once.
	 */
	public static void playSound(final int id)
	{
		if (soundEnabled && id >= 0 && id < 9 && sounds[id] != null)
		{
			stopAllSounds();
			sounds[id].play(1);
		}
	}

	private static void stopAllSounds()
	{
		for (int i = 0; i < 9; i++)
		{
			if (sounds[i] != null)
			{
				sounds[i].stop();
			}
		}
	}

	/**
	 * Also drops the Sound object, so later playSound calls for that id do nothing.
	 */
	private static void stopSound(final int id)
	{
		if (!soundEnabled)
		{
			return;
		}
		if (sounds[id] != null)
		{
			sounds[id].stop();
		}
		sounds[id] = null;
	}
}

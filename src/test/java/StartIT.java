/*
 * Plays the title and main menu by keys. Its @Before method toMainMenu is also the entry point for
 * every other integration test: it starts the emulator on first use and restarts it otherwise,
 * answers the first question with SOFT_LEFT, and waits for the main menu (state 6, stateStep 2).
 * key waits for inputLockTicks to reach 0 before pressing, and select waits for a menu's current
 * item. span, text and width turn screen pixels and font tables into widths, so a label can be
 * checked against what was drawn. record reaches the same in-memory record store as the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/**
 * The main menu, played by keys: the menus, options, about, erase, exit and
 * the sounds.
 */
public class StartIT
{
	/** Starts the game, keeps sound on and opens the main menu. */
	@Before
	public void toMainMenu() throws Exception
	{
		// null only before the first test in this JVM.
		if (GameHarness.midlet == null)
		{
			GameHarness.start();
		}
		else
		{
			GameHarness.restart();
		}
		// State 3 is the yes/no question; SOFT_LEFT answers yes, and SELECT on state 5 goes on to
		// the menu.
		until(() -> state() == 3);
		key(GameHarness.SOFT_LEFT);
		until(() -> state() == 5);
		key(GameHarness.SELECT);
		until(() -> state() == 6 && GameHarness.getInt("stateStep") == 2);
	}

	@Test
	public void mainMenuSkipsContinueUntilTheStoryProgressed() throws Exception
	{
		// New game, item 1, is selected first because Continue is disabled at progress 0.
		assertEquals(1, selected(0));
		select(GameHarness.DOWN, 0, 2);
		select(GameHarness.DOWN, 0, 3);
		// Continue (item 0) is disabled: down from Exit wraps to New game.
		select(GameHarness.DOWN, 0, 1);
		// Progress 5 enables Continue, so UP from New game now lands on item 0.
		GameHarness.set("progress", 5);
		select(GameHarness.UP, 0, 0);
		select(GameHarness.DOWN, 0, 1);
		select(GameHarness.DOWN, 0, 2);
		// Item 2 opens the options menu, menu 11.
		key(GameHarness.SELECT);
		until(() -> GameHarness.getInt("menuIndex") == 11);
	}

	/** Menu keys up: from the first item to the last, then over the disabled Erase game. */
	@Test
	public void menuKeysWrapAndSkipDisabledItems() throws Exception
	{
		openOptions();
		select(GameHarness.UP, 11, 2);
		select(GameHarness.UP, 11, 0);
	}

	@Test
	public void optionsToggleSoundShowAboutAndEraseTheSave() throws Exception
	{
		openOptions();
		key(GameHarness.SELECT);
		// Row 12's dark text must be exactly as wide as text 22 followed by text 24 while sound is
		// off, and text 22 followed by text 23 once it is on.
		until(() -> !(Boolean) GameHarness.get("soundEnabled") && span(12, true) == width(text(22) + text(24)));
		key(GameHarness.SELECT);
		until(() -> (Boolean) GameHarness.get("soundEnabled") && span(12, true) == width(text(22) + text(23)));
		// About: text 26 with the JAD's MIDlet-Version in place of its '~'.
		select(GameHarness.DOWN, 11, 2);
		key(GameHarness.SELECT);
		// Measured from row 30 as lit pixels on black.
		until(() -> state() == 13 && span(30, false) == width(text(26).replace("~", GameHarness.midlet.getAppProperty("MIDlet-Version"))));
		// A saved game with progress (record layout of persist: progress at 1, unlockedBits at 10,
		// the look at 77, the name's length at 87): back in the menu, Continue and Erase are offered.
		final byte[] save = new byte[91];
		save[1] = 5;
		save[10] = 8;
		// The ten look bytes are copied from the running game.
		System.arraycopy(GameHarness.get("actorLooks"), 0, save, 77, 10);
		save[87] = 3;
		System.arraycopy("Tom".getBytes(), 0, save, 88, 3);
		// The record is added before the read, so the store holds at least this one; it is read
		// back by the first id the enumeration gives.
		record(save);
		// SOFT_RIGHT leaves About; back in the menu the game has read the save, so Continue's
		// enable bit comes on.
		key(GameHarness.SOFT_RIGHT);
		until(() -> state() == 6 && (((byte[][]) GameHarness.get("menuInfo"))[0][3] & 1) != 0);
		// New game asks first when a game exists; No keeps it.
		select(GameHarness.UP, 0, 1);
		key(GameHarness.SELECT);
		until(() -> state() == 3);
		key(GameHarness.SOFT_RIGHT);
		until(() -> state() == 6 && GameHarness.getInt("progress") == 5);
		select(GameHarness.DOWN, 0, 2);
		key(GameHarness.SELECT);
		until(() -> GameHarness.getInt("menuIndex") == 11);
		// Item 1, Erase, is enabled now; SELECT asks and SOFT_LEFT confirms.
		select(GameHarness.UP, 11, 1);
		key(GameHarness.SELECT);
		until(() -> state() == 3);
		key(GameHarness.SOFT_LEFT);
		until(() -> state() == 6 && (((byte[][]) GameHarness.get("menuInfo"))[0][3] & 1) == 0);
		// Erase clears progress both in memory and in the record, whose byte 1 reads 0.
		assertEquals(0, GameHarness.getInt("progress"));
		assertEquals(0, record(null)[1]);
	}

	@Test
	public void exitAsksThenDestroysTheMidlet() throws Exception
	{
		// Items 2 then 3; the first exit is refused with SOFT_RIGHT, the second confirmed with
		// SOFT_LEFT.
		select(GameHarness.DOWN, 0, 2);
		select(GameHarness.DOWN, 0, 3);
		key(GameHarness.SELECT);
		until(() -> state() == 3);
		key(GameHarness.SOFT_RIGHT);
		until(() -> state() == 6);
		assertFalse(GameHarness.destroyed());
		key(GameHarness.SELECT);
		until(() -> state() == 3);
		key(GameHarness.SOFT_LEFT);
		until(() -> GameHarness.destroyed());
	}

	@Test
	public void soundsPlayOneAtATimeAndNoneWhenOff() throws Exception
	{
		for (int i = 0; i < 9; i++)
		{
			// All nine sounds must exist at the menu, since playing returns null for one that was
			// not made.
			assertTrue(playing(i) != null);
		}
		openOptions();
		key(GameHarness.SELECT);
		// Turning sound off stops any sound that was playing.
		until(() -> !(Boolean) GameHarness.get("soundEnabled") && !anyPlaying());
		// Back to the main menu plays sound 0 only when sound is on.
		key(GameHarness.SOFT_RIGHT);
		until(() -> GameHarness.getInt("menuIndex") == 0);
		assertFalse(anyPlaying());
		openOptions();
		key(GameHarness.SELECT);
		// Turning sound on plays sound 8 alone; leaving options then plays sound 0 and ends sound
		// 8.
		until(() -> playing(8));
		for (int i = 0; i < 8; i++)
		{
			assertFalse(playing(i));
		}
		key(GameHarness.SOFT_RIGHT);
		until(() -> playing(0) && !playing(8));
	}

	private static void openOptions() throws Exception
	{
		if (selected(0) != 2)
		{
			select(GameHarness.DOWN, 0, 2);
		}
		key(GameHarness.SELECT);
		until(() -> GameHarness.getInt("menuIndex") == 11);
	}

	/** Presses a key and waits until item of menu is selected. */
	private static void select(final int code, final int menu, final int item) throws Exception
	{
		key(code);
		until(() -> selected(menu) == item);
	}

	private static int selected(final int menu) throws Exception
	{
		return ((byte[][]) GameHarness.get("menuInfo"))[menu][1];
	}

	/** A key, once the game takes keys again. */
	static void key(final int code) throws Exception
	{
		// Presses are held back while inputLockTicks is non-zero, so none arrives while the game
		// has input locked.
		until(() -> GameHarness.getInt("inputLockTicks") == 0);
		GameHarness.press(code);
	}

	static void until(final Callable<Boolean> condition) throws Exception
	{
		GameHarness.waitFor(condition, 8000);
	}

	static int state() throws Exception
	{
		return GameHarness.getInt("gameState");
	}

	/** Sound i's playing flag; null when sound i was not made. */
	private static Boolean playing(final int i) throws Exception
	{
		final Object sound = ((Object[]) GameHarness.get("sounds"))[i];
		return sound == null ? null : (Boolean) GameHarness.field(sound.getClass(), "playing").get(sound);
	}

	private static boolean anyPlaying() throws Exception
	{
		for (int i = 0; i < 9; i++)
		{
			if (playing(i))
			{
				return true;
			}
		}
		return false;
	}

	/** Reads the save, or writes it when record is not null. */
	private static byte[] record(final byte[] record) throws Exception
	{
		// The name must match the store the game uses; it is created if missing and closed in
		// finally, so every call leaves it closed.
		final RecordStore store = RecordStore.openRecordStore("campus", true);
		try
		{
			if (record != null)
			{
				store.addRecord(record, 0, record.length);
			}
			// The first id from an unordered enumeration; when the store holds one record, it is
			// that one.
			return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/**
	 * The span of the columns holding text in the 5 glyph rows from y: dark text inside the menu
	 * box, or any lit pixel on black.
	 */
	private static int span(final int y, final boolean dark)
	{
		final BufferedImage screen = GameHarness.screen();
		// left starts past the last column and right at 0, so a region with no text gives 0 - 96 =
		// -96, which never equals a width.
		int left = 96;
		int right = 0;
		// Dark mode scans only x 16 to 79, inside the menu box; lit mode scans the whole 96 px
		// width.
		for (int x = dark ? 16 : 0; x < (dark ? 80 : 96); x++)
		{
			for (int row = y; row < y + 5; row++)
			{
				// Dark: all three colour channels below 0x80; lit: any pixel that is not black.
				if (dark ? (screen.getRGB(x, row) & 0x808080) == 0 : (screen.getRGB(x, row) & 0xFFFFFF) != 0)
				{
					left = Math.min(left, x);
					// right is x + 1 so the span counts both end columns: text in columns 20 to 29
					// gives 10.
					right = x + 1;
				}
			}
		}
		return right - left;
	}

	private static String text(final int id) throws Exception
	{
		return new String(((byte[][][]) GameHarness.get("textBanks"))[0][id]);
	}

	/** The width of text in the game's font: each glyph and a pixel between them. */
	private static int width(final String text) throws Exception
	{
		final Object font = GameHarness.get("font");
		final byte[] map = (byte[]) GameHarness.field(font.getClass(), "data").get(font);
		final short[] widths = (short[]) GameHarness.field(font.getClass(), "moduleW").get(font);
		// Starting at -1 leaves one gap between glyphs and none after the last: n glyphs give
		// their widths plus n - 1.
		int width = -1;
		for (final byte c : text.getBytes())
		{
			// A map entry of 255 adds nothing, neither a width nor a gap.
			width += (map[c & 0xFF] & 0xFF) == 255 ? 0 : widths[map[c & 0xFF] & 0xFF] + 1;
		}
		return width;
	}
}

/*
 * Integration tests that play the game from its main menu with key presses. Each step sends a key
 * through StartIT, then polls until a condition holds, either on game fields read by name through
 * GameHarness or on a screen pixel. The @Before method leaves every test on the new-game screen,
 * and tests that need play begin by starting with the default character. The private helpers read
 * the name buffer, the hero's spriteIds and the rendered creation figure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Before;
import org.junit.Test;

/**
 * New game, the wardrobe and platform pause, played by keys from the main menu.
 */
public class CreationIT
{
	/** On the creation figure (feet at 84, 52): a pixel of the hair and one of the top. */
	private static final int HAIR_Y = 34;
	private static final int TOP_Y = 44;

	/** Starts the game, keeps sound on and opens the new-game screen. */
	@Before
	public void toNewGame() throws Exception
	{
		new StartIT().toMainMenu();
		StartIT.key(GameHarness.SELECT);
		until(() -> StartIT.state() == 7 && GameHarness.getInt("stateStep") == 3);
	}

	@Test
	public void newGameMakesTheCharacterThenStartsChapterOne() throws Exception
	{
		// Character 1: blond hair (sprite 4 colour 2), a green top (sprite 3 shade 5).
		until(() -> figure(HAIR_Y) == 0xC8A030 && figure(TOP_Y) == 0x60C060);
		// RIGHT switches to character 0, which changes both sampled pixels of the figure.
		key(GameHarness.RIGHT, () -> GameHarness.getInt("character") == 0 && figure(TOP_Y) == 0xE05050 && figure(HAIR_Y) == 0x603818);
		key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 1);
		key(GameHarness.RIGHT, () -> figure(HAIR_Y) == 0xC8A030);
		key(GameHarness.SELECT, () -> GameHarness.getInt("tabIndex") == 1);
		// Outfit 1 of character 0: the jacket (10) in blue.
		key(GameHarness.DOWN, () -> looks()[3] == 10 && figure(TOP_Y) == 0x5080E0);
		key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 1);
		key(GameHarness.DOWN, () -> looks()[2] == 8);
		key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 2);
		key(GameHarness.LEFT, () -> figure(TOP_Y) == 0xE05050);
		key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 3);
		// Two more SELECT presses go through subStates 3 and 4, reaching the name tab (tabIndex
		// 2).
		key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 4);
		key(GameHarness.SELECT, () -> GameHarness.getInt("tabIndex") == 2);
		// The name: '2' gives A, '5' three times L (kept when the multi-tap time runs out).
		key('2', () -> name()[0] == 'A');
		key('5', () -> GameHarness.getInt("nameLen") == 1);
		key('5', () -> name()[1] == 'K');
		key('5', () -> GameHarness.getInt("nameLen") == 2 && name()[1] == 'L');
		// The first SOFT_LEFT leaves name entry (subState 2); the second starts play, state 10
		// with a scene actor.
		key(GameHarness.SOFT_LEFT, () -> GameHarness.getInt("subState") == 2);
		key(GameHarness.SOFT_LEFT, () -> StartIT.state() == 10 && GameHarness.actor("scene") != null);
		assertEquals(1, GameHarness.getInt("chapter"));
		assertEquals("AL", new String(name()));
		assertEquals(5, looks()[0]);
		assertEquals(8, looks()[2]);
		assertEquals(10, looks()[3]);
	}

	/** Multi-tap: a key cycles its letters, another key or the time moves on, delete takes one back. */
	@Test
	public void nameTakesLettersByMultiTapAndDelete() throws Exception
	{
		for (final int row : new int[] { 1, 10, 11, 12, 13, 14, 20 })
		{
			// Each SELECT must reach the next row, coded as tabIndex * 10 + subState, ending on
			// the name tab at row 20.
			key(GameHarness.SELECT, () -> GameHarness.getInt("tabIndex") * 10 + GameHarness.getInt("subState") == row);
		}
		assertEquals("Ann", new String(name(), 0, GameHarness.getInt("nameLen")));
		for (final char letter : "ABCA".toCharArray())
		{
			// Pressing 2 again and again cycles the letter at index 0 through A, B and C and back
			// to A.
			key('2', () -> name()[0] == letter);
		}
		for (final char letter : "PQRSP".toCharArray())
		{
			// A different key commits the first letter (nameLen 1), then cycles index 1 through P,
			// Q, R and S and back to P.
			key('7', () -> GameHarness.getInt("nameLen") == 1 && name()[1] == letter);
		}
		until(() -> GameHarness.getInt("nameLen") == 2);
		// SOFT_RIGHT takes back the letter committed by the timeout and clears its byte to 0.
		key(GameHarness.SOFT_RIGHT, () -> GameHarness.getInt("nameLen") == 1 && name()[1] == 0);
		key(GameHarness.SOFT_LEFT, () -> GameHarness.getInt("subState") == 2);
	}

	@Test
	public void wardrobeDressesThePlayerInAnUnlockedOutfit() throws Exception
	{
		startWithDefaults();
		// Skip chapter 1 and read the first morning's dialog.
		key(GameHarness.SOFT_RIGHT, () -> GameHarness.getInt("chapter") == 0);
		until(() -> GameHarness.getInt("subState") == 3);
		while (GameHarness.getInt("subState") == 3)
		{
			final int next = GameHarness.getInt("nextScroll");
			// Each SELECT is awaited until the dialog reaches the scroll position read before the
			// press, or closes.
			key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 0 || GameHarness.getInt("dialogScroll") == next);
		}
		// A saved game that unlocked outfit 0; the player steps into the room's door area.
		GameHarness.set("unlockedBits", 9);
		place(28, 46);
		key(GameHarness.LEFT, () -> (Integer) GameHarness.actor("selectedIndex") == 0);
		key(GameHarness.SELECT, () -> GameHarness.getInt("subState") == 2);
		key(GameHarness.SELECT, () -> StartIT.state() == 7 && (Boolean) GameHarness.actor("resumeMode"));
		// Outfits 1 and 2 are locked: down goes 3 (the saved look), 0, 3, 0.
		key(GameHarness.DOWN, () -> GameHarness.getInt("outfitIndex") == 0);
		key(GameHarness.DOWN, () -> GameHarness.getInt("outfitIndex") == 3);
		key(GameHarness.DOWN, () -> GameHarness.getInt("outfitSet") == 1);
		key(GameHarness.SELECT, () -> StartIT.state() == 10 && GameHarness.getInt("stateStep") == 0);
		assertEquals(0, GameHarness.getInt("location"));
		// Outfit 0 of character 1 (d0 entry 31): long hair, top 73, trousers, flats.
		assertArrayEquals(new short[] { 72, 73, 76, 77 }, Arrays.copyOfRange(looks(), 2, 6));
	}

	/** Platform pause; and an empty name: Start before the name tab takes the default name. */
	@Test
	public void playResumesIntoThePauseMenu() throws Exception
	{
		startWithDefaults();
		assertEquals("Ann", new String(name()));
		// Replacing the current Displayable hides the canvas and pauses the game; showing it again
		// must land in the pause menu, state 12.
		final Display display = Display.getDisplay(GameHarness.midlet);
		final Displayable canvas = display.getCurrent();
		display.setCurrent(new Form(""));
		until(() -> (Boolean) GameHarness.get("paused"));
		display.setCurrent(canvas);
		until(() -> StartIT.state() == 12 && !(Boolean) GameHarness.get("paused"));
		key(GameHarness.SOFT_RIGHT, () -> StartIT.state() == 10);
		// The same pause and resume is checked through the MIDlet lifecycle calls.
		GameHarness.access().pauseApp();
		until(() -> (Boolean) GameHarness.get("paused"));
		GameHarness.access().startApp();
		until(() -> StartIT.state() == 12 && !(Boolean) GameHarness.get("paused"));
		key(GameHarness.SOFT_RIGHT, () -> StartIT.state() == 10);
	}

	/** Start on the first tab: character 1 with its look and default name, chapter 1. */
	private static void startWithDefaults() throws Exception
	{
		key(GameHarness.SOFT_LEFT, () -> StartIT.state() == 10 && GameHarness.actor("scene") != null);
	}

	/** A key, then waits until condition holds. */
	private static void key(final int code, final Callable<Boolean> condition) throws Exception
	{
		StartIT.key(code);
		until(condition);
	}

	private static void until(final Callable<Boolean> condition) throws Exception
	{
		StartIT.until(condition);
	}

	/** The creation figure's colour at x 84 and y. */
	private static int figure(final int y)
	{
		// The mask drops the alpha byte, so pixels compare as 0xRRGGBB.
		return GameHarness.screen().getRGB(84, y) & 0xFFFFFF;
	}

	private static byte[] name() throws Exception
	{
		return (byte[]) GameHarness.get("nameBuffer");
	}

	private static short[] looks() throws Exception
	{
		final Object hero = GameHarness.actor("hero");
		return (short[]) GameHarness.field(hero.getClass(), "spriteIds").get(hero);
	}

	/** Puts the player at x, y, as a location's actor records do. */
	private static void place(final int x, final int y) throws Exception
	{
		// Writes element 0 of the hero's posX and posY arrays by reflection.
		final Object hero = GameHarness.actor("hero");
		((int[]) GameHarness.field(hero.getClass(), "posX").get(hero))[0] = x;
		((int[]) GameHarness.field(hero.getClass(), "posY").get(hero))[0] = y;
	}
}

/*
 * Plays the game through GameHarness. toPlay writes the fields that a save would restore and
 * presses Continue; key, walkTo and choose then move the hero and pick menu items, while until
 * polls the game's statics for the expected result. The small readers at the end (hero, actor,
 * clock, stats, menuInfo, GameCanvas, field) return the game's own arrays, so writing one of their
 * elements changes the running game. Two tests call game methods directly: firedAt runs
 * checkEvents on hand-made event tables, and statsClampAndTextPages calls applyEffect and the
 * font's drawWrapped. Each test first restarts through StartIT.toMainMenu, so it gets fresh
 * statics but the same in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/**
 * Play, NPCs, hotspots, the map and the pause menu, played by keys from a game
 * continued where the test's fields put it, and the rules they rest on: event windows, stat
 * clamping, the sorted draw list, text paging.
 */
public class PlayIT
{
	/** The hall by day: walls and NPCs block, the view turns the page, the clock runs, night falls. */
	@Test
	public void playWalksTheHallByDayAndByNight() throws Exception
	{
		// Location 1 at progress 5, 9:00, with all seven unlock bits set (127).
		toPlay(1, 5, 9 * 60, 127);
		// Progress 3-87 by day: the teacher (12) and Joe (13), not Lea (3).
		assertNotNull(actor(12));
		assertNotNull(actor(13));
		assertNull(actor(3));
		// More presses than the walk to x 100 needs, so the assertion below shows the hero held
		// short of 116, not a walk that stopped early.
		for (int i = 0; i < 16; i++)
		{
			key(GameHarness.RIGHT);
		}
		// The teacher at 120, 58 stops the player; the view turned to the second page.
		until(() -> hero()[0] > 100 && GameCanvas("viewRects", int[][].class)[1][0] > 80);
		assertTrue(hero()[0] < 116);
		for (int i = 0; i < 5; i++)
		{
			key(GameHarness.UP);
		}
		// The wall zone ends at y 38.
		until(() -> hero()[1] == 44 && sorted());
		for (int i = 0; i < 4; i++)
		{
			key(GameHarness.DOWN);
		}
		// Down past the teacher and the table (y 58): the player moves to the end of the draw list.
		until(() -> hero()[1] == 62 && sorted());
		// Row 0 byte 0 at 50 and byte 4 at 30, then the clock one minute before 10:00; the
		// assertions expect the hour change to take 4 from the first (50 to 46) and 25 from the
		// second (30 to 5).
		stats()[0][0] = 50;
		stats()[0][4] = 30;
		clock()[1] = 9 * 60 + 59;
		// Waiting for 10:01 rather than exactly 10:00 means a poll that misses the hour cannot
		// hang the wait.
		until(() -> clock()[1] >= 10 * 60 + 1);
		assertEquals(46, stats()[0][0]);
		assertEquals(5, stats()[0][4]);
		// One minute before 20:00, so the next hour change reloads the hall.
		clock()[1] = 19 * 60 + 59;
		// 20:00 reloads the hall by its night event: the guard (4) instead of the teacher.
		until(() -> (Boolean) GameHarness.get("nightMode") && StartIT.state() == 10 && actor(4) != null);
		assertNull(actor(12));
	}

	/** Max in the room: the marker, the NPC menu, a liked and a disliked talk, a treat too dear. */
	@Test
	public void meetingAnNpcOpensItsMenuAndSocialActionsMoveTheStars() throws Exception
	{
		toPlay(0, 2, 9 * 60, 127);
		// Three legs because walkTo moves along y first: out to 40, 44, along to x 112, then down
		// next to Max.
		walkTo(40, 44);
		walkTo(112, 44);
		walkTo(112, 56);
		final Object max = actor(2);
		// Waits until Max is Actor's target and his mode field reads 4 before pressing, so SELECT
		// goes to his menu.
		until(() -> GameHarness.actor("target") == max && (Integer) field(max, "mode") == 4);
		// Talk (menu 3), Chat: liked by level 1.
		choose(GameHarness.SELECT, 0, 0);
		// Both bytes rise from the zeros toPlay wrote to 10: row 1 byte 2 and row 2 byte 1.
		until(() -> stats()[1][2] == 10 && stats()[2][1] == 10);
		// Fun (menu 4), Tease: not liked there, so disliked.
		choose(GameHarness.SELECT, 1, 1);
		// A dislike takes 5 back: 10 becomes 5.
		until(() -> stats()[1][2] == 5);
		// Treat (menu 9), Coffee: costs 5.
		clock()[0] = 4;
		choose(GameHarness.SELECT, 6, 0);
		until(() -> GameHarness.getInt("subState") == 5 && GameHarness.getInt("messageId") == 183);
		key(GameHarness.SELECT);
		clock()[0] = 5;
		choose(GameHarness.SELECT, 6, 0);
		// Paying exactly 5 leaves 0, and the treat adds 10 to the 5 left by the tease, giving 15.
		until(() -> clock()[0] == 0 && stats()[1][2] == 15);
	}

	/** The room's hotspots: a locked door, the TV (time, money, stats, the screen), too dear, a door. */
	@Test
	public void hotspotsRunTimedActionsOpenDoorsAndRefuse() throws Exception
	{
		// Unlock mask 1: only bit 0 is set.
		toPlay(0, 2, 9 * 60, 1);
		walkTo(40, 44);
		key(GameHarness.SELECT);
		until(() -> GameHarness.getInt("subState") == 2);
		// Wardrobe, the hall (locked), the map (location 0 unlocked).
		assertEquals(5, menuInfo()[1][3] & 7);
		// SOFT_RIGHT leaves the menu without choosing, so the hero can walk on.
		key(GameHarness.SOFT_RIGHT);
		walkTo(146, 44);
		// Read before the action starts, so the wait below measures its hour from here.
		final int minutes = clock()[1];
		choose(GameHarness.SELECT, 0);
		final Object scene = GameHarness.actor("scene");
		// Element 6 of the scene's frameIndex reads 1 while the hour passes and 0 again once the
		// action ends.
		until(() -> clock()[1] >= minutes + 60 && ((byte[]) field(scene, "frameIndex"))[6] == 1);
		// Money drops from 50 to 48, and row 0 bytes 8 and 1 go from 0 to 20 and 5.
		until(() -> clock()[0] == 48 && stats()[0][8] == 20 && stats()[0][1] == 5 && ((byte[]) field(scene, "frameIndex"))[6] == 0);
		// Eat costs 8.
		clock()[0] = 7;
		choose(GameHarness.SELECT, 1);
		until(() -> GameHarness.getInt("subState") == 5 && GameHarness.getInt("messageId") == 183);
		key(GameHarness.SELECT);
		// Mask 3 sets bit 1 too, so the hall item is enabled now.
		GameHarness.set("unlockMask", 3);
		walkTo(40, 44);
		choose(GameHarness.SELECT, 1);
		until(() -> GameHarness.getInt("location") == 1 && StartIT.state() == 10);
		// The cafe's back room (type 71) before progress 16.
		toPlay(3, 5, 9 * 60, 127);
		walkTo(40, 44);
		walkTo(146, 44);
		choose(GameHarness.SELECT, 0);
		// Message 182, not 183: a refusal that is not about money.
		until(() -> GameHarness.getInt("subState") == 5 && GameHarness.getInt("messageId") == 182);
	}

	/** Only the room and the park unlocked: the map skips the school and the town. */
	@Test
	public void mapTravelsBetweenUnlockedAreas() throws Exception
	{
		// 1 | 1 << 5 is 33: only bits 0 and 5 are set.
		toPlay(0, 20, 9 * 60, 1 | 1 << 5);
		// SOFT_LEFT in play opens the map, state 11.
		key(GameHarness.SOFT_LEFT);
		until(() -> StartIT.state() == 11);
		// One DOWN moves from location 0 straight to 5, skipping the locked locations between
		// them.
		key(GameHarness.DOWN);
		until(() -> GameHarness.getInt("location") == 5);
		key(GameHarness.SELECT);
		// The first SELECT opens a menu in subState 1; the second confirms the trip.
		until(() -> GameHarness.getInt("subState") == 1 && menuInfo()[1][0] == 1);
		key(GameHarness.SELECT);
		// Actor 22 being present shows the new location's cast was loaded.
		until(() -> StartIT.state() == 10 && GameHarness.getInt("location") == 5 && actor(22) != null);
	}

	/** The right soft key: the story pages, lists page, tabs wrap, sound, back to the main menu. */
	@Test
	public void pauseMenuPagesItsTabs() throws Exception
	{
		toPlay(0, 5, 9 * 60, 127);
		// lastDialog 2 gives the first tab a text long enough to page, so nextScroll is above 0.
		GameHarness.set("lastDialog", 2);
		key(GameHarness.SOFT_RIGHT);
		until(() -> StartIT.state() == 12 && GameHarness.getInt("nextScroll") > 0);
		key(GameHarness.DOWN);
		until(() -> GameHarness.getInt("dialogScroll") > 0);
		// LEFT on tab 0 wraps to the last tab, 5.
		key(GameHarness.LEFT);
		until(() -> GameHarness.getInt("tabIndex") == 5);
		// Six RIGHTs wrap from 5 to 0 and then step through 1 to 5; tabs 1 to 4 are each paged
		// once with DOWN.
		for (int tab = 0; tab <= 5; tab++)
		{
			final int next = tab;
			key(GameHarness.RIGHT);
			until(() -> GameHarness.getInt("tabIndex") == next);
			if (tab > 0 && tab < 5)
			{
				key(GameHarness.DOWN);
				until(() -> GameHarness.getInt("listPage") == 1);
			}
		}
		// On the last tab SELECT toggles sound; DOWN and SELECT then bring the question (state 3),
		// and SOFT_LEFT confirms the return to the main menu (state 6).
		final boolean sound = (Boolean) GameHarness.get("soundEnabled");
		key(GameHarness.SELECT);
		until(() -> (Boolean) GameHarness.get("soundEnabled") != sound);
		key(GameHarness.DOWN);
		key(GameHarness.SELECT);
		until(() -> StartIT.state() == 3);
		key(GameHarness.SOFT_LEFT);
		until(() -> StartIT.state() == 6);
	}

	/** Exit from play: the pause menu's Exit asks, then the MIDlet is destroyed. */
	@Test
	public void pauseMenuExitAsksThenDestroysTheMidlet() throws Exception
	{
		toPlay(0, 5, 9 * 60, 127);
		key(GameHarness.SOFT_RIGHT);
		until(() -> StartIT.state() == 12);
		key(GameHarness.LEFT);
		until(() -> GameHarness.getInt("tabIndex") == 5);
		// At most ten DOWNs, stopping as soon as menu 12's current item is 2.
		for (int i = 0; i < 10 && menuInfo()[12][1] != 2; i++)
		{
			key(GameHarness.DOWN);
		}
		key(GameHarness.SELECT);
		until(() -> StartIT.state() == 3);
		key(GameHarness.SOFT_LEFT);
		until(() -> GameHarness.destroyed());
	}

	/** checkEvents: hour windows wrap past midnight and end before their last hour; progress windows include both ends. */
	@Test
	public void eventWindowsWrapHoursAndIncludeProgressEnds() throws Exception
	{
		// Restarted only for fresh statics; the event tables are then replaced by hand.
		new StartIT().toMainMenu();
		final byte[][][] events = GameCanvas("eventScripts", byte[][][].class);
		// As the assertions read them: {1, 22, 6} is the hour window 22:00 to before 6:00 across
		// midnight, {1, 8, 12} is 8:00 to before 12:00, {2, 3, 5} is progress 3 to 5 inclusive,
		// and the fourth needs both of its windows.
		events[0] = new byte[][] { { 1, 22, 6 }, { 1, 8, 12 }, { 2, 3, 5 }, { 1, 8, 12, 2, 3, 5 } };
		// Row 1's four events are emptied so they add no bits.
		events[1] = new byte[4][0];
		// 23:30 at progress 3 is inside 22-6 and 3-5 but not 8-12: bits 0 and 2, 1 | 4 = 5.
		assertEquals(1 | 4, firedAt(23, 3));
		// 5:30 is still before 6:00, but progress 6 is past 5: bit 0 only.
		assertEquals(1, firedAt(5, 6));
		// 6:30 is past the end of 22-6, while progress 5 is the window's upper end and counts: bit
		// 2 only.
		assertEquals(4, firedAt(6, 5));
		// 8:30 at progress 5 matches event 1, event 2 and their combination: 2 | 4 | 8 = 14.
		assertEquals(2 | 4 | 8, firedAt(8, 5));
		assertEquals(2, firedAt(11, 2));
	}

	/** applyEffect keeps stats in 0..100; text pages end at word starts and the last page says -1. */
	@Test
	public void statsClampAndTextPages() throws Exception
	{
		new StartIT().toMainMenu();
		final Method effect = GameHarness.gameClass("Actor").getMethod("applyEffect", int.class, int.class, int.class, boolean.class);
		// 95 + 10 is clamped to 100, then 100 - 120 is clamped to 0.
		stats()[0][3] = 95;
		effect.invoke(null, 3, 0, 10, false);
		assertEquals(100, stats()[0][3]);
		effect.invoke(null, 3, 0, -120, false);
		assertEquals(0, stats()[0][3]);
		final Object font = GameHarness.get("font");
		// Graphics is resolved through the game's loader because the method's signature names that
		// loader's class.
		final Method wrap = font.getClass().getMethod("drawWrapped", GameHarness.gameClass("javax.microedition.lcdui.Graphics"), byte[].class, int.class, int.class, int.class,
				int.class, int.class, int.class);
		// getBytes(2, 2) supplies a text long enough for three pages.
		final byte[] text = (byte[]) GameHarness.gameClass("GameCanvas").getMethod("getBytes", int.class, int.class).invoke(null, 2, 2);
		int pages = 1;
		// drawWrapped is called with a null Graphics and returns the offset where the next page
		// starts, or -1 after the last page; each returned start must follow a space and begin a
		// word.
		for (int start = 0; (start = (Integer) wrap.invoke(font, null, text, start, 4, 40, 88, 28, 6)) != -1; pages++)
		{
			assertEquals(' ', text[start - 1]);
			assertNotEquals(' ', text[start]);
		}
		assertEquals(3, pages);
		// A text that fits on one page returns -1 at once.
		assertEquals(-1, wrap.invoke(font, null, "HELLO".getBytes(), 0, 4, 40, 88, 28, 6));
	}

	private static int firedAt(final int hour, final int progress) throws Exception
	{
		// Half past the hour keeps the minute away from an hour boundary.
		clock()[1] = hour * 60 + 30;
		GameHarness.set("progress", progress);
		// firedEvents is cleared, so the result holds only this call's bits.
		GameHarness.set("firedEvents", 0);
		final Method check = GameHarness.gameClass("GameCanvas").getDeclaredMethod("checkEvents");
		check.setAccessible(true);
		check.invoke(null);
		return GameHarness.getInt("firedEvents");
	}

	/** Whether the draw list runs head to tail in ascending y. */
	private static boolean sorted() throws Exception
	{
		final Object[] actors = GameCanvas("actors", Object[].class);
		final byte[] layers = GameCanvas("actorSlots", byte[].class);
		final byte[] next = GameCanvas("nextSlot", byte[].class);
		int last = Integer.MIN_VALUE;
		// Follows the list from headSlot through nextSlot until -1; each slot's y is posY at that
		// slot's index in actorSlots.
		for (int slot = GameHarness.getInt("headSlot"); slot != -1; slot = next[slot])
		{
			final int y = ((int[]) field(actors[slot], "posY"))[layers[slot]];
			if (y < last)
			{
				return false;
			}
			last = y;
		}
		return true;
	}

	/**
	 * From the title screen to play in a location, as a saved game puts it: the fields a save
	 * holds, then Continue.
	 */
	static void toPlay(final int location, final int progress, final int minutes, final int unlocked) throws Exception
	{
		// Each toPlay restarts the MIDlet first, so the fields below land on fresh statics.
		new StartIT().toMainMenu();
		GameHarness.set("location", location);
		GameHarness.set("progress", progress);
		GameHarness.set("unlockMask", unlocked);
		GameHarness.set("nameBuffer", "ANN".getBytes());
		// All flag bytes at -1 and every stat row at 0 give each test the same start; money is
		// then 50.
		java.util.Arrays.fill(GameCanvas("flagBytes", byte[].class), (byte) -1);
		for (final byte[] row : stats())
		{
			java.util.Arrays.fill(row, (byte) 0);
		}
		clock()[0] = 50;
		clock()[1] = minutes;
		// Waits for bit 0 of menu 0's enable byte, meaning Continue is offered; UP from New game
		// then reaches it.
		until(() -> (menuInfo()[0][3] & 1) != 0);
		key(GameHarness.UP);
		until(() -> menuInfo()[0][1] == 0);
		key(GameHarness.SELECT);
		until(() -> StartIT.state() == 10 && GameHarness.getInt("subState") == 0);
	}

	/** A key, then the menu items picked by that many downs and a select each. */
	static void choose(final int first, final int... downs) throws Exception
	{
		// Each value in downs is the index of the item to stop at, not a count: DOWN is pressed
		// until the menu's current item equals it, so items the game skips do not shift the count.
		key(first);
		for (final int down : downs)
		{
			// A menu is open in subState 1 or 2.
			until(() -> GameHarness.getInt("subState") == 1 || GameHarness.getInt("subState") == 2);
			final int menu = GameHarness.getInt("menuIndex");
			while (menuInfo()[menu][1] != down)
			{
				final int item = menuInfo()[menu][1];
				key(GameHarness.DOWN);
				// Each DOWN must land before the next one is sent.
				until(() -> menuInfo()[menu][1] != item);
			}
			key(GameHarness.SELECT);
			// Done once the game has left this menu, either for another menu or out of the menu
			// state.
			until(() -> GameHarness.getInt("menuIndex") != menu || GameHarness.getInt("subState") != 1);
		}
	}

	/** Walks with the arrows, y first, until within 3 px of x, y. */
	static void walkTo(final int x, final int y) throws Exception
	{
		// At most 60 steps, after which the assertion fails instead of looping on.
		for (int i = 0; i < 60 && (Math.abs(hero()[0] - x) > 3 || Math.abs(hero()[1] - y) > 3); i++)
		{
			final int[] at = hero();
			// y is corrected first, then x, so every target must be reachable by that L-shaped
			// path.
			key(Math.abs(at[1] - y) > 3 ? at[1] < y ? GameHarness.DOWN : GameHarness.UP : at[0] < x ? GameHarness.RIGHT : GameHarness.LEFT);
			Thread.sleep(100);
		}
		assertTrue(Math.abs(hero()[0] - x) <= 3 && Math.abs(hero()[1] - y) <= 3);
	}

	static void key(final int code) throws Exception
	{
		StartIT.key(code);
	}

	static void until(final java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// A longer limit than StartIT's 8000 ms.
		GameHarness.waitFor(condition, 15000);
	}

	static int[] hero() throws Exception
	{
		final Object hero = GameHarness.actor("hero");
		// Element 0 of posX and posY is the hero's position; callers compare it with a 3 px
		// tolerance.
		return new int[] { ((int[]) field(hero, "posX"))[0], ((int[]) field(hero, "posY"))[0] };
	}

	static Object actor(final int id) throws Exception
	{
		// Indexed by actor id; a null entry means that actor is not in the loaded location.
		return GameCanvas("actorTable", Object[].class)[id];
	}

	/** Money (0) and minutes (1). */
	static int[] clock() throws Exception
	{
		return GameCanvas("resources", int[].class);
	}

	static byte[][] stats() throws Exception
	{
		return GameCanvas("statBytes", byte[][].class);
	}

	static byte[][] menuInfo() throws Exception
	{
		return GameCanvas("menuInfo", byte[][].class);
	}

	static <T> T GameCanvas(final String name, final Class<T> type) throws Exception
	{
		// The cast fails at once if the field's type differs from the one expected.
		return type.cast(GameHarness.get(name));
	}

	static Object field(final Object owner, final String name) throws Exception
	{
		// Looks up the field on the owner's own runtime class, so fields declared in a superclass
		// are not found.
		return GameHarness.field(owner.getClass(), name).get(owner);
	}
}

/*
 * Plays the story with PlayIT's helpers: each test restarts through StartIT.toMainMenu or
 * PlayIT.toPlay, waits on dialogId, chapter and progress, and closes dialogs by confirming their
 * pages. A script's effects are asserted only after closeDialog, once subState has left 3.
 * continueRestoresTheSavedGame relies on the in-memory record store outliving a restart.
 * scriptScanComparesAndEndsEarly replaces the scripts table and calls checkScripts directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/**
 * Story scripts, chapter scenes, save and continue and the ending, played
 * by keys, and the script scan's rules.
 */
public class StoryIT
{
	/** A new game runs chapter 1 in the room; in the park chapter 2 is skipped to its phase 2. */
	@Test
	public void chaptersMoveTalkWaitAndSkipToTheirLastPhase() throws Exception
	{
		new StartIT().toMainMenu();
		// Progress 0 disables Continue, so item 1, New game, becomes current.
		GameHarness.set("progress", 0);
		PlayIT.until(() -> PlayIT.menuInfo()[0][1] == 1);
		PlayIT.key(GameHarness.SELECT);
		// SOFT_LEFT is pressed only once state 7 has reached step 3.
		PlayIT.until(() -> StartIT.state() == 7 && GameHarness.getInt("stateStep") == 3);
		PlayIT.key(GameHarness.SOFT_LEFT);
		// Max comes in from the door (26, 44) to 60, 56, then says hello.
		PlayIT.until(() -> StartIT.state() == 10 && PlayIT.actor(2) != null);
		// Max must stand exactly at 60, 56 before dialog 1 opens with him as speaker.
		PlayIT.until(() -> x(2) == 60 && y(2) == 56 && dialog() == 1 && GameHarness.getInt("speakerId") == 2);
		closeDialog();
		PlayIT.until(() -> dialog() == 2 && GameHarness.getInt("nextScroll") > 0);
		// The box holds a page's four lines: its inside runs from row 26 to row 54.
		PlayIT.until(() ->
		{
			final java.awt.image.BufferedImage shown = GameHarness.screen();
			// The same colour at the box's top and bottom rows shows the full four-line box is
			// drawn.
			return shown.getRGB(1, 54) == shown.getRGB(1, 26);
		});
		PlayIT.key(GameHarness.SELECT);
		PlayIT.until(() -> GameHarness.getInt("dialogScroll") > 0);
		closeDialog();
		PlayIT.until(() -> GameHarness.getInt("chapter") == 0);
		// Row 1 byte 2 ends at 20, money is still 50, and the clock is within 480 to 539 minutes,
		// the 8:00 hour.
		assertEquals(20, PlayIT.stats()[1][2]);
		assertEquals(-1, PlayIT.GameCanvas("flagBytes", byte[].class)[0]);
		assertEquals(50, PlayIT.clock()[0]);
		assertTrue(PlayIT.clock()[1] >= 480 && PlayIT.clock()[1] < 540);
		// Progress 16 in the park: script 4 starts chapter 2; the coach runs up for 3 s.
		PlayIT.toPlay(5, 16, 9 * 60, 127);
		// waitTicks above 0 marks the coach's run; SOFT_RIGHT then skips the chapter.
		PlayIT.until(() -> GameHarness.getInt("chapter") == 2 && GameHarness.getInt("waitTicks") > 0);
		PlayIT.key(GameHarness.SOFT_RIGHT);
		PlayIT.until(() -> StartIT.state() == 10 && GameHarness.getInt("location") == 6 && GameHarness.getInt("chapter") == 0);
		// Phase 2 went to the club the next day at 9:00, no dialog waiting for a key.
		assertEquals(20, GameHarness.getInt("progress"));
		// Minutes rounded down to tens: 1440 + 540 is 9:00 on the second day, and the rounding
		// allows for a few minutes played since.
		assertEquals(1440 + 540, PlayIT.clock()[1] / 10 * 10);
	}

	/** Chapter 2 played on: DJ Ace speaks in the club at night, with the club drawn behind him. */
	@Test
	public void theClubLoadsAtNightBeforeItsDialog() throws Exception
	{
		PlayIT.toPlay(5, 16, 9 * 60, 127);
		// Dialog 7 in the park, then dialog 8 in the club at night.
		PlayIT.until(() -> dialog() == 7);
		closeDialog();
		PlayIT.until(() -> dialog() == 8 && GameHarness.getInt("subState") == 3);
		assertEquals(6, GameHarness.getInt("location"));
		assertTrue((Boolean) GameHarness.get("nightMode"));
		// A strip 14 rows high from y 11 across the screen; any non-white pixel in it shows
		// something was drawn behind the dialog.
		final int[] above = GameHarness.screen().getRGB(0, 11, 96, 14, null, 0, 96);
		assertTrue(java.util.Arrays.stream(above).anyMatch(rgb -> (rgb & 0xffffff) != 0xffffff));
	}

	/** On the clock in the room, then on meeting the teacher, then after studying in class. */
	@Test
	public void scriptsShowDialogsThenApplyTheirEffects() throws Exception
	{
		// Unlock mask 0 at progress 1.
		PlayIT.toPlay(0, 1, 9 * 60, 0);
		PlayIT.until(() -> dialog() == 3 && GameHarness.getInt("speakerId") == 2);
		closeDialog();
		// The script's effects: progress 1 to 2, unlock mask 0 to 3, quest bit 0 set, target
		// location 1, row 0 byte 0 from 0 to 60, and counter 2 at 1.
		assertEquals(2, GameHarness.getInt("progress"));
		assertEquals(3, GameHarness.getInt("unlockMask"));
		assertEquals(1, GameHarness.getInt("questFlags"));
		assertEquals(1, GameHarness.getInt("targetLocation"));
		assertEquals(60, PlayIT.stats()[0][0]);
		assertEquals(1, PlayIT.GameCanvas("actorCounters", byte[].class)[2]);
		// The hall: the teacher's stars blink on the first page of dialog 4.
		PlayIT.walkTo(40, 44);
		PlayIT.choose(GameHarness.SELECT, 1);
		PlayIT.until(() -> GameHarness.getInt("location") == 1 && StartIT.state() == 10);
		// Row 1 byte 12 is set to 40 before the meeting.
		PlayIT.stats()[1][12] = 40;
		PlayIT.walkTo(112, 44);
		PlayIT.walkTo(112, 56);
		PlayIT.key(GameHarness.SELECT);
		PlayIT.until(() -> dialog() == 4 && GameHarness.getInt("speakerId") == 12);
		// Twelve grabs of the stars strip 100 ms apart; more than one distinct hash means the
		// strip changed.
		final Set<Integer> stars = new HashSet<Integer>();
		for (int i = 0; i < 12; i++)
		{
			stars.add(java.util.Arrays.hashCode(GameHarness.screen().getRGB(60, 8, 36, 10, null, 0, 36)));
			Thread.sleep(100);
		}
		assertTrue(stars.size() > 1);
		PlayIT.key(GameHarness.SELECT);
		PlayIT.until(() -> GameHarness.getInt("dialogScroll") > 0);
		closeDialog();
		assertEquals(3, GameHarness.getInt("progress"));
		// 3 to 15 adds bits 2 and 3; quest flags 1 to 3 add bit 1.
		assertEquals(15, GameHarness.getInt("unlockMask"));
		assertEquals(3, GameHarness.getInt("questFlags"));
		assertEquals(5, PlayIT.stats()[2][2]);
		assertArrayEquals(new byte[] { 2, 1 }, PlayIT.GameCanvas("selectedPair", byte[].class));
		// Class: study at the desk, then script 2 pays 30 and waits 5 s.
		PlayIT.walkTo(112, 44);
		PlayIT.walkTo(40, 44);
		PlayIT.choose(GameHarness.SELECT, 1);
		PlayIT.until(() -> GameHarness.getInt("location") == 2 && StartIT.state() == 10);
		// The desk is at 70, 44; its first item is the study.
		PlayIT.walkTo(70, 44);
		PlayIT.choose(GameHarness.SELECT, 0);
		PlayIT.until(() -> dialog() == 5);
		closeDialog();
		assertEquals(5, GameHarness.getInt("progress"));
		// 50 + 30 = 80.
		assertEquals(80, PlayIT.clock()[0]);
		assertTrue(GameHarness.getInt("waitTicks") > 3);
	}

	/** Every location load saves to "campus"; after a restart Continue brings it all back. */
	@Test
	public void continueRestoresTheSavedGame() throws Exception
	{
		// 1440 + 14 * 60 is 14:00 on the second day.
		PlayIT.toPlay(0, 16, 1440 + 14 * 60, 127);
		PlayIT.clock()[0] = 1234;
		PlayIT.stats()[0][5] = 42;
		PlayIT.stats()[1][17] = 55;
		GameHarness.set("nameBuffer", "ALEXANDRIA".getBytes());
		GameHarness.set("outfitSet", 2);
		final int character = GameHarness.getInt("character");
		// One look byte is changed, so the check below shows it was saved and restored.
		PlayIT.GameCanvas("actorLooks", byte[].class)[character * 10 + 5] = (byte) 0x85;
		PlayIT.walkTo(40, 44);
		PlayIT.choose(GameHarness.SELECT, 1);
		PlayIT.until(() -> GameHarness.getInt("location") == 1 && StartIT.state() == 10);
		// Read after the hall has loaded, since that load saves; money is then set to 1, so the
		// 1234 asserted later can only come from the record.
		final int minutes = PlayIT.clock()[1];
		final byte[] look = java.util.Arrays.copyOfRange(PlayIT.GameCanvas("actorLooks", byte[].class), character * 10, character * 10 + 10);
		PlayIT.clock()[0] = 1;
		// The restart keeps the in-memory record store.
		new StartIT().toMainMenu();
		PlayIT.until(() -> (PlayIT.menuInfo()[0][3] & 1) != 0);
		PlayIT.key(GameHarness.UP);
		PlayIT.key(GameHarness.SELECT);
		PlayIT.until(() -> StartIT.state() == 10 && GameHarness.getInt("location") == 1);
		assertEquals(16, GameHarness.getInt("progress"));
		assertEquals(1234, PlayIT.clock()[0]);
		// Within 10 minutes, since time ran on between the save and this read.
		assertTrue(Math.abs(PlayIT.clock()[1] - minutes) < 10);
		assertEquals(42, PlayIT.stats()[0][5]);
		assertEquals(55, PlayIT.stats()[1][17]);
		assertEquals(127, GameHarness.getInt("unlockMask"));
		assertEquals(2, GameHarness.getInt("outfitSet"));
		assertEquals(character, GameHarness.getInt("character"));
		assertArrayEquals(look, java.util.Arrays.copyOfRange(PlayIT.GameCanvas("actorLooks", byte[].class), character * 10, character * 10 + 10));
		assertEquals("ALEXANDRIA", new String(PlayIT.GameCanvas("nameBuffer", byte[].class)));
	}

	/** Progress 87: the last script sets 88 and starts chapter 15, which counts the ending; select wipes the game. */
	@Test
	public void theEndingCountsThenWipesTheSave() throws Exception
	{
		// Progress 87 in location 4.
		PlayIT.toPlay(4, 87, 9 * 60, 127);
		final int seen = GameHarness.getInt("endingsSeen");
		PlayIT.until(() -> dialog() == 11);
		closeDialog();
		PlayIT.until(() -> GameHarness.getInt("chapter") == 15 && GameHarness.getInt("endingsSeen") == seen + 1);
		// Still in play (state 10) when the count rises; state 15 follows.
		assertEquals(10, StartIT.state());
		PlayIT.until(() -> StartIT.state() == 15);
		PlayIT.key(GameHarness.SELECT);
		PlayIT.until(() -> StartIT.state() == 6);
		assertEquals(0, GameHarness.getInt("progress"));
		// Continue's bit is off again after the wipe.
		PlayIT.until(() -> (PlayIT.menuInfo()[0][3] & 1) == 0);
		// The count outlives the wipe, in the save too.
		new StartIT().toMainMenu();
		assertEquals(seen + 1, GameHarness.getInt("endingsSeen"));
		assertEquals(0, GameHarness.getInt("progress"));
	}

	/** checkScripts: the five compare codes, the wait, and the end of the scan at a later progress. */
	@Test
	public void scriptScanComparesAndEndsEarly() throws Exception
	{
		new StartIT().toMainMenu();
		// Only bytes 1, 2 and 4 differ between the cases: which value is compared (0 progress, 1
		// quest flags), the compare code 0 to 4, and the operand.
		final byte[] equal5 = { 4, 0, 0, 1, 5, -1, -1, 0, 0 };
		final byte[] atLeast5 = { 4, 0, 1, 1, 5, -1, -1, 0, 0 };
		final byte[] atMost5 = { 4, 0, 2, 1, 5, -1, -1, 0, 0 };
		final byte[] bit2 = { 4, 1, 3, 1, 2, -1, -1, 0, 0 };
		final byte[] noBit2 = { 4, 1, 4, 1, 2, -1, -1, 0, 0 };
		final byte[] progress9 = { 4, 0, 0, 1, 9, -1, -1, 0, 0 };
		// Progress 5 equals 5, so script 0 starts; at progress 4, flags 2 pass bit2 but flags 1 do
		// not, so the operand is tested as a mask.
		assertEquals(0, scan(5, 0, 0, equal5, bit2));
		assertEquals(1, scan(4, 2, 0, equal5, bit2));
		assertEquals(-1, scan(4, 1, 0, equal5, bit2));
		// 6 passes at-least-5 and 4 fails; 5 passes at-most-5 and 6 fails.
		assertEquals(0, scan(6, 0, 0, atLeast5));
		assertEquals(-1, scan(4, 0, 0, atLeast5));
		assertEquals(0, scan(5, 0, 0, atMost5));
		assertEquals(-1, scan(6, 0, 0, atMost5));
		// Flags 1 lack mask 2 and pass noBit2; flags 3 contain it and fail.
		assertEquals(0, scan(0, 1, 0, noBit2));
		assertEquals(-1, scan(0, 3, 0, noBit2));
		// A non-zero wait blocks even a script that matches.
		assertEquals(-1, scan(5, 0, 1, equal5));
		// Progress 9 is more than one step away from 7: the scan ends before the flag script.
		assertEquals(-1, scan(7, 2, 0, progress9, bit2));
		// At progress 8 script 0 is one step away, so the scan goes on and starts script 1.
		assertEquals(1, scan(8, 2, 0, progress9, bit2));
	}

	/** The index of the script checkScripts(1) starts, or -1. */
	private static int scan(final int progress, final int flags, final int wait, final byte[]... scripts) throws Exception
	{
		GameHarness.set("scripts", scripts);
		// scriptStart 0 makes the scan begin at the first script.
		GameHarness.set("scriptStart", 0);
		GameHarness.set("progress", progress);
		GameHarness.set("questFlags", flags);
		GameHarness.set("waitTicks", wait);
		// checkScripts(1) returns whether it started a script; scriptIndex then names that script.
		final boolean started = (Boolean) GameHarness.gameClass("GameCanvas").getMethod("checkScripts", int.class).invoke(null, 1);
		return started ? GameHarness.getInt("scriptIndex") : -1;
	}

	/** Confirms the pages of the open dialog until it closes. */
	private static void closeDialog() throws Exception
	{
		while (GameHarness.getInt("subState") == 3)
		{
			// Each SELECT either turns the page or closes the box; the wait covers both, and the
			// loop then reads subState again.
			final int page = GameHarness.getInt("dialogScroll");
			PlayIT.key(GameHarness.SELECT);
			PlayIT.until(() -> GameHarness.getInt("subState") != 3 || GameHarness.getInt("dialogScroll") != page);
		}
	}

	private static int dialog() throws Exception
	{
		return GameHarness.getInt("dialogId");
	}

	private static int x(final int id) throws Exception
	{
		return ((int[]) PlayIT.field(PlayIT.actor(id), "posX"))[0];
	}

	private static int y(final int id) throws Exception
	{
		return ((int[]) PlayIT.field(PlayIT.actor(id), "posY"))[0];
	}
}

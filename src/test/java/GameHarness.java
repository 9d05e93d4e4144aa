/*
 * Drives one MicroEmulator instance for the integration tests. start builds the emulator as
 * Headless would, by reading Headless's private emulator and context fields and passing the JAD
 * path to initParams; launch then waits until the game's canvas is current. Tests act only through
 * static helpers: press sends key events to the display, get, set and actor reach static fields of
 * the game's classes by reflection through the MIDlet's own class loader, and screen copies the
 * drawn pixels. All state lives in the static fields emulator, context and midlet, so start must
 * run once before any other helper, and restart replaces midlet after each destroy. waitFor is the
 * one point of synchronisation with the game's threads.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the packed game (target/program.jad and its JAR) in MicroEmulator inside the test's JVM,
 * started as org.microemu.app.Headless starts it: the default device without a window, record
 * stores in memory, the game's classes and data read from its JAR by the emulator's MIDlet class
 * loader. One emulator per JVM, so one test class per JVM.
 */
public final class GameHarness
{
	/**
	 * Raw key codes that press hands unchanged to keyPressed and keyReleased; tests name keys only
	 * through these constants.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int SELECT = -5;
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	/**
	 * Set by start and reused by every launch; restart starts the suite again on the same emulator
	 * instead of building a new one.
	 */
	private static Common emulator;
	/**
	 * Taken from Headless alongside emulator; screen reads the display component through it.
	 */
	private static EmulatorContext context;
	/**
	 * Public because StartIT checks it for null to choose between start and restart; destroyed
	 * compares the bridge's current MIDlet with this instance.
	 */
	public static MIDlet midlet;

	public static void start() throws Exception
	{
		// Set before Headless is built, so AWT runs in headless mode and no window opens for the
		// display.
		System.setProperty("java.awt.headless", "true");
		final Headless headless = new Headless();
		// Headless keeps both private, so they are read by reflection; initParams then runs on the
		// same Common that Headless itself would use.
		emulator = (Common) field(Headless.class, "emulator").get(headless);
		context = (EmulatorContext) field(Headless.class, "context").get(headless);
		// Resolved against the working directory, so the tests must run from the project root once
		// target/program.jad exists.
		final String jad = new File("target/program.jad").getAbsolutePath();
		// Arguments as on a command line: record stores kept in memory, so a save lives only as
		// long as this JVM; the JAD path comes last.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "delegating", jad)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		launch();
	}

	private static void launch() throws Exception
	{
		emulator.initMIDlet(true);
		// Read right after initMIDlet, so destroyed and every reflective helper use the new
		// instance.
		midlet = MIDletBridge.getCurrentMIDlet();
		// Comparing Class objects instead of names ties the check to this launch's class loader,
		// so a canvas left over from before a restart does not count.
		waitFor(() -> display().getCurrent() != null && display().getCurrent().getClass() == gameClass("GameCanvas"), 10000);
	}

	/**
	 * Ends the running game as its own loop ends (state 0 destroys the MIDlet), then starts the
	 * suite again in a new MIDlet class loader: fresh statics, the same record stores.
	 */
	public static void restart() throws Exception
	{
		// gameState is written on every poll until destroyed turns true and never after, so the
		// request stays in place for as long as the MIDlet still runs.
		waitFor(() ->
		{
			if (!destroyed())
			{
				set("gameState", 0);
			}
			return destroyed();
		}, 10000);
		// launch replaces midlet, moving every later lookup to the new class loader's classes and
		// statics.
		launch();
	}

	/** True once the MIDlet has told the emulator that it is destroyed. */
	public static boolean destroyed()
	{
		// Compares identities: after a restart sets midlet to the new instance this is false again
		// until that one ends.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** The emulator's handle on the MIDlet: pauseApp(), startApp() and destroyApp(boolean) as the phone calls them. */
	public static MIDletAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/**
	 * The emulator's display: keys go in here, and setCurrent(another Displayable) hides the canvas
	 * (hideNotify) until it is set current again (showNotify). Both run later, on the event thread.
	 */
	public static DisplayAccess display()
	{
		// Looked up afresh on every call, so after a restart keys go to the new MIDlet's display.
		return access().getDisplayAccess();
	}

	/** A key pressed and released about one frame later, as a phone sends it. */
	public static void press(final int keyCode) throws InterruptedException
	{
		// Both calls come from the test thread, and the sleep blocks the caller, so each press
		// takes at least 100 ms.
		display().keyPressed(keyCode);
		Thread.sleep(100);
		display().keyReleased(keyCode);
	}

	public static Class<?> gameClass(final String name) throws ClassNotFoundException
	{
		// initialize is false, so the class is only looked up and its statics stay as the game
		// left them; the MIDlet's loader is needed because the same name loaded by the test's
		// loader would be a different class with different statics.
		return Class.forName(name, false, midlet.getClass().getClassLoader());
	}

	/** A static field of GameCanvas, read through the MIDlet's class loader. */
	public static Object get(final String name) throws Exception
	{
		// Passing null to get works because only static fields are read this way.
		return field(gameClass("GameCanvas"), name).get(null);
	}

	public static int getInt(final String name) throws Exception
	{
		// Any Number is accepted, so byte, short and int fields all read as int; a non-numeric
		// field throws ClassCastException.
		return ((Number) get(name)).intValue();
	}

	public static void set(final String name, final Object value) throws Exception
	{
		// Writes straight into the running game; the boxed value must fit the field's type (an
		// Integer for an int field), or Field.set throws IllegalArgumentException.
		field(gameClass("GameCanvas"), name).set(null, value);
	}

	/** A static field of Actor. */
	public static Object actor(final String name) throws Exception
	{
		return field(gameClass("Actor"), name).get(null);
	}

	public static Field field(final Class<?> type, final String name) throws NoSuchFieldException
	{
		// getDeclaredField sees only fields declared on that exact class, private ones included,
		// never inherited ones.
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Polls the condition every 20 ms; fails when it does not hold within timeoutMs. */
	public static void waitFor(final Callable<Boolean> condition, final long timeoutMs) throws Exception
	{
		// The condition is always called at least once, even with a timeout of 0, and the error
		// comes only after a check has failed past the deadline.
		final long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				// An AssertionError so JUnit reports a timeout as a test failure, not as an error.
				throw new AssertionError("condition not met within " + timeoutMs + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** A copy of the emulator's screen; the game draws on its top-left 96 x 65 pixels. */
	public static BufferedImage screen()
	{
		// The pixels are copied so that frames the game draws later do not change the image the
		// test is inspecting.
		final BufferedImage shown = (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
		// TYPE_INT_RGB has no alpha, so getRGB on the copy always returns 0xFF in the top byte;
		// callers mask with 0xFFFFFF or 0x808080.
		final BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}
}

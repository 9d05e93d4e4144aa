import javax.microedition.midlet.MIDlet;

public class GloftCANI extends MIDlet {
	private static final long ID = -1L;
	
	public static GloftCANI instance;
	public static GameCanvas controller;
	public GloftCANI() {
		// Each construction overwrites these shared static references.
		this.instance = this;
		this.controller = new GameCanvas();
	}
	
	public final void startApp() {
		this.controller.resume();
	}
	public final void pauseApp() {
		// Game is paused before the platform is told the MIDlet is paused.
		GameCanvas.pause();
		notifyPaused();
	}
	public final void destroyApp(boolean unconditional) {
		GameCanvas.clearDisplay();
		notifyDestroyed();
	}
}

/*
 * MIDlet entry point: the constructor stores this instance and builds one GameCanvas, and the
 * platform's start, pause and destroy callbacks are forwarded to the game.
 */
import javax.microedition.midlet.MIDlet;

public class GloftCANI extends MIDlet {
	public static GloftCANI instance;
	public static GameCanvas controller;
	public GloftCANI() {
		instance = this;
		controller = new GameCanvas();
	}
	
	public final void startApp() {
		controller.resume();
	}
	public final void pauseApp() {
		GameCanvas.pause();
		notifyPaused();
	}
	public final void destroyApp(boolean unconditional) {
		GameCanvas.clearDisplay();
		notifyDestroyed();
	}
}

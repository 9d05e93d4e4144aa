/*
 * Stand-in for the phone's Nokia UI API, which no registry serves; it runs on the emulator's class
 * path, not in the game's JAR. FullCanvas is a Canvas that fills the whole screen, so the soft keys
 * reach keyPressed as -6 (left) and -7 (right) instead of running commands. Left out: the KEY_*
 * constants and the rest of the Nokia UI API (DirectGraphics, DeviceControl), which the game does
 * not call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, whereas the real FullCanvas throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}

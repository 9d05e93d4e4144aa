/*
 * Stand-in for the phone's Nokia UI API, which no registry serves; it runs on the emulator's class
 * path, not in the game's JAR. There is no sound device here: a Sound keeps its data and whether it
 * is playing, and makes no noise. Left out: tone generation, volume, getState, listeners and the
 * other members of com.nokia.mid.sound, which the game does not call.
 */
package com.nokia.mid.sound;

public class Sound
{
	private final byte[] data;
	private final int type;
	private boolean playing;

	public Sound(final byte[] data, final int type)
	{
		this.data = data;
		this.type = type;
	}

	/**
	 * Ignores loop and accepts a negative count, unlike the real Sound, which throws.
	 */
	public void play(final int loop)
	{
		playing = true;
	}

	public void stop()
	{
		playing = false;
	}
}

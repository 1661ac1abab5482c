// Stand-in for Nokia's UI API Sound, which no registry serves. The phone's tone player is a
// device that a desktop host lacks, so nothing is played.
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void init(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}

// Stand-in for Nokia's UI API DeviceControl, which no registry serves. The phone's vibrator is a
// device that a desktop host lacks, so these do nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int freq, long duration)
	{
	}

	public static void stopVibra()
	{
	}
}

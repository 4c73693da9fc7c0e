package fr.drasaria.beamy.flashlight;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Drives the HTC flashlight LED through its brightness file in sysfs.
 */
public class HtcLedFlashlight implements Flashlight {

	private static final File BRIGHTNESS = new File("/sys/devices/platform/flashlight.0/leds/flashlight/brightness");

	private boolean mOn;

	public boolean isSupported() {
		return BRIGHTNESS.canWrite();
	}

	public int getType() {
		return TYPE_HTC;
	}

	public void setOn(boolean switchOn) {
		try {
			FileWriter writer = new FileWriter(BRIGHTNESS);
			writer.write(switchOn ? "1" : "0");
			writer.close();
			mOn = switchOn;
		} catch (IOException e) {
			// the LED keeps its state
		}
	}

	public boolean isOn() {
		return mOn;
	}
}

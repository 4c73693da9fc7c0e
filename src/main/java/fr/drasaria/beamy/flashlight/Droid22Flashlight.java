package fr.drasaria.beamy.flashlight;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Drives the Motorola Droid's (Android 2.2) flash LED through its brightness file in sysfs.
 */
public class Droid22Flashlight implements Flashlight {

	private static final File BRIGHTNESS = new File("/sys/class/leds/flashlight/brightness");

	private boolean mOn;

	public boolean isSupported() {
		return BRIGHTNESS.canWrite();
	}

	public int getType() {
		return TYPE_DROID22;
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

package fr.drasaria.beamy.flashlight;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Drives the Motorola (Android 2.1) spotlight LED through its brightness file in sysfs.
 */
public class Moto21LedFlashlight implements Flashlight {

	private static final File BRIGHTNESS = new File("/sys/class/leds/spotlight/brightness");

	private boolean mOn;

	public boolean isSupported() {
		return BRIGHTNESS.canWrite();
	}

	public int getType() {
		return TYPE_MOTO21;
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

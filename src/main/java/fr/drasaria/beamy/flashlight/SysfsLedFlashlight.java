package fr.drasaria.beamy.flashlight;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Drives a flash LED through its brightness file in sysfs; each device names its file and type.
 */
abstract class SysfsLedFlashlight implements Flashlight {

	private final File mBrightness;
	private final int mType;
	private boolean mOn;

	SysfsLedFlashlight(String brightnessPath, int type) {
		mBrightness = new File(brightnessPath);
		mType = type;
	}

	public boolean isSupported() {
		return mBrightness.canWrite();
	}

	public int getType() {
		return mType;
	}

	public void setOn(boolean switchOn) {
		try {
			FileWriter writer = new FileWriter(mBrightness);
			try {
				writer.write(switchOn ? "1" : "0");
			} finally {
				writer.close();
			}
			mOn = switchOn;
		} catch (IOException e) {
			// the LED keeps its state
		}
	}

	public boolean isOn() {
		return mOn;
	}
}

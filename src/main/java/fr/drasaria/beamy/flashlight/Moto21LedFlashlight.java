package fr.drasaria.beamy.flashlight;

/**
 * Drives the Motorola (Android 2.1) spotlight LED through its brightness file in sysfs.
 */
public class Moto21LedFlashlight extends SysfsLedFlashlight {

	public Moto21LedFlashlight() {
		super("/sys/class/leds/spotlight/brightness", TYPE_MOTO21);
	}
}

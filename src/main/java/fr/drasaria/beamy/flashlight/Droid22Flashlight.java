package fr.drasaria.beamy.flashlight;

/**
 * Drives the Motorola Droid's (Android 2.2) flash LED through its brightness file in sysfs.
 */
public class Droid22Flashlight extends SysfsLedFlashlight {

	public Droid22Flashlight() {
		super("/sys/class/leds/flashlight/brightness", TYPE_DROID22);
	}
}

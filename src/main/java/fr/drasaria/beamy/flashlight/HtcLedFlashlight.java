package fr.drasaria.beamy.flashlight;

/**
 * Drives the HTC flashlight LED through its brightness file in sysfs.
 */
public class HtcLedFlashlight extends SysfsLedFlashlight {

	public HtcLedFlashlight() {
		super("/sys/devices/platform/flashlight.0/leds/flashlight/brightness", TYPE_HTC);
	}
}

package fr.drasaria.beamy.flashlight;

/**
 * 
 * Flashlight
 * 
 * Provides types and common interface for the different types of supported
 * flashlights.
 * 
 */
public interface Flashlight {

	/*
	 * Constants
	 */

	/** Number of flashlight types to detect */
	public static final int TYPES_NUMBER = 4;
	/**
	 * These codes are the values detectLedFlashlightType returns; -1 means no flashlight.
	 * TYPES_NUMBER counts these four.
	 */
	public static final int TYPE_MOTO21 = 1;
	public static final int TYPE_HTC = 2;
	public static final int TYPE_FROYO = 3;
	public static final int TYPE_DROID22 = 4;

	/*
	 * Configuration methods
	 */

	/** @return true if the flashlight is supported. */
	public boolean isSupported();

	/** @return the type of the flashlight. */
	public int getType();

	/*
	 * Control methods
	 */

	/**
	 * Sets the flashlight on or off.
	 * 
	 * @param switchOn
	 *            true to turn the flashlight on, false to turn it off
	 */
	public void setOn(boolean switchOn);

	/**
	 * @return true if the flashlight is on.
	 */
	public boolean isOn();

}

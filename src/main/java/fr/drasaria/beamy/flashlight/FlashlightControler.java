package fr.drasaria.beamy.flashlight;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

/**
 * 
 * Flashlight Controler
 * 
 * Controles access to the flashlight from the application.
 * 
 */
public class FlashlightControler {

	/*
	 * Members
	 */

	private static Flashlight FLASHLIGHT;

	/**
	 * The state is static, so it is shared by the whole application.
	 */
	private static Context mContext;

	private static Camera mCamera;

	/**
	 * Sets the context for the flashlight controler.
	 * 
	 * @param context
	 */
	public static void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Sets the camera used.
	 * 
	 * @param camera
	 */
	public static void setCamera(Camera camera) {
		mCamera = camera;
		// Clearing the cached flashlight forces detection to run again, so a Froyo flashlight
		// picks up the new camera.
		FLASHLIGHT = null;
	}

	/**
	 * Accesor for the context.
	 * 
	 * @return the {@link Context}
	 */
	public static Context getContext() {
		return mContext;
	}

	/*
	 * Detect Flashlight
	 */

	/**
	 * Detects the flashlight type.
	 * 
	 * @return
	 *         <ul>
	 *         <li>{@link Flashlight#TYPE_DROID22}</li>
	 *         <li>{@link Flashlight#TYPE_MOTO21}</li>
	 *         <li>{@link Flashlight#TYPE_HTC}</li>
	 *         <li>{@link Flashlight#TYPE_FROYO}</li>
	 *         <li>-1 if no flashlight was detected.</li>
	 */
	public static int detectLedFlashlightType() {
		int result = -1;
		// Requires API level 8 (Android Froyo)
		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			// do/while(false) lets each probe break on the first match. Probes run in the order
			// Droid22, Moto21, HTC, Froyo.
			do {
				Flashlight tester = new Droid22Flashlight();
				if (tester.isSupported()) {
					result = tester.getType();
					break;
				}
				tester = new Moto21LedFlashlight();
				if (tester.isSupported()) {
					result = tester.getType();
					break;
				}
				tester = new HtcLedFlashlight();
				if (tester.isSupported()) {
					result = tester.getType();
					break;
				}
				tester = new FroyoLedFlashlight(mCamera);
				// Only the camera-based probe is guarded. Anything it throws counts as no
				// flashlight.
				try {
					if (tester.isSupported()) {
						result = tester.getType();
						break;
					}
				} catch (Throwable t) {
					// Treated as no flashlight
				}
			} while (false);
		}
		return result;
	}

	private static Flashlight getFlashlight() {
		// Detection runs once and the result is cached. When no type is detected, FLASHLIGHT stays
		// null and detection runs again on the next call.
		if (FLASHLIGHT == null) {
			synchronized (FlashlightControler.class) {
				if (FLASHLIGHT == null) {
					switch (FlashlightControler.detectLedFlashlightType()) {
					case Flashlight.TYPE_MOTO21:
						FLASHLIGHT = new Moto21LedFlashlight();
						break;
					case Flashlight.TYPE_HTC:
						FLASHLIGHT = new HtcLedFlashlight();
						break;
					case Flashlight.TYPE_FROYO:
						FLASHLIGHT = new FroyoLedFlashlight(mCamera);
						break;
					case Flashlight.TYPE_DROID22:
						FLASHLIGHT = new Droid22Flashlight();
						break;
					}
				}
			}
		}
		return FLASHLIGHT;
	}

	/*
	 * Enable / Disable Methods
	 */

	/**
	 * Enables or disables the flashlight.
	 * 
	 * @param enable
	 *            true to enable the flashlight
	 * @return true if successful
	 */
	public static boolean enableFlashlight(boolean enable) {
		boolean success;
		Flashlight flashlight = FlashlightControler.getFlashlight();
		// With no detected flashlight, the call fails without throwing.
		if (flashlight == null) {
			success = false;
		} else {
			try {
				flashlight.setOn(enable);
				success = true;
			} catch (Exception e) {
				// flash failed
				success = false;
			}
		}
		return success;
	}

	/**
	 * Checks if the flashlight is on or off.
	 * 
	 * @return true if the flashlight is on
	 */
	public static boolean isFlashlightEnabled() {
		boolean isOn = false;
		Flashlight flashlight = FlashlightControler.getFlashlight();
		if (flashlight != null) {
			try {
				isOn = flashlight.isOn();
			} catch (Exception e) {
				// flash failed
				isOn = false;
			}
		}
		return isOn;
	}
}

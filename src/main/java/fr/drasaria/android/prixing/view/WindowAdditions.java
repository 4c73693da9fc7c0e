package fr.drasaria.android.prixing.view;

import android.view.Window;
import android.view.WindowManager;

/**
 * Static shortcuts for Window settings.
 */
public final class WindowAdditions {

	private WindowAdditions() {
	}

	/**
	 * Keeps the screen on while the window is visible, or lets it turn off again.
	 */
	public static void setKeepScreenOn(Window window, boolean keepScreenOn) {
		if (keepScreenOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Sets this window's screen brightness, from 0 (dark) to 1 (full); a negative value goes back
	 * to the user's setting.
	 */
	public static void setScreenBrightness(Window window, float brightness) {
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = brightness;
		window.setAttributes(params);
	}
}

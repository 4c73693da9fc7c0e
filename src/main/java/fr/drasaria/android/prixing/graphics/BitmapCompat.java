/*
 * Reports how many bytes a bitmap's pixels take up. The static initializer picks an implementation
 * once, by API level: either the platform's own byte count or a width × height × bytes-per-pixel
 * estimate. Callers use the static getByteCount, which forwards to that implementation.
 */
package fr.drasaria.android.prixing.graphics;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

public final class BitmapCompat {

	private BitmapCompat() {
	}

	private static BitmapVersionImpl IMPL;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			IMPL = new HoneycombMR1BitmapVersionImpl();
		} else {
			IMPL = new BaseBitmapVersionImpl();
		}
	}

	public static int getByteCount(Bitmap bitmap) {
		return IMPL.getByteCount(bitmap);
	}

	private interface BitmapVersionImpl {
		int getByteCount(Bitmap bitmap);
	}

	private static class BaseBitmapVersionImpl implements BitmapVersionImpl {
		@Override
		public int getByteCount(Bitmap bitmap) {
			// Four bytes per pixel covers ARGB_8888, any unlisted config and a null config. For
			// example, a 100×50 RGB_565 bitmap gives 100×50×2 = 10000.
			int bytePerPixel = 4;
			Bitmap.Config config = bitmap.getConfig();
			if (config != null) {
				switch (config) {
				case ALPHA_8:
					bytePerPixel = 1;
					break;
				case RGB_565:
				case ARGB_4444:
					bytePerPixel = 2;
					break;
				default:
					break;
				}
			}
			return bitmap.getHeight() * bitmap.getWidth() * bytePerPixel;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private static class HoneycombMR1BitmapVersionImpl implements BitmapVersionImpl {
		@Override
		public int getByteCount(Bitmap bitmap) {
			// Only reached on API 12 and above, where Bitmap.getByteCount exists.
			return bitmap.getByteCount();
		}
	}
}

package fr.drasaria.android.prixing.util.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import fr.drasaria.beamy.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops the picture at the "image-path" extra to its centred square, scaled down to at most
 * MAX_OUTPUT_SIZE pixels a side, and shows it. Confirming writes it as a JPEG to the
 * "result-path" extra and returns RESULT_OK; cancelling, or a picture that cannot be read or
 * written, returns RESULT_CANCELED. Both paths may name the same file.
 */
public class CropImageActivity extends Activity {

	private static final String EXTRA_IMAGE_PATH = "image-path";
	private static final String EXTRA_RESULT_PATH = "result-path";

	/**
	 * The callers decode the result at 800 pixels or less.
	 */
	private static final int MAX_OUTPUT_SIZE = 800;
	private static final int JPEG_QUALITY = 90;

	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The picture is read before anything is written, so the result may overwrite it.
		Bitmap source = decodeSampled(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropped = cropCentredSquare(source);

		setContentView(R.layout.crop_image_activity);
		((ImageView) findViewById(R.id.image)).setImageBitmap(mCropped);
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(save(getIntent().getStringExtra(EXTRA_RESULT_PATH)) ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Decodes with the largest power-of-two sampling that keeps the shorter side at
	 * MAX_OUTPUT_SIZE or more: a 3264x2448 photo is read at 1632x1224. Null when the path is
	 * missing or is no picture.
	 */
	private static Bitmap decodeSampled(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int shorterSide = Math.min(options.outWidth, options.outHeight);
		if (shorterSide <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (shorterSide / (sampleSize * 2) >= MAX_OUTPUT_SIZE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Keeps the middle square of the longer side: 1632x1224 gives the 1224x1224 square from
	 * x = 204, then scaled to 800x800.
	 */
	private static Bitmap cropCentredSquare(Bitmap source) {
		int side = Math.min(source.getWidth(), source.getHeight());
		int x = (source.getWidth() - side) / 2;
		int y = (source.getHeight() - side) / 2;
		Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
		if (side <= MAX_OUTPUT_SIZE) {
			return square;
		}
		return Bitmap.createScaledBitmap(square, MAX_OUTPUT_SIZE, MAX_OUTPUT_SIZE, true);
	}

	private boolean save(String resultPath) {
		if (resultPath == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(resultPath);
			return mCropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

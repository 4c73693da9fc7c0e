/*
 * Runs a full-screen camera screen whose camera follows the preview surface: surfaceCreated opens
 * it, surfaceChanged configures it and starts the preview, and surfaceDestroyed stops and releases
 * it. The shutter asks for a picture. The picture callback writes the delivered bytes to the disk
 * cache's temporary photo file, returns the chosen picture size as result extras and finishes. The
 * help button toggles the overlay animation in the layout. The static store helpers write to that
 * temporary file and report I/O failures through Beamy instead of throwing.
 */
package fr.drasaria.beamy.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends CapptainActivity implements
		SurfaceHolder.Callback {

	public static final boolean DEBUG = false;
	public static final String TAG = "CameraActivity";

	/**
	 * Stays null when Camera.open finds no back-facing camera; surfaceChanged and surfaceDestroyed
	 * check for that before using it.
	 */
	Camera mCamera;
	/**
	 * Set once startPreview has run, so a later surfaceChanged stops the preview before it changes
	 * parameters.
	 */
	boolean mPreviewRunning = false;
	/**
	 * Picture size chosen in surfaceChanged and sent back to the caller as the width and height
	 * extras.
	 */
	int mWidth = 0;
	int mHeight = 0;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Window features must be requested before setContentView, or the request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.camera_activity);

		mSurfaceView = (SurfaceView) findViewById(R.id.surface);

		ImageButton mShutterButton = (ImageButton) findViewById(R.id.button);
		mShutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The same callback receives both the raw and the JPEG data; the raw delivery
					// may carry null, which the callback skips. A null camera raises
					// NullPointerException, a RuntimeException, so it also ends here.
					mCamera.takePicture(null, mPictureCallback, mPictureCallback);
				} catch (RuntimeException e) {
					// No camera device, just finish activity
					finish();
				}
			}
		});

		// Activer l'aide
		ImageButton mHelpButton = (ImageButton) findViewById(R.id.help);
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is looked up on each click; toggling only changes its state, and the
				// overlay's own redraw loop makes the change visible.
				TicketAnimationViewLayer anim = (TicketAnimationViewLayer) findViewById(R.id.anim);
				anim.toggleAnimation();
			}
		});

		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		// Push-buffer type is what camera preview needs on older Android versions; newer ones set
		// it automatically.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.e(TAG, "surfaceCreated");
		mCamera = Camera.open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.e(TAG, "surfaceChanged " + w + " " + h);
		if (mCamera == null) {
			// No camera device, just finish activity
			finish();
			return;
		}

		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		Camera.Parameters p = mCamera.getParameters();
		// The preview size changes only on an exact match with the surface, e.g. an 800x480
		// surface when 800x480 is listed; otherwise the camera's current preview size stays.
		for (Camera.Size s : p.getSupportedPreviewSizes()) {
			if (s.width == w && s.height == h) {
				p.setPreviewSize(w, h);
				break;
			}
		}

		List<Camera.Size> sizes = p.getSupportedPictureSizes();
		// A size replaces mWidth and mHeight when either side is larger, so the result depends on
		// list order: 640x480, 2048x1536, 1024x768 ends at 2048x1536. The values also carry over
		// from earlier calls.
		for (Camera.Size s : sizes) {
			if (s.width > mWidth || s.height > mHeight) {
				mWidth = s.width;
				mHeight = s.height;
			}
		}
		p.setPictureSize(mWidth, mHeight);
		List<String> flashModes = p.getSupportedFlashModes();
		// Modes are set only when listed, since setParameters throws on unsupported values.
		if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
			p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		}
		List<String> focusModes = p.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		mCamera.setParameters(p);

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// The preview cannot be shown without a display, so the error is reported and the
			// screen closes.
			Beamy.getInstance().reportExceptionToCapptain(e);
			finish();
			return;
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e(TAG, "surfaceDestroyed");
		if (mCamera == null) {
			return;
		}

		// Release lets other apps open the camera; a new one is opened on the next surfaceCreated.
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
	}

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] imageData, Camera c) {
			if (imageData != null) {				
				// The bytes are written unchanged, so the file keeps the camera's own encoding.
				StoreByteFile(CameraActivity.this, imageData);

				Intent mIntent = new Intent();
				// The caller reads these to know the stored picture's dimensions.
				mIntent.putExtra("width", mWidth);
				mIntent.putExtra("height", mHeight);				
				setResult(RESULT_OK, mIntent);

				finish();
			}
		}
	};

	/**
	 * Compresses the bitmap as JPEG at quality 0 to 100 into the temporary photo file, replacing
	 * its content; true is returned on every path.
	 */
	public static boolean StoreByteImage(Context mContext, Bitmap bm, int quality) {

		try {
			FileOutputStream fout = new FileOutputStream(Beamy.getInstance().getDiskCache().getPhotoTemporaryFile());
			BufferedOutputStream bos = new BufferedOutputStream(fout);
			bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		} catch (IOException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		}
		return true;
	}
	
	/**
	 * Like the bitmap overload, but decodes the bytes first, so the picture is re-encoded at the
	 * given quality.
	 */
	public static boolean StoreByteImage(Context mContext, byte[] imageData, int quality) {

		try {
			BitmapFactory.Options mOptions = new BitmapFactory.Options();
	        Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, mOptions);
			FileOutputStream fout = new FileOutputStream(Beamy.getInstance().getDiskCache().getPhotoTemporaryFile());
			BufferedOutputStream bos = new BufferedOutputStream(fout);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (FileNotFoundException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		} catch (IOException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		}
		return true;
	}

	/**
	 * Writes the bytes as they are into the temporary photo file; the finally closes the stream
	 * even when the write fails.
	 */
	public static boolean StoreByteFile(Context mContext, byte[] imageData) {
		try {
			FileOutputStream fout = new FileOutputStream(Beamy.getInstance().getDiskCache().getPhotoTemporaryFile());
			BufferedOutputStream bos = new BufferedOutputStream(fout);
			try {
				bos.write(imageData);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (FileNotFoundException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		} catch (IOException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		}

		return true;
	}
}

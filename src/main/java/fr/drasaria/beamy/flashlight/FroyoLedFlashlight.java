package fr.drasaria.beamy.flashlight;

import android.hardware.Camera;

/**
 * 
 * Froyo Led Flashlight
 * 
 * Controles the flashlight through the Camera flash mode.
 * 
 */
public class FroyoLedFlashlight implements Flashlight {

	/*
	 * Members
	 */

	private Camera mCamera;

	/**
	 * Default constructor.
	 * 
	 * @param camera
	 *            the camera associated with the controler
	 */
	public FroyoLedFlashlight(Camera camera) {
		mCamera = camera;
	}

	/*
	 * Constants
	 */

	// Camera flash mode identifiers
	private static final String MODE_TORCH = "torch";
	private static final String MODE_OFF = "off";

	/*
	 * Flashlight methods
	 */

	@Override
	public boolean isOn() {
		// The flashlight counts as on only in torch mode, and a null camera always reads as off.
		return mCamera != null && MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
	}

	@Override
	public boolean isSupported() {
		// Support only means a camera was given; the available flash modes are not checked.
		return mCamera != null;
	}

	@Override
	public void setOn(boolean switchOn) {
		if (mCamera != null) {
			if (switchOn) {
				// Changes made on the Parameters copy take effect only once they are written back
				// with setParameters.
				final Camera.Parameters params = mCamera.getParameters();
				params.setFlashMode(MODE_TORCH);
				mCamera.setParameters(params);
			} else {
				final Camera.Parameters params = mCamera.getParameters();
				params.setFlashMode(MODE_OFF);
				mCamera.setParameters(params);
			}
		}
	}

	@Override
	public int getType() {
		return TYPE_FROYO;
	}

}

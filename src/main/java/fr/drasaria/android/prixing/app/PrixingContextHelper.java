/*
 * Implements PrixingContext for any object that is both a PrixingContext and an Android Context,
 * so such classes can delegate their calls to one shared helper. The constructor wraps the context
 * in a PrixingContextProxy, which rejects anything that is not a Context, and caches the
 * PrixingApplication singleton. The image loader and API runner come from that application, while
 * broadcasts, services and the temp directory go through the wrapped Context.
 */
package fr.drasaria.android.prixing.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import fr.drasaria.android.prixing.image.ImageLoader;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.net.PrixingConnectivityManager;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;

public class PrixingContextHelper implements PrixingContext {

	private PrixingContextProxy mProxy;
	private PrixingApplication mBeamy;

	public PrixingContextHelper(PrixingContext context) {
		mProxy = new PrixingContextProxy(context);
		// Cached once here; later calls to getBeamy, getImageLoader and getApiRunner all use this
		// instance.
		mBeamy = PrixingApplication.getInstance();
	}

	@Override
	public PrixingApplication getBeamy() {
		return mBeamy;
	}

	@Override
	public RemoteImageLoader getImageLoader() {
		return mBeamy.getImageLoader();
	}

	@Override
	public AsyncApiRunner getApiRunner() {
		return mBeamy.getApiRunner();
	}

	public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(mProxy.getContext()).registerReceiver(receiver, filter);
	}

	public void unregisterLocalReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mProxy.getContext()).unregisterReceiver(receiver);
	}

	/**
	 * Compares name against each service key in turn with equals on the constant, so a null or
	 * unknown name falls through to null instead of throwing. Each manager is fetched from its
	 * static get with the wrapped Context.
	 */
	public Object getPrixingService(String name) {
		if (PrixingContext.PRIXING_IMAGE_SERVICE.equals(name)) {
			return ImageLoader.get(mProxy.getContext());
		}

		if (PrixingContext.PRIXING_LOCATOR_SERVICE.equals(name)) {
			return LocatorManager.get(mProxy.getContext());
		}

		if (PrixingContext.PRIXING_USER_SERVICE.equals(name)) {
			return UserManager.get(mProxy.getContext());
		}

		if (PrixingContext.PRIXING_DEVICE_SERVICE.equals(name)) {
			return DeviceManager.get(mProxy.getContext());
		}

		if (PrixingContext.PRIXING_SYNC_SERVICE.equals(name)) {
			return SynchronizationManager.get(mProxy.getContext());
		}

		if (PrixingContext.PRIXING_CONNECTIVITY_SERVICE.equals(name)) {
			return PrixingConnectivityManager.get(mProxy.getContext());
		}

		return null;
	}

	@Override
	public File getTempDir() {
		// getDir creates the app-private tmp directory if it is missing and returns the same
		// directory on later calls.
		return mProxy.getContext().getDir("tmp", Context.MODE_PRIVATE);
	}

}

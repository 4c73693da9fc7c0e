/*
 * Declares what Prixing components expect from their host: the application object, the shared
 * image loader and API runner, local broadcast registration, a temp directory, and named services
 * looked up through getPrixingService.
 */
package fr.drasaria.android.prixing.app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;

public interface PrixingContext {

	/**
	 * Keys for getPrixingService; in PrixingContextHelper any name outside these keys yields null.
	 */
	public static final String PRIXING_CONNECTIVITY_SERVICE 	= "prixin:connectivity";
	public static final String PRIXING_IMAGE_SERVICE 			= "prixing:image";
	public static final String PRIXING_LOCATOR_SERVICE 			= "prixing:locator";
	public static final String PRIXING_USER_SERVICE  			= "prixing:user";
	public static final String PRIXING_DEVICE_SERVICE  			= "prixing:device";
	public static final String PRIXING_SYNC_SERVICE 			= "prixing:sync";

	public PrixingApplication getBeamy();
	public RemoteImageLoader getImageLoader();
	public AsyncApiRunner getApiRunner();
	public Object getPrixingService(String name);
	public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter);
	public void unregisterLocalReceiver(BroadcastReceiver receiver);
	public File getTempDir();

}

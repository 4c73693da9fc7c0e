/*
 * Base for JobIntentService workers that forwards every PrixingContext call to one
 * PrixingContextHelper. Those calls cover the application, image loader, API runner, local
 * receivers, named services and temp directory. Subclasses still supply the work method that
 * JobIntentService requires.
 */
package fr.drasaria.android.prixing.app;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.app.JobIntentService;

import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;

public abstract class BaseIntentService extends JobIntentService implements PrixingContext {
    /**
     * The helper receives this service when the instance is constructed, before onCreate runs.
     */
    private PrixingContextHelper mHelper = new PrixingContextHelper(this);

    @Override
    public PrixingApplication getBeamy() {
        return mHelper.getBeamy();
    }

    @Override
    public RemoteImageLoader getImageLoader() {
        return mHelper.getImageLoader();
    }

    @Override
    public AsyncApiRunner getApiRunner() {
        return mHelper.getApiRunner();
    }

    @Override
    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mHelper.registerLocalReceiver(receiver, filter);
    }

    @Override
    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        mHelper.unregisterLocalReceiver(receiver);
    }

    @Override
    public Object getPrixingService(String name) {
        return mHelper.getPrixingService(name);
    }

    @Override
    public File getTempDir() {
        return mHelper.getTempDir();
    }
}

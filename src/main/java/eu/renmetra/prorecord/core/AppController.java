/*
 * Sets up app-wide state: init builds and loads the preference controller, then lets the feature
 * manager read its state from those preferences. The class then exposes them, the server
 * controller instance and a file-list refresh flag, and creates one analytics tracker on first
 * request. getStorageDir and getFeaturesManager depend on init having run, because appPreferences
 * and featuresManager stay null until then.
 */
package eu.renmetra.prorecord.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.features.FeaturesManager;
import eu.renmetra.prorecord.core.servercomms.ServerController;

public class AppController extends Application {
    private static final String TAG = AppController.class.getSimpleName();
    private FeaturesManager featuresManager;
    public AppPreferencesController appPreferences;
    private Handler handler = new Handler();
    private ServerController serverController;
    /**
     * Starts true, so the first read reports that the file list needs rebuilding; it changes only
     * through setRefreshFilesList.
     */
    private boolean needRefreshFilesList = true;
    private Tracker mTracker;

    /**
     * Preferences must be loaded before the feature manager reads its state from them. The
     * resulting feature state is logged once loading is done.
     */
    public void init() {
        appPreferences = new AppPreferencesController(getApplicationContext());
        appPreferences.loadPreferences();

        featuresManager = FeaturesManager.getInstance(getApplicationContext());
        featuresManager.readFeaturesFromPreferences();
        Logger.log(TAG, "-- stan przy pierwszym wczytaniu ---");
        Logger.log(TAG, featuresManager.toString());
        Logger.log(TAG, "-- stan przy pierwszym wczytaniu END---");
    }

    public String getStorageDir() {
        return appPreferences.getCurrentValue(AppPreferencesController.STORAGE_DIR);
    }

    public void refreshFragmentsCharts() {
    }

    public FeaturesManager getFeaturesManager() {
        return featuresManager;
    }


    public ServerController getServerController() {
        // Calls ServerController.getInstance on every request, passing this application as
        // context.
        return ServerController.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed as soon as the base context is attached, so later code can load
        // classes from secondary dex files.
        MultiDex.install(this);
    }

    public void setRefreshFilesList(boolean needRefresh) {
        this.needRefreshFilesList = needRefresh;
    }

    public boolean getRefreshFilesList() {
        return this.needRefreshFilesList;
    }

    /**
     * synchronized together with the null check, so concurrent callers share one tracker built
     * from the global_tracker XML configuration.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}

/*
 * Shows the app's preference screen from R.xml.preferences and makes the STORAGE_DIR entry open a
 * directory picker activity. The chosen location returns through onActivityResult, which writes it
 * into the application controller's preferences. It is saved either as a plain path from the
 * picker or as a URI string from the storage access framework. onResume reports an analytics
 * screen view each time the screen comes back.
 */
package eu.renmetra.prorecord.activities.preferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;
import com.garvidex.storagemanager.SAFAccess;
import com.garvidex.storagemanager.Storage;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

public class PreferencesFragment extends PreferenceFragment {

    private Tracker mTracker;
    /**
     * Request code for the picker started from STORAGE_DIR; onActivityResult matches it before
     * reading the returned path extra.
     */
    public static final int ActivityForResultRequestCode = 101;
    private AppController appController;

    private Uri currentUri = null;

    private static final String TAG = "PreferencesFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // findPreference can only find STORAGE_DIR after addPreferencesFromResource has inflated
        // the XML, so the order of these two steps matters.
        findPreference("STORAGE_DIR").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Log.d("PreferencesActivity", "Starting DirectoryPicker...");
                Intent intent = new Intent(getActivity(), Storage.class);
                startActivityForResult(intent, ActivityForResultRequestCode);
                return true;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("Prefs","Jestem w prefs activity result");

        appController = (AppController) getActivity().getApplication();

        // Cancelled or failed results are ignored, and the stored directory stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivityForResultRequestCode) {
                // Sciezka z wbudowanego Storage
                String path = data.getExtras().getString("path");
                // The picker returns its selection in the path extra, which is saved unchanged as
                // STORAGE_DIR.
                appController.appPreferences.setCurrentValue("STORAGE_DIR", path);
            }

            // This check is a separate if, so the picker's request code falls through the chain
            // below without matching anything.
            if (requestCode == SAFAccess.PICK_DIR_REQUEST_CODE) { // wybor lokalizacji - SAF
                if (data != null) {
                    currentUri = data.getData();
                    // SAF selections are stored as the URI's string form, so STORAGE_DIR can hold
                    // either a file path or a content URI.
                    appController.appPreferences.setCurrentValue("STORAGE_DIR", currentUri.toString());
                }
            } else if (requestCode == 11) { //create (SAF)
                // Both remaining request codes take the picked document URI and write a fixed text
                // into it through SAFAccess.
                if (data != null) {
                    currentUri = data.getData();
                    SAFAccess.writeFileContent(getActivity(), currentUri, "przykladowe dane przy create");
                }
            } else if (requestCode == 13) { // open (SAF)
                if (data != null) {
                    currentUri = data.getData();
                    SAFAccess.writeFileContent(getActivity(), currentUri, "przykladowe dane");
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        /**
         * tracker - ustawiamy identyfikator ekranu
         */
        AppController appController = (AppController) getActivity().getApplication();

        // The screen name is set on the tracker itself, so it tags this hit and any later hits
        // sent through the same tracker.
        mTracker  = appController.getDefaultTracker();
        mTracker.setScreenName("View~PreferencesFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

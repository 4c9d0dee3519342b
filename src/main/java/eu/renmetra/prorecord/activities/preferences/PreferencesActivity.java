package eu.renmetra.prorecord.activities.preferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts PreferencesFragment. That fragment is a framework PreferenceFragment, so it goes through
 * the framework FragmentManager. Its own startActivityForResult results are routed back to it by
 * the framework, without passing this activity's onActivityResult.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}

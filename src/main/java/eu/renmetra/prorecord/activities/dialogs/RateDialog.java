/*
 * Shows a rate prompt with two buttons and acts on the answer itself. Rate sets and saves a flag
 * in the application's AppController preferences, opens the store listing through openStorePage
 * and then dismisses; Later only dismisses. openStorePage starts a view intent for the store app's
 * link and falls back to the web link for the same listing when no activity accepts the first.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

/**
 * Asks the user to rate the app. It has no listener and closes itself. Rate stores
 * RATE_ALREADY_RATED = 1, so the prompt is not shown again, and opens the app's store page.
 */
public class RateDialog extends DialogFragment {
    private static final String TAG = "RateDialog";

    public RateDialog() {

    }

    public static RateDialog newInstance() {
        return new RateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_rate, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_rate_title));

        Button btnRate = v.findViewById(R.id.btnRateNow);
        btnRate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The activity is read at click time, when the fragment is attached and visible.
                Activity activity = getActivity();

                AppController appController = (AppController) activity.getApplication();
                // The flag is stored as the string "1" and saved before the store opens, so it is
                // recorded whether or not a store link can be opened.
                appController.appPreferences.setCurrentValue("RATE_ALREADY_RATED", "1");
                appController.appPreferences.savePreferences();

                // The activity was captured in a local, so the store intent is started from it
                // before the dialog is dismissed.
                openStorePage(activity);
                dismiss();
            }
        });

        Button btnLater = v.findViewById(R.id.btnRateLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    /**
     * Tries the store app first, then the store's web page.
     */
    private void openStorePage(Activity activity) {
        // Both links are built from this app's own package name, so they point at the listing of
        // whatever package the app is built as.
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException here means no installed app handles the market link.
            Logger.log(TAG, "No store app, trying the web page");
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                // When neither link opens, the click only logs; the flag is already saved and the
                // dialog still closes.
                Logger.log(TAG, "No app can open the store page");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog; otherwise the window is
        // widened to full width and sized in height to its content.
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }
}

/*
 * Wraps one Google Mobile Ads interstitial so that moving to another activity waits for the ad.
 * Three flags link the user's press to the ad's lifecycle. setButtonPressed goes straight on if
 * the ad was already shown, shows the ad if it has loaded, or shows the progress layout and waits.
 * The listener then finishes the job: onAdLoaded shows the ad to a waiting user, onAdFailedToLoad
 * hides the progress layout and goes on, and onAdClosed starts the target activity.
 * setCurrentActivity and setActivityIntentAfterAd must be called before any of these paths starts
 * an activity. The constructor does not request an ad; loading goes through getAd().
 */
package eu.renmetra.prorecord.activities.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Simple AdMob ads helper class.
 */
public class AdsHelper2 {
    private String AD_UNIT_ID;
    private final LinearLayout progressBarLayout;
    private InterstitialAd ad;
    /**
     * shown becomes true once showAd has run; buttonPressed marks a user waiting to move on;
     * loaded is set by onAdLoaded or setLoaded.
     */
    private boolean shown = false, buttonPressed = false, loaded = false;
    private Intent activityIntentAfterAd;
    private Context context;
    private Activity currentActivity;

    public AdsHelper2(Context context, String AD_UNIT_ID, LinearLayout progressBar) {
        this.context = context;
        this.AD_UNIT_ID = AD_UNIT_ID;
        this.progressBarLayout = progressBar;
        ad = new InterstitialAd(context);
        ad.setAdUnitId(AD_UNIT_ID);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the ad is the normal route to the target activity, using whatever
                // activity and intent were set last.
                currentActivity.startActivity(activityIntentAfterAd);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A user already waiting goes on without the ad.
                if(buttonPressed) {
                    getProgressBarLayout().setVisibility(View.GONE);
                    currentActivity.startActivity(activityIntentAfterAd);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
                // The ad is shown only if a user is already waiting; otherwise it stays loaded
                // until setButtonPressed calls showAd.
                if(!shown && buttonPressed) {
                    getProgressBarLayout().setVisibility(View.GONE);
                    showAd();
                }
            }
        });
    }

    private void showAd() {
        // This guard keeps ad.show() to at most one call until setShown(false) clears the flag.
        if(shown == false) {
            shown = true;
            ad.show();
        }
    }

    /**
     * Returns the progress bar layout passed to the constructor.
     * @return progress bar layout.
     */
    public LinearLayout getProgressBarLayout() {
        return progressBarLayout;
    }


    public InterstitialAd getAd() {
        return ad;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isButtonPressed() {
        return buttonPressed;
    }

    /**
     * Example: a press before the ad loads makes the progress layout visible. Later onAdLoaded
     * hides it and shows the ad, and closing the ad starts the target activity. A press after the
     * ad was shown navigates at once.
     */
    public void setButtonPressed(boolean buttonPressed) {
        this.buttonPressed = buttonPressed;
        if(shown) {
            currentActivity.startActivity(activityIntentAfterAd);
        }
        else if(!shown && loaded) {
            showAd();
        }
        else {
            progressBarLayout.setVisibility(View.VISIBLE);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setActivityIntentAfterAd(Intent targetActivityIntent) {
        this.activityIntentAfterAd = targetActivityIntent;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}

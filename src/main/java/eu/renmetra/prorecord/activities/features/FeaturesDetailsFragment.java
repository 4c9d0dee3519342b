/*
 * Shows one feature in detail. onCreateView picks a how-to-use layout and title texts from the
 * feature type given to newInstance, draws the toggle button from the option's current status in
 * the application's features manager, and loads an HTML asset that is rendered into HowToUseView
 * once that view reports its size. A click on the toggle flips the stored status, writes and saves
 * preferences, sends every feature of the active account to the server, tells the host through
 * OnFeaturesDetailsInteractionListener and redraws the button. The context and v fields are set
 * only in onCreateView, so setButtonState, getScreenSize and the server call depend on it having
 * run. onResume reports a screen view to the analytics tracker.
 */
package eu.renmetra.prorecord.activities.features;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.components.HowToUseView;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.features.FeaturesOption;
import eu.renmetra.prorecord.core.servercomms.ServerController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FeaturesDetailsFragment extends Fragment {
    private static final String TAG = "FeaturesDetailsFragment";

    /**
     * Host activity, captured in onAttach and cleared in onDetach; it is null outside that window.
     */
    private OnFeaturesDetailsInteractionListener mListener;

    private static final String ARG_FEATURE_TYPE = "FEATURE_TYPE";

    /**
     * Taken from the inflated view in onCreateView and null until then.
     */
    private Context context;
    private View v;
    /**
     * Feature type read from the arguments; it keeps its default 0 if the fragment was created
     * without arguments.
     */
    private int featureType;

    private Tracker mTracker;

    /**
     * Filled in onCreateView before the size listener is registered, and read later by that
     * listener on every size change.
     */
    protected StringBuilder total; // Wczytana zawartość z pliku
    protected Point screenSize;


    /**
     * The type goes into the argument bundle, which the framework keeps when it re-creates the
     * fragment, so onCreate can restore it.
     */
    public static FeaturesDetailsFragment newInstance(int featureType) {
        FeaturesDetailsFragment fragment = new FeaturesDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FEATURE_TYPE, featureType);
        fragment.setArguments(args);
        return fragment;
    }

    public FeaturesDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            featureType = getArguments().getInt(ARG_FEATURE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_features_details, container, false);

        Logger.log(TAG, "featureType called: " + featureType);

        context = v.getContext();

        // Wczytaj zawartość odpowiedniej formatki
        FrameLayout includeView = (FrameLayout)v.findViewById(R.id.includeView);
        includeView.removeAllViews(); // Usunąć odpowiednik abstrakcyjnego elementu na którym stoimy
        // Types without a dedicated layout fall back to the empty default layout.
        int layoutToInflate = R.layout.howtouse_empty_default;
        switch (featureType) {
            case FeaturesOption.TYPE_GEO_TAGS:
                layoutToInflate = R.layout.howtouse_geotags;
                break;
            case FeaturesOption.TYPE_TIME_RECORDINGS:
                layoutToInflate = R.layout.howtouse_time_recordings;
                break;
            case FeaturesOption.TYPE_EFFECTS:
                layoutToInflate = R.layout.howtouse_effects;
                break;
            default:
                break;
        }
        View replaceView = inflater.inflate(layoutToInflate, null);
        if (replaceView != null) {
            includeView.addView(replaceView);
            includeView.invalidate();
        }

        final AppController appController = (AppController)v.getContext().getApplicationContext();

        // Pobież stan obecny i wyświetl na przycisku
        final Button toggleButton = (Button) v.findViewById(R.id.toggleButton);
        // The status is passed straight in as a button state; this works because
        // FeaturesListItem's ON, OFF and DEMO constants are 1, 2 and 3, the same numbers the
        // status codes use in the click handler below.
        final FeaturesOption itemOption = appController.getFeaturesManager().get(featureType);
        setButtonState(toggleButton, itemOption.getStatus());

        // Ustaw akcję przycisku
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FeaturesOption itemOption = appController.getFeaturesManager().get(featureType);
                // Status 2 becomes 1, while 1 and 3 both become 2, so a demo feature turns off on
                // click; any other status also asks for 2. Example: status 3 gives statusToSet 2.
                int statusToSet = 2;
                switch(itemOption.getStatus()) {
                    case 1:
                        statusToSet = 2;
                        break;
                    case 2:
                        statusToSet = 1;
                        break;
                    case 3:
                        statusToSet = 2;
                        break;
                    default:
                        break;
                }
                // The button is drawn from the value setStatus returns, not from statusToSet, so
                // it shows whatever status the option reports back.
                int retStatus = itemOption.setStatus(statusToSet);
                // A failure while writing the feature list is only printed, so saving preferences
                // and the server update still run.
                try {
                    appController.getFeaturesManager().writeFeaturesToPreferences();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                appController.appPreferences.savePreferences();

                featuresServerPersistAll();

                // A returned status outside 1 to 3 leaves the button in the off state.
                int buttonState = FeaturesListItem.BUTTON_STATE_OFF;
                switch(retStatus) {
                    case 1:
                        buttonState = FeaturesListItem.BUTTON_STATE_ON;
                        break;
                    case 2:
                        buttonState = FeaturesListItem.BUTTON_STATE_OFF;
                        break;
                    case 3:
                        buttonState = FeaturesListItem.BUTTON_STATE_DEMO;
                        break;
                    default:
                        break;
                }

                // The host receives the requested status, not the returned one.
                mListener.onFeatureChanged(statusToSet, itemOption);
                // Here v is the onClick parameter, the clicked button, not the fragment's root
                // view field.
                setButtonState((Button)v, buttonState);
            }
        });

        TextView textName = (TextView) v.findViewById(R.id.textName);
        TextView textDesc = (TextView) v.findViewById(R.id.textDescription);

        // For an unknown type the effects asset name is kept and the name and description keep
        // whatever text the layout defines.
        int howToUseFile = R.string.howtouse_effects_file;
        switch (featureType) {
            case FeaturesOption.TYPE_EFFECTS:
                textName.setText(getResources().getText(R.string.features_effects_title));
                textDesc.setText(getResources().getText(R.string.features_effects_description));
                howToUseFile = R.string.howtouse_effects_file;
                break;
            case FeaturesOption.TYPE_TIME_RECORDINGS:
                textName.setText(getResources().getText(R.string.features_time_recordings_title));
                textDesc.setText(getResources().getText(R.string.features_time_recordings_description));
                howToUseFile = R.string.howtouse_time_recordings_file;
                break;
            case FeaturesOption.TYPE_GEO_TAGS:
                textName.setText(getResources().getText(R.string.features_geotags_title));
                textDesc.setText(getResources().getText(R.string.features_geotags_description));
                howToUseFile = R.string.howtouse_geotags_file;
                break;
            default:
                break;
        }

        final HowToUseView useView = (HowToUseView) v.findViewById(R.id.howToUseView);

        total = new StringBuilder();
        try {
            // The asset path is itself a string resource, so each feature type maps to a file name
            // in the assets folder.
            InputStream is = getResources().getAssets().open(getText(howToUseFile).toString());
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));


            String line = "";
            // readLine drops line breaks and lines are joined with nothing between them, so text
            // split over two lines such as "two" and "words" becomes "twowords".
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            r.close();

        }
        catch(IOException e) {
            // Brak pliku?
        }

        // Rendering waits until HowToUseView reports its size, because the width and height are
        // handed to the ImageGetter; it runs again on every later size change.
        useView.setOnSizeChangedListener(new HowToUseView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                Logger.log(TAG, "onSizeCHanged" + w + " " + h);
                useView.setText(Html.fromHtml(total.toString(), new ImageGetter(context.getApplicationContext(), w, h), null));
                useView.invalidate();
            }
        });


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnFeaturesDetailsInteractionListener) {
            mListener = (OnFeaturesDetailsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFeaturesDetailsInteractionListener {

        void requestFragmentTitle(String fragmentTAG); // Wywołanie zmiany tytułu fragmentu
        /**
         * Called after a toggle with the requested status and the changed option.
         */
        void onFeatureChanged(int feature, FeaturesOption featureOption);
    }



    /**
     * Picks the switch drawable for ON, DEMO or OFF; any other value sets a null background.
     */
    protected void setButtonState(Button toggleButton, int buttonState) {
        int[] attrs = new int[] { android.R.attr.textColor };
        context.obtainStyledAttributes(R.style.FeatureStateLabelActive, attrs).recycle();
        context.obtainStyledAttributes(R.style.FeatureStateLabelDemo, attrs).recycle();
        context.obtainStyledAttributes(R.style.FeatureStateLabelOff, attrs).recycle();
        Drawable buttonDrawable = null;
        switch (buttonState) {
            case FeaturesListItem.BUTTON_STATE_DEMO :
                buttonDrawable = ContextCompat.getDrawable(context, R.drawable.switch_demo);
                break;
            case FeaturesListItem.BUTTON_STATE_ON:
                buttonDrawable = ContextCompat.getDrawable(context, R.drawable.switch_on);
                break;
            case FeaturesListItem.BUTTON_STATE_OFF:
                buttonDrawable = ContextCompat.getDrawable(context, R.drawable.switch_off);
                break;
        }
        // setBackground exists only from Jelly Bean, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            toggleButton.setBackgroundDrawable(buttonDrawable);
        }
        else {
            toggleButton.setBackground(buttonDrawable);
        }
    }

    /**
     * Reads the default display's size through Display.getSize, available from API 13.
     */
    @TargetApi(13)
    protected Point getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    /**
     * Gives the same size through the older Display.getWidth and getHeight calls.
     */
    @TargetApi(11)
    protected Point getScreenSizeApi11() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        size.x = display.getWidth();
        size.y = display.getHeight();
        return size;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null check skips the title request when the fragment is not attached, since this
        // hint can be set before onAttach.
        if (isVisibleToUser && mListener != null) {
            mListener.requestFragmentTitle("TAG_FRAGMENT_FEATURES_DETAILS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppController application = (AppController)getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // A type without a name here gives an empty label, e.g. "View~FeaturesDetailsFragment()";
        // geotags gives "View~FeaturesDetailsFragment(GEOTAGS)".
        String featureString = "";
        switch (featureType) {
            case FeaturesOption.TYPE_GEO_TAGS:
                featureString = "GEOTAGS";
                break;
            case FeaturesOption.TYPE_NOTES:
                featureString = "NOTES";
                break;
            case FeaturesOption.TYPE_TIME_RECORDINGS:
                featureString = "SCHEDULE_REC";
                break;
            case FeaturesOption.TYPE_EFFECTS:
                featureString = "EFFECTS";
                break;
            default:
                break;
        }
        mTracker.setScreenName("View~" + TAG + "(" + featureString + ")");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Wykonuje zapis bieżącego stanu funkcjonalności do usługi na serwerze. Wysyła wszystkie funkcjonalności
     * aktywnego konta.
     */
    private void featuresServerPersistAll() {

        // With an empty active-account name nothing is sent; otherwise the whole feature list goes
        // out, not just the changed option, and the reply is only logged.
        AppController appController = (AppController)v.getContext().getApplicationContext();
        String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
        if (myAccount.length() > 0) {
            FeaturesOption allFeatures[] = appController.getFeaturesManager().getFeaturesListAsArray();

            appController.getServerController().updateFeaturesForAccount(myAccount, allFeatures, new ServerController.ResponseListener() {
                @Override
                public void onResponse(String accountInfo, int requestCode, String serverResponseMessage) {
                    Logger.log(TAG, "ServerResponse: updated.");
                }
            });
        }
    }
}

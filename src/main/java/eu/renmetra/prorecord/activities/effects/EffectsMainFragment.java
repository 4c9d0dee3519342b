/*
 * Hosts a ViewPager with three effect tabs (silence, gain, normalize). The fragment for each tab
 * is obtained from the host activity through OnEffectsMainFragmentListener.onGetEffectFragment,
 * using the filename and URI from the arguments. The selected tab index is saved to preferences
 * when it changes and restored when the view is built. Tab changes and resume each send an
 * analytics screen view through the application's default Tracker.
 */
package eu.renmetra.prorecord.activities.effects;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

/**
 * Main fragment for the Effect Activity.
 * Here are placed mainly the pager-tabs, with other fragments inside.
 *
 */
public class EffectsMainFragment extends Fragment {

    private static final String TAG = "EffectsMainFragment";

    private static final String PARAM_FILENAME = "PARAM_FILENAME";
    private static final String PARAM_FILE_URI = "PARAM_FILE_URI";

    private String paramFileUri;
    private String paramFilename;

    private OnEffectsMainFragmentListener mListener;

    private Tracker mTracker;

    /**
     * Built on the child fragment manager, so the tab fragments are nested inside this fragment
     * and not in the activity.
     */
    DemoCollectionPagerAdapter mPagerAdapter;
    ViewPager mViewPager;

    public static EffectsMainFragment newInstance(String sFilename, String sFileURI) {
        EffectsMainFragment instance = new EffectsMainFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_FILENAME, sFilename);
        args.putString(PARAM_FILE_URI, sFileURI);
        instance.setArguments(args);
        return instance;
    }

    public EffectsMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramFilename = getArguments().getString(PARAM_FILENAME);
            paramFileUri = getArguments().getString(PARAM_FILE_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_effects_main, container, false);

        //Set up the View Pager for the Audio Fragments:
        mPagerAdapter = new DemoCollectionPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        // The listener is added before setAdapter and setCurrentItem. Restoring a saved non-zero
        // page therefore reaches onPageSelected, which saves the same index again and sends a tab
        // screen view.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A position outside 0..2 would leave the name empty; getCount limits positions to
                // that range.
                String viewName = "";
                switch (position) {
                    case 0:
                        viewName = "SILENCE";
                        break;
                    case 1:
                        viewName = "GAIN";
                        break;
                    case 2:
                        viewName = "NORMALIZE";
                        break;
                }

                // Remember last active tab:
                AppController appController = (AppController) getActivity().getApplication();
                // Saved as a string; it is parsed back with Integer.valueOf when the view is next
                // created.
                appController.appPreferences.setCurrentValue("PAGER_EFFECTS_LAST_ACTIVE_PAGE",
                        Integer.toString(position));

                // Send a screen view (analytics feature):
                mTracker = appController.getDefaultTracker();
                mTracker.setScreenName("View~EffectsMainFragment(" + viewName + ")");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setAdapter(mPagerAdapter);

        //Set the ViewPager to the last used position:
        AppController appController = (AppController) getActivity().getApplication();
        // Integer.valueOf throws NumberFormatException if the stored preference is null or not a
        // number.
        int pagePosition = Integer.valueOf(appController.appPreferences.getCurrentValue("PAGER_EFFECTS_LAST_ACTIVE_PAGE"));
        mViewPager.setCurrentItem(pagePosition);

        return v;
    }

    // -- Pager related stuff: --
    public class DemoCollectionPagerAdapter extends FragmentPagerAdapter {

        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only for positions that have no fragment in the
            // child manager yet; the tag tells the activity which effect fragment to return.
            Fragment currentFragment = null;

            switch (i) {
                case 0:
                    currentFragment = mListener.onGetEffectFragment("TAG_FRAGMENT_EFFECTS_SILENCE", paramFilename, paramFileUri);
                    break;
                case 1:
                    currentFragment = mListener.onGetEffectFragment("TAG_FRAGMENT_EFFECTS_GAIN", paramFilename, paramFileUri);
                    break;
                case 2:
                    currentFragment = mListener.onGetEffectFragment("TAG_FRAGMENT_EFFECTS_NORMALIZE", paramFilename, paramFileUri);
                    break;
            }
            return currentFragment;
        }


        @Override
        public int getCount() {
            // Must stay in step with the three cases in getItem, getPageTitle and onPageSelected.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence fragmentTitle = null;

            switch (position) {
                case 0:
                    fragmentTitle = getText(R.string.fragment_cutsilence_effect_title);
                    break;
                case 1:
                    fragmentTitle = getText(R.string.fragment_gain_effect_title);
                    break;
                case 2:
                    fragmentTitle = getText(R.string.fragment_normalize_effect_title);
                    break;
            }
            return fragmentTitle;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnEffectsMainFragmentListener) {
            mListener = (OnEffectsMainFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEffectsMainFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // If the listener exists
            if (mListener != null) {
                // ..then assign the title-fragment tag to the activity:
                mListener.requestFragmentTitle("TAG_FRAGMENT_EFFECTS_MAIN");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Send a screen view (analytics feature):
        AppController appController = (AppController) getActivity().getApplication();
        // Sends a screen view without a tab name each time the fragment resumes, in addition to
        // the per-tab views sent from onPageSelected.
        mTracker = appController.getDefaultTracker();
        mTracker.setScreenName("View~EffectsMainFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     */
    public interface OnEffectsMainFragmentListener {
        void requestFragmentTitle(String fragmentTag);

        Fragment onGetEffectFragment(String fragmentTag, String filename, String fileUri);
    }
}

/*
 * Hosts a three-page swipeable pager whose pages (recordings, main, features) come from the
 * hosting activity through OnMainPagerFragmentListener, which looks each one up by a tag string.
 * The inner adapter asks the host for each page. For the recordings page, it also reloads the file
 * list when the application controller has its refresh flag set. Each page selection is saved to
 * app preferences and reported to analytics as a screen view, and onCreateView restores the last
 * saved page. onAttach must run before the adapter asks for pages, because getItem calls the
 * listener that onAttach stores.
 */
package eu.renmetra.prorecord.activities.main;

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
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.components.CustomTabStrip;
import eu.renmetra.prorecord.activities.components.CustomViewPager;
import eu.renmetra.prorecord.activities.recordings.RecordingsActivityRootFragment;
import eu.renmetra.prorecord.core.AppController;

public class MainPagerFragment extends Fragment {

    private static final String TAG = "MainPagerFragment";

    /**
     * Set in onAttach and cleared in onDetach; getItem calls through it, so pages can only be
     * built while the fragment is attached.
     */
    private OnMainPagerFragmentListener mListener;

    private CustomViewPager mViewPager;
    private CustomTabStrip mTabStrip;
    private MainPagerAdapter mPagerAdapter;

    private AppController appController;

    /**
     * Reassigned from the application's default tracker on every page selection.
     */
    private Tracker mTracker;

    private Boolean pagerLock = false;






    /**
     * MAIN PAGER ADAPTER
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        private Fragment recordingsFragment;    /** Lista nagranych plików */
        private Fragment mainFragment;          /** Widok a Mainie, głównego okna wyczayw. oraz mierzenia */
        private Fragment featuresFragment;      /** Lista funkcji przewidzianych */




        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Logger.log(TAG, "onGetItem");
            Fragment fragment = null;

            if (pagerLock) {
            }

            // FragmentPagerAdapter calls getItem only when its fragment manager holds no fragment
            // for the position yet. So the host lookup and the refresh below run when a page is
            // first created, not on every swipe.
            switch (position) {
                case 0:
                        fragment = mListener.onGetBaseFragment("TAG_FRAGMENT_RECORDINGS");
                    Logger.log(TAG, "onGetItem: Tworzymy nowy fragment.");

                    // Odswiezamy liste plikow, jesli zostala oznaczona do odswiezenia:

                    if (appController.getRefreshFilesList()) {
                        Logger.log(TAG, "onGetItem: generujemy nowa liste z parametrem: " + appController.getStorageDir());
                        // The flag is cleared before refreshing, so each request triggers one
                        // refresh. The cast below requires the host to return a
                        // RecordingsActivityRootFragment for this tag.
                        appController.setRefreshFilesList(false);
                        ((RecordingsActivityRootFragment) fragment).refreshFilesList(appController.getStorageDir());
                    }

                    break;

                case 1:
                        fragment = mListener.onGetBaseFragment("TAG_FRAGMENT_MAIN");
                    break;

                case 2:
                        fragment = mListener.onGetBaseFragment("TAG_FRAGMENT_FEATURES");
                    break;
            }

            // Positions other than 0, 1 or 2 return null, but getCount keeps the pager within
            // those three.
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem, getPageTitle and the page listener's screen
            // names.
            return 3;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence cTitle = null;

            switch (position){
                case 0: cTitle = getText(R.string.fragment_recordings_title);
                    break;
                case 1: cTitle = getText(R.string.fragment_main_title);
                    break;
                case 2: cTitle = getText(R.string.fragment_features_title);
                    break;
            }
            return cTitle;
        }


    }
    /**
     * END OF MAIN PAGER ADAPTER
     */

    /**
     * INTERFACE LISTENER
     */
    public interface OnMainPagerFragmentListener {Fragment onGetBaseFragment(String tag);}



    /**
     * LIFECYCLE STEPS
     */
    public MainPagerFragment() {}


    public static MainPagerFragment newInstance() {
        return new MainPagerFragment();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appController is set again in onCreateView, so it is ready before the adapter or the
        // page restore reads it.
        appController = (AppController) getActivity().getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_pager, container, false);
        appController = (AppController) getActivity().getApplicationContext();

        // The child fragment manager makes this fragment, not the activity, the owner of the page
        // fragments.
        mPagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        mViewPager = (CustomViewPager) v.findViewById(R.id.main_pager);
        mTabStrip = (CustomTabStrip) v.findViewById(R.id.main_pager_tab_strip);

        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {



                String viewName = "";

                AppController appController = (AppController) getActivity().getApplication();
                // The position is stored as a string and parsed back in onCreateView; for example,
                // page 2 is saved as "2" and restored with setCurrentItem(2).
                appController.appPreferences.setCurrentValue("PAGER_MAIN_LAST_ACTIVE_PAGE", Integer.toString(position));

                mTracker  = appController.getDefaultTracker();

                switch (position) {
                    case 0: viewName =  "RECORDINGS"; break;
                    case 1: viewName = "MAIN"; break;
                    case 2: viewName = "FEATURES"; break;
                }
                // Screen names take the form View~MainPagerFragment(NAME); for example, selecting
                // position 1 sends View~MainPagerFragment(MAIN). An unmatched position leaves NAME
                // empty.
                mTracker.setScreenName("View~MainPagerFragment(" + viewName + ")");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Reads the page saved by onPageSelected, so the stored value has to parse as an integer.
        int activePage = Integer.valueOf(appController.appPreferences.getCurrentValue("PAGER_MAIN_LAST_ACTIVE_PAGE"));
        mViewPager.setCurrentItem(activePage);

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // REJESTRUJEMY INTERFEJS
        if (context instanceof OnMainPagerFragmentListener) {
            // A host that does not implement the listener fails here at attach time with a
            // RuntimeException.
            mListener = (OnMainPagerFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeaturesListFragmentListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so this fragment holds no reference to the detached activity.
        mListener = null;
    }





    public void setPagerLock(boolean toLock) {

        // Works only after onCreateView has assigned both views. Locking turns off swiping on the
        // pager and on its tab strip together.
        mViewPager.setSwipeable(!toLock);
        mTabStrip.setSwipeable(!toLock);
    }



    private void disableEnableControls(boolean enable, ViewGroup vg){
        // Walks the view tree depth-first and sets every descendant of vg, but not vg itself, to
        // the given enabled state.
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }


}

/*
 * Lists three features, effects, time recordings and geotags in that order, each row built from
 * string resources and the current status in the application's features manager and shown through
 * FeaturesListAdapter. Row clicks go to the host as the feature type; toggles arrive from the
 * adapter through onFeatureChanged and are forwarded to the host, which must implement
 * OnFeaturesListFragmentListener. onResume and refreshFeaturesList bring the rows back in line
 * with the features manager, and lockList enables or disables the whole list.
 */
package eu.renmetra.prorecord.activities.features;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.features.FeaturesOption;

import java.util.ArrayList;
import java.util.List;

public class FeaturesListFragment extends ListFragment implements OnFeatureChangeListener {

    private OnFeaturesListFragmentListener mListener;

    /**
     * The same list instance the adapter holds, so changing it and calling notifyDataSetChanged
     * updates the rows, and list positions match its indices.
     */
    private List<FeaturesListItem> mItems;
    private FeaturesListAdapter adapter;

    /**
     * Set in onCreateView and null before it, which lockList checks.
     */
    private ListView list;

    private View rootView;
    private AppController appController;




    public FeaturesListFragment() {
        // Do nothing
    }


    public static FeaturesListFragment newInstance() {
        return new FeaturesListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_features_list, container, false);
        // A ListFragment with its own layout needs a ListView whose id is android.R.id.list.
        list = (ListView) rootView.findViewById(android.R.id.list);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ładuj z bieżących obowiązujących parametrów aplikacji
        mItems = new ArrayList<FeaturesListItem>();
        getResources();

        // onCreate runs after onAttach, so getContext is available here.
        appController = (AppController)getContext().getApplicationContext();


        // Row order is fixed by these additions; each row's buttonState starts as the option's
        // status, which works because status codes and BUTTON_STATE constants share the values 1,
        // 2 and 3.
        FeaturesOption foEffects = appController.getFeaturesManager().get(FeaturesOption.TYPE_EFFECTS);
        mItems.add(new FeaturesListItem(
                getResources().getText(R.string.features_effects_title).toString(),
                getResources().getText(R.string.features_effects_short_description).toString(),
                FeaturesOption.TYPE_EFFECTS,
                foEffects.getStatus()));

        FeaturesOption foTimeRecordings = appController.getFeaturesManager().get(FeaturesOption.TYPE_TIME_RECORDINGS);
        mItems.add(new FeaturesListItem(
                getResources().getText(R.string.features_time_recordings_title).toString(),
                getResources().getText(R.string.features_time_recordings_short_description).toString(),
                FeaturesOption.TYPE_TIME_RECORDINGS,
                foTimeRecordings.getStatus()));

        FeaturesOption foGeoTags = appController.getFeaturesManager().get(FeaturesOption.TYPE_GEO_TAGS);
        mItems.add(new FeaturesListItem(
                getResources().getText(R.string.features_geotags_title).toString(),
                getResources().getText(R.string.features_geotags_short_description).toString(),
                FeaturesOption.TYPE_GEO_TAGS,
                foGeoTags.getStatus()));

        // The adapter gets this fragment as its change listener.
        adapter = new FeaturesListAdapter(getActivity(), mItems, this);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position maps straight into mItems because the adapter was built on this list.
        FeaturesListItem item = mItems.get(position);

        mListener.onFeatureSelected(item.itemType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFeaturesListFragmentListener) {
            mListener = (OnFeaturesListFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeaturesListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFeaturesListFragmentListener {
        void onFeatureSelected(int featureId); // Wybrano funkcjonalność z danym numerem ID
        void requestFragmentTitle(String fragmentTAG); // Wywołanie zmiany tytułu fragmentu
        void onFeatureChanged(int feature, FeaturesOption featureOption);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Copies each stored status into its row, picking up changes made elsewhere, e.g. a toggle
        // on the details screen.
        for(int i = 0; i < mItems.size(); i++) {
            FeaturesListItem item  = mItems.get(i);
            item.buttonState = appController.getFeaturesManager().get(item.itemType).getStatus();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFeatureChanged(int feature, FeaturesOption featureOption) {
        // Passes an adapter toggle on to the host activity unchanged.
        mListener.onFeatureChanged(feature, featureOption);
    }

    /**
     * Rebuilds the three rows inside the same list the adapter holds, so a notify is enough to
     * redraw; synchronized on the fragment.
     */
    public synchronized void refreshFeaturesList() {

        appController = (AppController)getContext().getApplicationContext();
        mItems.clear();
        FeaturesOption foEffects = appController.getFeaturesManager().get(FeaturesOption.TYPE_EFFECTS);
        mItems.add(new FeaturesListItem(
            getResources().getText(R.string.features_effects_title).toString(),
            getResources().getText(R.string.features_effects_short_description).toString(),
            FeaturesOption.TYPE_EFFECTS,
            foEffects.getStatus()));

        FeaturesOption foTimeRecordings = appController.getFeaturesManager().get(FeaturesOption.TYPE_TIME_RECORDINGS);
        mItems.add(new FeaturesListItem(
            getResources().getText(R.string.features_time_recordings_title).toString(),
            getResources().getText(R.string.features_time_recordings_short_description).toString(),
            FeaturesOption.TYPE_TIME_RECORDINGS,
            foTimeRecordings.getStatus()));

        FeaturesOption foGeoTags = appController.getFeaturesManager().get(FeaturesOption.TYPE_GEO_TAGS);
        mItems.add(new FeaturesListItem(
            getResources().getText(R.string.features_geotags_title).toString(),
            getResources().getText(R.string.features_geotags_short_description).toString(),
            FeaturesOption.TYPE_GEO_TAGS,
            foGeoTags.getStatus()));

        // The adapter is null until onCreate has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mListener != null) {
            mListener.requestFragmentTitle("TAG_FRAGMENT_FEATURES");
        }
    }

    /**
     * Zablokuj lub odblokuj opcje dostępne na formatce i jej dzieciach
     */
    public void lockList(boolean toLock) {
        // Children are switched first, then the list itself; toLock true disables everything,
        // false enables everything.
        if (list != null) {
            disableEnableControls(!toLock, list);
            list.setEnabled(toLock ? false : true);
        }
    }

    /**
     * Zablokowanie listy to zablokowanie wszystkich elementów
     * @param enable
     * @param vg
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        // Recurses depth-first into nested groups so buttons inside row layouts change as well.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }
}

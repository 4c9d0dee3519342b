package eu.renmetra.prorecord.activities.recordings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displaying the list of saved recordings.
 *
 * The list is loaded in a background worker from the recordings directory,
 * using the cache kept by the host activity, and the refreshed cache is handed back to it.
 */

public class RecordingsActivityRootFragment extends ListFragment implements RecordingsAdapter.PopupMenuItemClickListener {

    private static final String
            TAG = RecordingsActivityRootFragment.class.getSimpleName();

    /**
     * Directory path to get recordings items
     */
    private String recordingsDir;

    /**
     * Items shown on the list
     */
    private final ArrayList<RecordingsItem> itemsList = new ArrayList<>();

    private List<String> namesList;

    /**
     * Adapter backed by the items list
     */
    private RecordingsAdapter recordingsAdapter;

    /**
     * Flag to control list state
     */
    private volatile boolean listIsUpdating = false;

    /**
     * Outlet for caller activity
     */
    private OnRecordingsListInteractionListener mListener;

    /**
     * View of list
     */
    private ListView listView;

    /**
     * Set in onAttach. refreshFilesList and the loader callback check it for null before touching
     * the UI.
     */
    private Activity activity;

    /**
     * Main application controller
     */
    private AppController appController;

    /**
     * Evaluated on return of creating view
     */
    private View rootView;
    /**
     * Points to the same list view as listView. lockList works through this reference.
     */
    private ListView list;
    private RelativeLayout contentView;
    private LinearLayout loaderView;

    /**
     * Factory with no params
     * @return Instance of the fragment
     */
    public static RecordingsActivityRootFragment newInstance() {
        return new RecordingsActivityRootFragment();
    }

    /**
     * Default constructor
     */
    public RecordingsActivityRootFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Only stores the path. The new directory is read by the next getFilesList call.
     */
    public void onUpdateStorageDir(String storageDir) {
        this.recordingsDir = storageDir;
    }

    public String getActualStorageDir() {
        return this.recordingsDir;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * onAttach has already run, so appController is set when this reads the storage directory.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Instantiate layout
        rootView = inflater.inflate(R.layout.fragment_recordings, container, false);

        Logger.log(TAG, "onCreateView call");

        listView = (ListView) rootView.findViewById(android.R.id.list);
        list = (ListView) rootView.findViewById(android.R.id.list);

        contentView = (RelativeLayout) rootView.findViewById(R.id.contentView);
        loaderView = (LinearLayout) rootView.findViewById(R.id.loaderView);
        contentView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);

        // The adapter is backed by itemsList itself. Changes to that list appear after
        // notifyDataSetChanged.
        recordingsAdapter = new RecordingsAdapter(rootView.getContext(), itemsList, this);

        // Fill main array adapter
        onUpdateStorageDir(appController.getStorageDir());
        Logger.log(TAG, "Recordings - tworzenie listy w onCreateView");
        // Every new view starts a load, unless one is already running.
        getFilesList();

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Logger.log(TAG, "Kliknieto item");
        String sFileName = recordingsAdapter.getItem(position).getsDisplayName();
        String sFileURI = recordingsAdapter.getItem(position).getsFileUri();
        mListener.onRecordingSelected(sFileName, sFileURI);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails with ClassCastException.
        if (context instanceof OnRecordingsListInteractionListener) {
            mListener = (OnRecordingsListInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnRecordingsListInteractionListener.");
        }
        activity = getActivity();
        // Assumes the application object is an AppController.
        appController = (AppController) activity.getApplicationContext();
        Logger.log(TAG, "OnFragment ATTACH");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The loader callback checks for null, so a load that finishes after detach does not reach
        // the host cache.
        mListener = null;
    }

    /**
     * Callbacks the host activity has to implement.
     */
    public interface OnRecordingsListInteractionListener {
        void onRecordingSelected(String recordingTitle, String fileTitle);
        void onShowDeleteDialog(String recordingFilePath);
        void onShowShareDialog(String recordingFilePath);
        List<RecordingsItem> getFilesListCache();
        void updateFilesListCache(List<RecordingsItem> recordingsList);
        void clearFilesListCache();
        void requestFragmentTitle(String fragmentTag);
    }

    @Override
    public void onItemDeleteAction(String sFileUri) {
        mListener.onShowDeleteDialog(sFileUri);
    }

    @Override
    public void onItemShareAction(String sFileUri) {
        mListener.onShowShareDialog(sFileUri);
    }

    /**
     * Removes only the first item whose URI matches. With no match, nothing changes and the
     * adapter is not notified. It is synchronized with getFilesList on this fragment.
     */
    public synchronized void removeFileFromList(String sFileUri) {
        int indexToRemove = -1;

        // Find file URI on the list
        for (int i = 0; i < itemsList.size(); i++) {
            if (sFileUri.contentEquals(itemsList.get(i).getsFileUri())) {
                indexToRemove = i;
                break;
            }
        }

        // If found
        if (indexToRemove > -1) {
            itemsList.remove(indexToRemove);
            recordingsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Create list for the fragment
     * Fills the items list in a background worker and passes the loaded cache
     * back to the main activity
     *
     */
    protected synchronized void getFilesList() {

        // Only one worker runs at a time. A call made during a load is dropped rather than queued.
        if (!listIsUpdating) {
            listIsUpdating = true;

            Logger.log(TAG, "Lista plikow - prosba o liste");

            contentView.setVisibility(View.GONE);
            loaderView.setVisibility(View.VISIBLE);

            // Cache kept by the host activity
            final List<RecordingsItem> cachedList = mListener.getFilesListCache();

            // Given the application context and a copy of the adapter's itemsList, plus the cache
            // read just above. Only the UI thread below changes the adapter's list.
            ListLoaderWorker listLoaderWorker = new ListLoaderWorker(
                    getContext().getApplicationContext(),
                    recordingsDir,
                    new ArrayList<RecordingsItem>(itemsList),
                    cachedList);

            listLoaderWorker.setOnListLoadedListener(new ListLoaderWorker.OnListLoadedListener() {
                @Override
                public void onListLoaded(List<RecordingsItem> cachedList) {

                    // The callback arrives off the UI thread, so view and adapter work is posted
                    // to the activity.
                    if (activity != null) {
                        // This allows to run code in UI thread
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                Logger.log(TAG, "onListLoaded.");

                                // A null cache leaves the host cache and the list untouched.
                                if (cachedList != null) {
                                    itemsList.clear();
                                    itemsList.addAll(cachedList);
                                    if (mListener != null) {
                                        mListener.updateFilesListCache(cachedList);
                                    }
                                }

                                Logger.log(TAG, "Lista plikow - powiadomienie adaptera.");

                                recordingsAdapter.notifyDataSetChanged();
                                // Attaches the adapter on the first load. Later calls reattach the
                                // same adapter.
                                setListAdapter(recordingsAdapter);
                                // Cleared only here, on the UI thread after the adapter is
                                // notified, so the next load cannot start mid-update.
                                listIsUpdating = false;

                                contentView.setVisibility(View.VISIBLE);
                                loaderView.setVisibility(View.GONE);

                            }
                        });
                    }

                }
            });

            // A plain thread, not tied to the fragment lifecycle.
            new Thread(listLoaderWorker).start();

        } else {
            Logger.log(TAG, "Lista plikow - wlasnie sie aktualizuje - anulowano zadanie");
        }

    }

    /**
     * Clears the host cache before reloading. If a load is already running, the new directory is
     * stored but no reload happens. When not attached, nothing is done.
     */
    public synchronized void refreshFilesList(String storageDir) {
        Logger.log(TAG, "refreshFilesList storageDir: " + storageDir);
        // activity stays set after onDetach; mListener is cleared there.
        if (mListener != null) {
            Logger.log(TAG, "RefreshFilesList call");
            onUpdateStorageDir(storageDir);
            mListener.clearFilesListCache();
            getFilesList();
        } else {
            Logger.log(TAG, "onRefreshFilesList: fragment nie jest attached");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Asks the host for a title only when the page becomes visible and the fragment is
        // attached.
        if (isVisibleToUser){
            if (mListener != null) {
                mListener.requestFragmentTitle("TAG_FRAGMENT_RECORDINGS");
            }

        }
    }

    /**
     * Disables the list and every row view under it. Does nothing before the view exists.
     */
    public void lockList(boolean lock) {
        if (list != null) {
            disableEnableControls(!lock, list);
            list.setEnabled(!lock);
        }
    }

    /**
     * Recurses into nested groups so every descendant view gets the same state.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

}

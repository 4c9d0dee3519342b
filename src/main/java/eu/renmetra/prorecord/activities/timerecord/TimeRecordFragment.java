package eu.renmetra.prorecord.activities.timerecord;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link TimeRecordFragment.OnTimeRecordingsListener} interface
 * to handle interaction events.
 * Use the {@link TimeRecordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimeRecordFragment extends ListFragment implements TimeRecordListAdapter.OnDeleteItemListener {

    /**
     * Lists scheduled time recordings and routes add and delete requests to the host activity.
     */
    private static final String TAG = "TimeRecordFragment";

    private OnTimeRecordingsListener mListener;

    private TimeRecordingsManager recordingsManager;

    private List<TimeRecordingsItem> itemsList;

    private TimeRecordListAdapter listAdapter;

    private View v;

    private FragmentActivity activity;

    private AppController appController;

    /**
     * Factory method for this fragment class.
     */
    public static  TimeRecordFragment newInstance() {
        return new TimeRecordFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TimeRecordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager created here is closed in onDetach. Tasks are loaded before onCreateView
        // builds the adapter on this list.
        recordingsManager = new TimeRecordingsManager(getContext());
        itemsList = recordingsManager.getTasks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout containing the list and the add button.
        v = inflater.inflate(R.layout.fragment_time_record, container, false);

        // This fragment receives the adapter's delete clicks through OnDeleteItemListener.
        listAdapter = new TimeRecordListAdapter(v.getContext(), itemsList, this);
        setListAdapter(listAdapter);

        Button btnAdd = (Button) v.findViewById(R.id.btnAddTimeRecording);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowAddItemDialog();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails immediately.
        if (context instanceof OnTimeRecordingsListener) {
            mListener = (OnTimeRecordingsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTimeRecordingsListener");
        }
        // Kept so that onDeleteConfirmed can reach the application context and system services.
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        this.recordingsManager.closeManager();
    }

    /**
     * This method is called from activity to update content of the list.
     * User adds new task in Dialog.
     */
    public void onUpdateList() {
        itemsList = this.recordingsManager.loadData();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * When user click delete button, this method is called from adapter.
     * @param id item to remove
     */
    @Override
    public void onDeleteItem(int id) {
        Logger.log(TAG, "Usuwamy item z id:" + id);
        // Deleting an active task needs confirmation through the host's dialog. Other tasks are
        // removed at once.
        if (recordingsManager.isTaskActive(id)) {
            Logger.log(TAG, "Zadanie jest aktywne.");
            mListener.onShowDeleteActiveDialog(id);
        } else {
            onDeleteConfirmed(id);
        }
    }

    /**
     * Method is called from Activity when delete operation is
     * confirmed.
     * @param taskId task to remove
     */
    public void onDeleteConfirmed(int taskId) {
        // A separate manager is opened just for this deletion and closed right after it.
        TimeRecordingsManager trm = new TimeRecordingsManager(activity.getApplicationContext());
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // taskId is used here as the index into the task list.
        TimeRecordingsItem task = trm.getTasks().get(taskId);
        // There is one alarm notification id per weekday, 0 to 6. Ids of 0 or below mean none is
        // set, and those are skipped.
        for (int i=0; i<7; i++) {
            if (task.getAlarmNotificationIdForDay(i) > 0)
                mNotificationManager.cancel(task.getAlarmNotificationIdForDay(i));
        }

        trm.remove(taskId);
        trm.closeManager();
        // Refreshes the list last, so it is redrawn after the removal.
        onUpdateList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If we are becoming visible, then...
        if (isVisibleToUser && this.mListener != null) {
            mListener.requestFragmentTitle("TAG_FRAGMENT_TIME_RECORDINGS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen as "View~TimeRecordFragment" each time the fragment resumes.
        AppController application = (AppController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("View~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private Tracker mTracker;

    public interface OnTimeRecordingsListener {
        void onShowAddItemDialog();
        void onShowDeleteActiveDialog(int taskId);
        void requestFragmentTitle(String tag);
    }

}

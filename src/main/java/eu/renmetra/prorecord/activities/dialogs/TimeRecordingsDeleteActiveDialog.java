/*
 * Confirms removal of one scheduled recording, identified by the task id that newInstance stores
 * in the arguments and onCreate reads back. Delete passes that id to the host activity through the
 * listener bound in onAttach, while Cancel only closes the dialog and does not call the host. The
 * dialog never deletes anything itself.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * Asks before an active scheduled recording is deleted. Delete hands the task id back through
 * OnTimeRecordingsDeleteActiveListener (the host dismisses the dialog); Cancel closes it here.
 */
public class TimeRecordingsDeleteActiveDialog extends DialogFragment {
    private static final String TAG = "TimeRecordingsDeleteActiveDialog";
    private static final String PARAM_TASK_ID = "PARAM_TASK_ID";
    /**
     * Restored from the arguments in onCreate. It stays 0 when no arguments were set, and the host
     * then receives 0 on Delete.
     */
    private int taskId;
    private OnTimeRecordingsDeleteActiveListener mListener;

    public TimeRecordingsDeleteActiveDialog() {

    }

    /**
     * Storing the id in the arguments keeps it across fragment recreation, which a field set from
     * outside would not survive.
     */
    public static TimeRecordingsDeleteActiveDialog newInstance(int taskId) {
        TimeRecordingsDeleteActiveDialog dialog = new TimeRecordingsDeleteActiveDialog();

        Bundle args = new Bundle();
        args.putInt(PARAM_TASK_ID, taskId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            taskId = getArguments().getInt(PARAM_TASK_ID);
            Logger.log(TAG, "Fragment params (taskId): " + taskId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_time_recordings_delete_active, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_delete_active_title));

        Button btnDelete = v.findViewById(R.id.btnDeleteActiveConfirm);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the id read in onCreate as it is; for example, a dialog made by
                // newInstance(12) reports 12.
                mListener.onConfirmDeleteActive(taskId);
            }
        });

        Button btnCancel = v.findViewById(R.id.btnDeleteActiveCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The host is not called, so the task is left as it was.
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTimeRecordingsDeleteActiveListener) {
            mListener = (OnTimeRecordingsDeleteActiveListener) context;
        } else {
            // A host without the interface fails here, on attach.
            throw new RuntimeException(context.toString() + " must implement OnTimeRecordingsDeleteActiveListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full width with content height, applied in onStart once the window exists.
            getDialog().getWindow().setLayout(width, height);
        }
    }

    public interface OnTimeRecordingsDeleteActiveListener {
        void onConfirmDeleteActive(int taskId);
    }
}

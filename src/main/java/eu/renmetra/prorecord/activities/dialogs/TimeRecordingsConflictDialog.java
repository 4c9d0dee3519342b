/*
 * Shows one of two fixed messages about a rejected schedule, chosen by an int that newInstance
 * puts into the fragment arguments and onCreate reads back. Because the value is kept in the
 * arguments rather than passed to a constructor, the framework can recreate the dialog with the
 * same message. Its only button dismisses it.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * Explains why a scheduled recording was not added. It has no listener; OK closes it.
 */
public class TimeRecordingsConflictDialog extends DialogFragment {
    private static final String TAG = "TimeRecordingsConflictDialog";
    private static final String PARAM_TYPE = "PARAM_TYPE";

    /**
     * The new task overlaps an existing one.
     */
    private static final int TYPE_OVERLAP = 1;
    /**
     * The end time is not after the start time.
     */
    private static final int TYPE_END_NOT_AFTER_START = 2;

    /**
     * Stays 0 when the dialog is created without arguments, and the switch in onCreateView treats
     * 0 like an overlap.
     */
    private int type;

    public TimeRecordingsConflictDialog() {

    }

    /**
     * Use this instead of the empty constructor, because it is the only path that sets PARAM_TYPE;
     * for example, newInstance(2) later shows the end-time message.
     */
    public static TimeRecordingsConflictDialog newInstance(int type) {
        TimeRecordingsConflictDialog dialog = new TimeRecordingsConflictDialog();

        Bundle args = new Bundle();
        args.putInt(PARAM_TYPE, type);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(PARAM_TYPE);
            Logger.log(TAG, "Fragment params (type): " + type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_time_recordings_conflict, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_conflict_title));

        TextView textMessage = v.findViewById(R.id.conflictMessage);
        // Any value other than 2 lands on the overlap text; for example, 1, 0 and 7 all show
        // dialog_conflict_overlap.
        switch (type) {
            case TYPE_END_NOT_AFTER_START:
                textMessage.setText(getResources().getText(R.string.dialog_conflict_end_time));
                break;
            case TYPE_OVERLAP:
            default:
                textMessage.setText(getResources().getText(R.string.dialog_conflict_overlap));
                break;
        }

        Button btnOk = v.findViewById(R.id.btnConflictOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full width with content height, set in onStart once the window exists.
            getDialog().getWindow().setLayout(width, height);
        }
    }
}

/*
 * Runs a three-step dialog that collects a start time, an end time and a set of weekdays into one
 * TimeRecordingsItem and hands it to the host activity. The host must implement
 * OnAddTimeRecordingDialogListener, which onAttach checks, and every confirm or cancel goes
 * through it. Each Next button hides one step panel, fades in the next and switches the dialog
 * title. Weekday toggles write into currentSettings as soon as they are clicked, while the two
 * pickers are read only when Done is pressed, which then returns the dialog to step one and passes
 * currentSettings to the listener.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordingsItem;
import eu.renmetra.prorecord.core.AppController;

@SuppressWarnings("FieldCanBeLocal")
public class AddTimeRecordingDialog extends DialogFragment {
    private static final String TAG = "AddTimeReordingDialog";

    private AppController appController;
    private Activity activity;
    private OnAddTimeRecordingDialogListener mListener;
    private Button btnApply;
    private Button btnCancel;

    private ViewGroup mainView;
    private Fade mFadeIn;
    private Fade mFadeOut;

    private View v;
    private ToggleButton btnWeekToggleSun;
    private ToggleButton btnWeekToggleMon;
    private ToggleButton btnWeekToggleTue;
    private ToggleButton btnWeekToggleWed;
    private ToggleButton btnWeekToggleThu;
    private ToggleButton btnWeekToggleFri;
    private ToggleButton btnWeekToggleSat;
    private TimePicker startPicker;
    private TimePicker stopPicker;

    /**
     * A single item is reused for the dialog's lifetime: the listener receives this same instance
     * on every confirm, and this class never clears it, so days and times from a previous pass
     * stay set until changed.
     */
    protected final TimeRecordingsItem currentSettings = new TimeRecordingsItem();

    public AddTimeRecordingDialog() {

    }

    public static AddTimeRecordingDialog newInstance() {
        return new AddTimeRecordingDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dialog_add_time_recording, container, false);

        mainView = v.findViewById(R.id.mainView);
        mFadeIn = new Fade(Fade.IN);

        // The title shown for the start-time step; each step change below replaces it, and Done
        // sets it back to this text.
        getDialog().setTitle(getResources().getText(R.string.dialog_add_time_recording_start_time));

        final LinearLayout step1 =  v.findViewById(R.id.step1);
        final LinearLayout step2 =  v.findViewById(R.id.step2);
        final LinearLayout step3 =  v.findViewById(R.id.step3);

        startPicker =  v.findViewById(R.id.startTimePicker);
        // Both pickers use 24-hour mode, so getCurrentHour yields 0 to 23 directly, with no AM/PM
        // split.
        startPicker.setIs24HourView(true);

        stopPicker = v.findViewById(R.id.endTimePicker);
        stopPicker.setIs24HourView(true);

        Button btnStep1Next = v.findViewById(R.id.btnStep1Next);
        btnStep1Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The outgoing panel is hidden before beginDelayedTransition captures the scene,
                // so it vanishes at once and only the incoming panel's appearance is animated by
                // the fade.
                step1.setVisibility(View.GONE);
                TransitionManager.beginDelayedTransition(mainView, mFadeIn);
                step2.setVisibility(View.VISIBLE);
                getDialog().setTitle(getResources().getText(R.string.dialog_add_time_recording_end_time));
            }
        });

        Button btnStep2Next = v.findViewById(R.id.btnStep2Next);
        btnStep2Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                step2.setVisibility(View.GONE);
                TransitionManager.beginDelayedTransition(mainView, mFadeIn);
                step3.setVisibility(View.VISIBLE);
                getDialog().setTitle(getResources().getText(R.string.dialog_add_time_recording_week_days));
            }
        });

        Button btnStep3Done = v.findViewById(R.id.btnStep3Done);
        btnStep3Done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pickers are read only here, so moving them and then cancelling leaves the
                // times in currentSettings unchanged; an end earlier than the start, for example
                // 22:00 to 06:00, is passed on as is.
                currentSettings.setStartHour(startPicker.getCurrentHour());
                currentSettings.setStartMin(startPicker.getCurrentMinute());
                currentSettings.setEndHour(stopPicker.getCurrentHour());
                currentSettings.setEndMin(stopPicker.getCurrentMinute());
                // The dialog goes back to step one before the listener is notified, but the
                // toggles keep their checked state and currentSettings keeps its days.
                step3.setVisibility(View.GONE);
                TransitionManager.beginDelayedTransition(mainView, mFadeIn);
                step1.setVisibility(View.VISIBLE);
                getDialog().setTitle(getResources().getText(R.string.dialog_add_time_recording_start_time));
                mListener.onConfirmAdd(currentSettings);
            }
        });

        // Each step has its own cancel button, and all three only notify the listener; none of
        // them dismisses the dialog or resets currentSettings here.
        Button cancel1 = v.findViewById(R.id.btnDialogCancel1);
        cancel1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancelAdd();
            }
        });

        Button cancel2 = v.findViewById(R.id.btnDialogCancel2);
        cancel2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancelAdd();
            }
        });

        Button cancel3 = v.findViewById(R.id.btnDialogCancel3);
        cancel3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onCancelAdd();
            }
        });

        // Day indices: 0 = Monday ... 6 = Sunday
        btnWeekToggleMon = v.findViewById(R.id.btnWeekMon);
        btnWeekToggleMon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ToggleButton flips its checked state before it runs the click listener, so
                // isChecked is already the new state.
                currentSettings.setDay(0, btnWeekToggleMon.isChecked());
                logSetDays(currentSettings);
            }
        });

        btnWeekToggleTue = v.findViewById(R.id.btnWeekTue);
        btnWeekToggleTue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentSettings.setDay(1, btnWeekToggleTue.isChecked());
                logSetDays(currentSettings);
            }
        });

        btnWeekToggleWed = v.findViewById(R.id.btnWeekWed);
        btnWeekToggleWed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentSettings.setDay(2, btnWeekToggleWed.isChecked());
                logSetDays(currentSettings);
            }
        });

        btnWeekToggleThu = v.findViewById(R.id.btnWeekThu);
        btnWeekToggleThu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentSettings.setDay(3, btnWeekToggleThu.isChecked());
                logSetDays(currentSettings);
            }
        });

        btnWeekToggleFri = v.findViewById(R.id.btnWeekFri);
        btnWeekToggleFri.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentSettings.setDay(4, btnWeekToggleFri.isChecked());
                logSetDays(currentSettings);
            }
        });

        btnWeekToggleSat = v.findViewById(R.id.btnWeekSat);
        btnWeekToggleSat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentSettings.setDay(5, btnWeekToggleSat.isChecked());
                logSetDays(currentSettings);
            }
        });

        btnWeekToggleSun = v.findViewById(R.id.btnWeekSun);
        btnWeekToggleSun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentSettings.setDay(6, btnWeekToggleSun.isChecked());
                logSetDays(currentSettings);
            }
        });

        return v;
    }

    /**
     * Builds one "| " segment per day index, 0 to 6 in order, so Monday's value comes first and
     * Sunday's last whatever the button order in the layout, then logs the line under TAG.
     */
    private void logSetDays(TimeRecordingsItem currentSettings) {
        String logMsg = "";
        for (int i = 0; i < 7; i++) {
            logMsg += "| " + currentSettings.getDay(i);
        }

        Logger.log(TAG, logMsg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that lacks the listener interface fails at once with a
        // RuntimeException, so the click handlers can rely on mListener while the fragment stays
        // attached.
        if (context instanceof OnAddTimeRecordingDialogListener) {
            mListener = (OnAddTimeRecordingDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAddTimeRecordingDialogListener");
        }

        appController = (AppController) getActivity().getApplication();
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the old activity; the next
        // onAttach sets it again.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown as an embedded view rather than as a
        // dialog, and then the window sizing is skipped.
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Wrap content in both directions sizes the dialog window to the step panel that is
            // showing.
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * onConfirmAdd receives currentSettings itself rather than a copy, and onCancelAdd is called
     * from any of the three cancel buttons.
     */
    public interface OnAddTimeRecordingDialogListener {
        void onConfirmAdd(TimeRecordingsItem settings);
        void onCancelAdd();
    }
}

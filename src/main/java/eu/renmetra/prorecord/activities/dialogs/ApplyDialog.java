package eu.renmetra.prorecord.activities.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * "Applying effect…" progress shown while the service processes an effect. It has no buttons and
 * no listener: the host makes it not cancelable and dismisses it when the effect is applied.
 */
public class ApplyDialog extends DialogFragment {
    private static final String TAG = "ApplyDialog";

    public ApplyDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_apply, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_apply_title));
        Logger.log(TAG, "Applying effect");
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }
}

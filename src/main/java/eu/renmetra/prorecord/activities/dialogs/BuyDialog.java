/*
 * Drives a purchase prompt whose body moves from a spinner to either a price with a Buy button or
 * an error text. newInstance puts the feature type in the arguments, onCreate reads it back, and
 * onCreateView builds the views and calls showState once. updatePrice and showErrorScreen change
 * only state, price and errorCode and then call showState, so a result that arrives before
 * onCreateView, or after onDestroyView, is held and drawn the next time views exist. onAttach
 * requires the host activity to implement OnBuyDialogListener and onDetach drops it.
 */
package eu.renmetra.prorecord.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;

/**
 * Offers a paid feature. It opens in a loading state; the host then calls updatePrice or
 * showErrorScreen, possibly from another thread, so both are posted to the main looper and the
 * state is kept in fields until the views exist. Buy hands the feature type to the host through
 * OnBuyDialogListener; Buy, Cancel and Close all close the dialog itself.
 */
public class BuyDialog extends DialogFragment {
    private static final String TAG = "BuyDialog";
    private static final String PARAM_FEATURE_TYPE = "PARAM_FEATURE_TYPE";

    /**
     * Display states; showState makes visible only the views that belong to the current one, and
     * the Cancel button stays visible in all three.
     */
    private static final int STATE_LOADING = 0;
    private static final int STATE_PRICE = 1;
    private static final int STATE_ERROR = 2;

    /**
     * Error codes as the host passes them: 1 price JSON, 2 server or no account, 3 unknown.
     */
    private static final int ERROR_PRICE_JSON = 1;
    private static final int ERROR_SERVER = 2;
    /**
     * No case in showState names this value, so it reaches the default branch, as does any other
     * code the host passes, for example 7.
     */
    private static final int ERROR_UNKNOWN = 3;

    private OnBuyDialogListener mListener;
    private int featureType;

    /**
     * Only featureType comes back from the arguments when the fragment is re-created; these three
     * fields start again at loading, null and 0.
     */
    private int state = STATE_LOADING;
    private String price;
    private int errorCode;

    /**
     * Null whenever no view hierarchy exists; showState treats that as the signal to draw nothing.
     */
    private View loadingView;
    private TextView textPrice;
    private TextView textError;
    private Button btnBuy;
    private Button btnCancel;

    public BuyDialog() {

    }

    /**
     * The feature type travels in the arguments Bundle, which the system restores when it
     * re-creates the fragment through the empty constructor.
     */
    public static BuyDialog newInstance(int featureType) {
        BuyDialog dialog = new BuyDialog();

        Bundle args = new Bundle();
        args.putInt(PARAM_FEATURE_TYPE, featureType);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments featureType stays 0, which matches no case in onCreateView.
            featureType = getArguments().getInt(PARAM_FEATURE_TYPE);
            Logger.log(TAG, "Fragment params (featureType): " + featureType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_buy, container, false);
        getDialog().setTitle(getResources().getText(R.string.dialog_buy_title));

        TextView textFeatureName = v.findViewById(R.id.buyFeatureName);
        // Only 1, 3 and 4 have a name string here; any other value, such as 2, leaves the TextView
        // with the text it was inflated with.
        switch (featureType) {
            case 1:
                textFeatureName.setText(getResources().getText(R.string.features_geotags_title));
                break;
            case 3:
                textFeatureName.setText(getResources().getText(R.string.features_time_recordings_title));
                break;
            case 4:
                textFeatureName.setText(getResources().getText(R.string.features_effects_title));
                break;
            default:
                break;
        }

        loadingView = v.findViewById(R.id.buyLoadingView);
        textPrice = v.findViewById(R.id.buyPrice);
        textError = v.findViewById(R.id.buyErrorText);

        btnBuy = v.findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log(TAG, "Buy confirmed for feature: " + featureType);
                // The listener is copied before dismiss, so the call below does not read mListener
                // after the dialog has started to close and onDetach may have set it to null.
                OnBuyDialogListener listener = mListener;
                dismiss();
                if (listener != null) {
                    listener.onConfirmBuy(featureType);
                }
            }
        });

        btnCancel = v.findViewById(R.id.btnBuyCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Draws whatever state was set before the views existed, for example a price delivered
        // while the dialog was still being created.
        showState();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these cleared, a later updatePrice or showErrorScreen only stores the new state
        // instead of touching views that are no longer shown.
        loadingView = null;
        textPrice = null;
        textError = null;
        btnBuy = null;
        btnCancel = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBuyDialogListener) {
            mListener = (OnBuyDialogListener) context;
        } else {
            // Fails at attach time if the host cannot receive the Buy answer, rather than at the
            // first click.
            throw new RuntimeException(context.toString() + " must implement OnBuyDialogListener");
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
            getDialog().getWindow().setLayout(width, height);
        }
    }

    /**
     * A null price means the store does not offer the item; it is shown as an unknown error.
     */
    public void updatePrice(final String itemPrice) {
        // A new Handler on the main looper for each call; the Runnable runs on the UI thread, so
        // fields and views are changed only there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "Price: " + itemPrice);
                // updatePrice(null) gives errorCode 3, the unknown-error text and a Close button;
                // updatePrice("1.99") stores the string and shows it through the dialog_buy_price
                // format with Buy visible.
                if (itemPrice == null) {
                    errorCode = ERROR_UNKNOWN;
                    state = STATE_ERROR;
                } else {
                    price = itemPrice;
                    state = STATE_PRICE;
                }
                showState();
            }
        });
    }

    public void showErrorScreen(final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "Error screen: " + code);
                // The code is stored as given; only 1 and 2 get their own message.
                errorCode = code;
                state = STATE_ERROR;
                showState();
            }
        });
    }

    /**
     * Applies the current state to the views; does nothing while they do not exist.
     */
    private void showState() {
        // All five are set together in onCreateView and cleared together in onDestroyView, so this
        // check covers both the before and the after case.
        if (loadingView == null || textPrice == null || textError == null || btnBuy == null || btnCancel == null) {
            return;
        }

        loadingView.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        textPrice.setVisibility(state == STATE_PRICE ? View.VISIBLE : View.GONE);
        btnBuy.setVisibility(state == STATE_PRICE ? View.VISIBLE : View.GONE);
        textError.setVisibility(state == STATE_ERROR ? View.VISIBLE : View.GONE);

        if (state == STATE_PRICE) {
            textPrice.setText(getString(R.string.dialog_buy_price, price));
        }

        if (state == STATE_ERROR) {
            switch (errorCode) {
                case ERROR_PRICE_JSON:
                    textError.setText(getResources().getText(R.string.dialog_buy_error_price));
                    break;
                case ERROR_SERVER:
                    textError.setText(getResources().getText(R.string.dialog_buy_error_server));
                    break;
                default:
                    textError.setText(getResources().getText(R.string.dialog_buy_error_unknown));
                    break;
            }
            // In the error state Buy is hidden, so the one remaining button reads Close; a later
            // price switches it back to Cancel.
            btnCancel.setText(getResources().getText(R.string.dialog_button_close));
        } else {
            btnCancel.setText(getResources().getText(R.string.dialog_button_cancel));
        }
    }

    /**
     * Implemented by the host activity; it receives the same featureType that was given to
     * newInstance.
     */
    public interface OnBuyDialogListener {
        void onConfirmBuy(int featureType);
    }
}

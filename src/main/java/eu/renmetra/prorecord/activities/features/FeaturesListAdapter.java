/*
 * Binds FeaturesListItem rows to the features_list_item layout through a ViewHolder kept in each
 * row's tag, and turns each row's button into a toggle. A click looks up the option in the
 * application's features manager by the row's type, flips its status with the same rule as the
 * details screen, writes and saves preferences, sends all features of the active account to the
 * server, stores the resulting button state in the row item and reports the change to the
 * OnFeatureChangeListener given to the constructor. Because the state is written back into the
 * item, the row draws the right state on its next getView.
 */
package eu.renmetra.prorecord.activities.features;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.features.FeaturesOption;
import eu.renmetra.prorecord.core.servercomms.ServerController;

import java.util.List;

public class FeaturesListAdapter extends ArrayAdapter<FeaturesListItem> {

    private static final String TAG = "FeaturesListAdapter";

    protected Context context;
    /**
     * Cast from the application context, so the app's application class must be AppController.
     */
    protected AppController appController;

    /**
     * Receives every toggle; the list fragment passes itself here.
     */
    private OnFeatureChangeListener featureChangeListener;

    public FeaturesListAdapter(Context context, List<FeaturesListItem> items, OnFeatureChangeListener featureChangeListener) {
        super(context, R.layout.features_list_item, items);
        this.context = context;
        this.appController = (AppController)context.getApplicationContext();
        this.featureChangeListener = featureChangeListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Views are inflated and looked up only for new rows; recycled rows get their holder back
        // from the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.features_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView)convertView.findViewById(R.id.textName);
            viewHolder.tvDescription = (TextView)convertView.findViewById(R.id.textDescription);
            viewHolder.toggleButton = (Button)convertView.findViewById(R.id.toggleButton);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final FeaturesListItem item = getItem(position);
        viewHolder.tvName.setText(item.itemName);
        viewHolder.tvDescription.setText(item.itemDescription);
        viewHolder.itemType = item.itemType;

        // The button is drawn from the item's stored state, not from the features manager.
        setButtonState(viewHolder.toggleButton, item);

        // The listener is set again on every bind so that a recycled button acts on the row it now
        // shows, using the captured position.
        viewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FeaturesListItem item = getItem(position);

                FeaturesOption itemOption = appController.getFeaturesManager().get(item.itemType);
                Logger.log(TAG, "Kliknieto przycisk typu " + item.itemType);
                // Status 2 becomes 1, 1 and 3 become 2, and any other status also asks for 2.
                int statusToSet = 2;
                switch(itemOption.getStatus()) {
                    case 1:
                        statusToSet = 2;
                        break;
                    case 2:
                        statusToSet = 1;
                        break;
                    case 3:
                        statusToSet = 2;
                        break;
                    default:
                        break;
                }
                int retStatus = itemOption.setStatus(statusToSet);
                Logger.log(TAG, itemOption.toString());
                Logger.log(TAG, appController.getFeaturesManager().get(item.itemType).toString());
                // A failed write is only printed; saving and the server update still run.
                try {
                    appController.getFeaturesManager().writeFeaturesToPreferences();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                appController.appPreferences.savePreferences();
                featuresServerPersistAll();

                // A returned status outside 1 to 3 leaves item.buttonState unchanged.
                switch(retStatus) {
                    case 1:
                        item.buttonState = FeaturesListItem.BUTTON_STATE_ON;
                        break;
                    case 2:
                        item.buttonState = FeaturesListItem.BUTTON_STATE_OFF;
                        break;
                    case 3:
                        item.buttonState = FeaturesListItem.BUTTON_STATE_DEMO;
                        break;
                    default:
                        break;
                }
                // The listener gets the requested status, while the button shows the returned one.
                featureChangeListener.onFeatureChanged(statusToSet, itemOption);
                setButtonState((Button)v, item);
            }
        });


        return convertView;
    }

    /**
     * Chooses the drawable from item.buttonState; a value other than ON, DEMO or OFF gives a null
     * background.
     */
    protected void setButtonState(Button toggleButton, FeaturesListItem item) {
        int[] attrs = new int[] { android.R.attr.textColor };
        context.obtainStyledAttributes(R.style.FeatureStateLabelActive, attrs).recycle();
        context.obtainStyledAttributes(R.style.FeatureStateLabelDemo, attrs).recycle();
        context.obtainStyledAttributes(R.style.FeatureStateLabelOff, attrs).recycle();
        Drawable buttonDrawable = null;
        switch (item.buttonState) {
            case FeaturesListItem.BUTTON_STATE_DEMO :
                buttonDrawable = ContextCompat.getDrawable(context, R.drawable.switch_demo);
                break;
            case FeaturesListItem.BUTTON_STATE_ON:
                buttonDrawable = ContextCompat.getDrawable(context, R.drawable.switch_on);
                break;
            case FeaturesListItem.BUTTON_STATE_OFF:
                buttonDrawable = ContextCompat.getDrawable(context, R.drawable.switch_off);
                break;
        }
        // Before Jelly Bean only setBackgroundDrawable is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            toggleButton.setBackgroundDrawable(buttonDrawable);
        }
        else {
            toggleButton.setBackground(buttonDrawable);
        }
    }


    /**
     * Child views cached in the row's tag so findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        int itemType;
        TextView tvName;
        TextView tvDescription;
        Button toggleButton;
    }

    /**
     * Wykonuje zapis bieżącego stanu funkcjonalności do usługi na serwerze. Wysyła wszystkie funkcjonalności
     * aktywnego konta.
     */
    private void featuresServerPersistAll() {

        // Nothing is sent while the active-account name is empty; otherwise the full feature array
        // is sent and the reply is only logged.
        String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
        if (myAccount.length() > 0) {
            FeaturesOption allFeatures[] = appController.getFeaturesManager().getFeaturesListAsArray();

            appController.getServerController().updateFeaturesForAccount(myAccount, allFeatures, new ServerController.ResponseListener() {
                @Override
                public void onResponse(String accountInfo, int requestCode, String serverResponseMessage) {
                    Logger.log(TAG, "ServerResponse: updated.");
                }
            });
        }
    }


}

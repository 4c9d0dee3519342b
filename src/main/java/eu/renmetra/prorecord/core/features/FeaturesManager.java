/*
 * Keeps one shared, ordered list of feature options and syncs it with the app preferences.
 * readFeaturesFromPreferences rebuilds the list from stored values, and writeFeaturesToPreferences
 * saves every option back. compareAndReplaceIfNeeded merges a server copy of one feature into the
 * local one field by field, then saves. Lookups search by type and return the first match. The
 * context is taken from the first getInstance call; its application context must be an
 * AppController, because preferences are read through it.
 */
package eu.renmetra.prorecord.core.features;

import android.content.Context;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.AppPreferencesController;

import java.util.ArrayList;
import java.util.List;

public class FeaturesManager {
    private static final String TAG = "FeaturesManager";
    protected static FeaturesManager instance;
    protected static Context context;
    protected List<FeaturesOption> featuresList;
    protected long uid;

    /**
     * Only the first call creates the instance, and later calls ignore the context they pass. This
     * lazy creation has no synchronization.
     */
    public static FeaturesManager getInstance(Context context) {
        if (FeaturesManager.instance == null) {
            FeaturesManager.instance = new FeaturesManager(context);
        }

        return FeaturesManager.instance;
    }

    private FeaturesManager(Context context) {
        FeaturesManager.context = context;
        featuresList = new ArrayList<FeaturesOption>();
        uid = System.currentTimeMillis();
    }

    /**
     * This must run before get, findIndex or any merge. Until it runs the list is empty, so get
     * returns null and merges do nothing.
     */
    public void readFeaturesFromPreferences() {
        AppPreferencesController prefs = ((AppController) context.getApplicationContext()).appPreferences;

        // Clearing first keeps repeated calls from adding a second option of the same type.
        featuresList.clear();

        FeaturesOption geoTags = new FOGeoTags();

        geoTags.readValuesFromPreferences(prefs);

        featuresList.add(geoTags);

        FeaturesOption notes = new FONotes();

        notes.readValuesFromPreferences(prefs);

        featuresList.add(notes);

        FeaturesOption effects = new FOEffects();

        effects.readValuesFromPreferences(prefs);

        featuresList.add(effects);

        FeaturesOption timeRecordings = new FOTimeRecordings();

        timeRecordings.readValuesFromPreferences(prefs);

        featuresList.add(timeRecordings);
    }

    /**
     * Saving calls getStatus on each option, which can change its status or start its demo clock
     * before the values are stored.
     */
    public void writeFeaturesToPreferences() {
        Logger.log(TAG, TAG + " UID: " + uid);
        AppPreferencesController prefs = ((AppController) context.getApplicationContext()).appPreferences;

        for (FeaturesOption option : featuresList) {
            option.saveValuesToPreferences(prefs);
        }
    }

    /**
     * This returns the first option with a matching type, or null if there is none.
     */
    public FeaturesOption get(int featureType) {
        FeaturesOption toRet = null;

        for (int i=0;i<featuresList.size();i++) {
            if (featureType == featuresList.get(i).getType()) {
                toRet = featuresList.get(i);
                break;
            }
        }

        return toRet;
    }

    public int findIndex(int featureType) {
        int toRet = -1;

        for (int i=0;i<featuresList.size();i++) {
            if (featureType == featuresList.get(i).getType()) {
                toRet = i;
                break;
            }
        }

        return toRet;
    }

    /**
     * The call is ignored when the new option's type differs from featureType or no option of that
     * type is in the list.
     */
    public void replaceWith(int featureType, FeaturesOption newOption) {
        if (featureType == newOption.getType()) {
            int index = findIndex(featureType);

            if (index > -1) {
                featuresList.set(index, newOption);
            }
        }
    }

    /**
     * When a feature of this type exists locally, this copies selected fields from newOption into
     * the stored option and then persists the whole list. When the type is absent, nothing is
     * changed or saved.
     */
    public void compareAndReplaceIfNeeded(int featureType, FeaturesOption newOption) {
        int index = findIndex(featureType);
        boolean needReplace;

        if (index > -1) {
            FeaturesOption oldOne = featuresList.get(index);

            Logger.log(TAG, "Feature from preferences:");
            Logger.log(TAG, oldOne.toString());

            Logger.log(TAG, "Feature from server: ");
            Logger.log(TAG, newOption.toString());

            needReplace = false;

            // For time demos the server start is taken when the local demo is unstarted and the
            // server's has started, or when the local start is later. For example, a local start
            // of 2000 and a server start of 1000 is replaced.
            if (FeaturesDemoModeOptions.DEMO_TYPE_TIME == oldOne.getDemoModeOptions().getDemoType()) {
                if (oldOne.getDemoModeOptions().getStartTime() == 0 && newOption.getDemoModeOptions().getStartTime() > 0) {
                    needReplace = true;

                }
                else if (oldOne.getDemoModeOptions().getStartTime() > newOption.getDemoModeOptions().getStartTime()) {
                    needReplace = true;
                }
            }
            else if (FeaturesDemoModeOptions.DEMO_TYPE_USES == oldOne.getDemoModeOptions().getDemoType()){
                if (oldOne.getDemoModeOptions().getCurrentUses() < newOption.getDemoModeOptions().getCurrentUses()) {
                    needReplace = true;
                }
            }

            // Fields are copied into the existing object rather than replacing it. setStartTime
            // also recomputes endTime for time demos.
            if (needReplace) {
                featuresList.get(index).getDemoModeOptions().setStartTime(newOption.getDemoModeOptions().getStartTime());
                featuresList.get(index).getDemoModeOptions().setCurrentUses(newOption.getDemoModeOptions().getCurrentUses());
            }

            // Payment data is merged on its own rule: a strictly newer server update time wins,
            // whatever the demo check decided.
            if (oldOne.getPaymentUpdateTime() < newOption.getPaymentUpdateTime()) {
                featuresList.get(index).setPaymentStatus(newOption.getPaymentStatus());
                featuresList.get(index).setPaymentUpdateTime(newOption.getPaymentUpdateTime());

                Logger.log(TAG, "PaymentUpdateTime: zmiana " + oldOne.getType() + " na " + newOption.getType());
            }

            // The list is saved whenever the feature was found, even if nothing changed.
            writeFeaturesToPreferences();
        }
    }

    @Override
    public String toString() {
        String val = "";

        for (FeaturesOption option : featuresList) {
            val += option.toString() + "\n";
        }

        return "FeaturesManager{\n" +
                val +
                '}';
    }

    /**
     * This returns the live list, so a caller that changes it changes the manager's state.
     */
    public List<FeaturesOption> getFeaturesList() {
        return featuresList;
    }

    /**
     * This gives a new array that holds the same option objects.
     */
    public FeaturesOption[] getFeaturesListAsArray() {
        FeaturesOption[] featuresArray = new FeaturesOption[featuresList.size()];
        featuresList.toArray(featuresArray);

        return featuresArray;
    }
}

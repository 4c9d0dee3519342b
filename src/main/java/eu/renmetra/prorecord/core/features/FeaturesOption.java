/*
 * Defines the base feature option. It stores a feature's type, requested status, payment state and
 * demo rules, and reads them from and saves them to preferences under keys built from the type.
 * setStatus turns a requested status into an allowed one, based on whether the feature is free,
 * paid or still in demo, and it can start the demo clock. getStatus re-runs that same check, so a
 * status read can change state. Subclasses must supply the type and demo options in their
 * constructors, before preferences are read.
 */
package eu.renmetra.prorecord.core.features;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.AppPreferencesController;

public abstract class FeaturesOption {
    private static final String TAG = "FeaturesOption";

    public static final int TYPE_GEO_TAGS = 1;
    public static final int TYPE_NOTES = 2;
    public static final int TYPE_TIME_RECORDINGS = 3;
    public static final int TYPE_EFFECTS = 4;

    public static final int STATUS_ON = 1;
    public static final int STATUS_OFF = 2;
    public static final int STATUS_DEMO = 3;

    public static final int PAYMENT_UNPAID = 0;
    public static final int PAYMENT_PAID = 1;

    protected int type;
    /**
     * This holds the last status produced by setStatus; readValuesFromPreferences stores the raw
     * saved value here without checking it.
     */
    protected int status;
    protected int paymentStatus;
    protected FeaturesDemoModeOptions demoModeOptions;
    protected long paymentUpdateTime;

    public long getPaymentUpdateTime() {
        return paymentUpdateTime;
    }

    public void setPaymentUpdateTime(long paymentUpdateTime) {
        this.paymentUpdateTime = paymentUpdateTime;
    }

    public int getType() {
        return type;
    }

    /**
     * This re-checks the stored status each call. A DEMO status becomes OFF once the demo expires,
     * and a first-time demo gets its start time stamped.
     */
    public int getStatus() {
        int retStatus = setStatus(this.status);

        return retStatus;
    }

    /**
     * Any request that is not allowed falls through to OFF. For example, an unpaid time demo with
     * start 0 that asks for ON gets DEMO, and its start time is set to now.
     */
    public int setStatus(int status) {
        int tmpStatus = status;
        int statusToSet = FeaturesOption.STATUS_OFF;
        boolean isPaid = true;
        boolean paidAlready = false;

        // Demo type NONE marks a free feature, so isPaid is false and the payment status is
        // ignored.
        if (getDemoModeOptions().getDemoType() == FeaturesDemoModeOptions.DEMO_TYPE_NONE) {
            isPaid = false;
        }
        else if (getPaymentStatus() == FeaturesOption.PAYMENT_PAID) {
            paidAlready = true;
        }
        else {
            paidAlready = false;
        }

        // Both flags are read before the switch, so demoFirstTime still reflects the state before
        // any start time is stamped below.
        boolean demoExpired = getDemoModeOptions().isDemoExpired();
        boolean demoFirstTime = getDemoModeOptions().isFirstTimeDemo();

        switch (tmpStatus) {
            case STATUS_ON:
                // A free feature or a paid one that is already paid gets ON. An unpaid one only
                // gets DEMO while its demo has not expired.
                if ((isPaid && paidAlready) || (!isPaid)) {
                    statusToSet = STATUS_ON;
                }
                else if (isPaid && !paidAlready && !demoExpired) {
                    statusToSet = STATUS_DEMO;

                    if (demoFirstTime) {
                        getDemoModeOptions().setStartTime(System.currentTimeMillis());
                    }
                }
                break;

            // An OFF request is always honored.
            case STATUS_OFF:
                statusToSet = STATUS_OFF;
                break;

            case STATUS_DEMO:
                Logger.log(TAG, String.format("tmpStatus=DEMO, isPaid=%b, paidAlready=%b, demoExpired=%b", isPaid, paidAlready, demoExpired));
                // Only an unpaid, non-free feature with a live demo keeps DEMO. A paid or free
                // feature asking for DEMO gets OFF.
                if (isPaid && !paidAlready && !demoExpired) {
                    statusToSet = STATUS_DEMO;

                    if (demoFirstTime) {
                        getDemoModeOptions().setStartTime(System.currentTimeMillis());
                    }
                }
                break;

            // An unknown status value leaves statusToSet at OFF.
            default:
                break;
        }

        this.status = statusToSet;
        return this.status;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public FeaturesDemoModeOptions getDemoModeOptions() {
        return demoModeOptions;
    }

    public abstract void setType();
    public abstract void setDemoModeOptions();

    /**
     * The key prefix is FEATURE_ plus the type number, so type 2 reads FEATURE_2_STATUS and so on.
     * A missing or unparseable value falls back to OFF, UNPAID or 0.
     */
    protected void readValuesFromPreferences(AppPreferencesController prefs) {
        String base_key = "FEATURE_" + Integer.toString(getType());
        Logger.log(TAG, "Base_key: " + base_key);

        String statusString = prefs.getCurrentValue(base_key + "_STATUS");
        String payStatusString = prefs.getCurrentValue(base_key + "_PAYMENT_STATUS");
        String payUpdateTimeString = prefs.getCurrentValue(base_key + "_PAYMENT_UPDATE_TIME");
        String usesString = prefs.getCurrentValue(base_key + "_DEMO_SETTINGS_CURRENT_USES");
        String startTimeString = prefs.getCurrentValue(base_key + "_DEMO_SETTINGS_START_TIME");

        Logger.log(TAG, "Read startTimeString: " + startTimeString);

        status = safeParseValue(statusString, FeaturesOption.STATUS_OFF);
        paymentStatus = safeParseValue(payStatusString, FeaturesOption.PAYMENT_UNPAID);
        paymentUpdateTime = safeParseValue(payUpdateTimeString, 0L);
        // The use count is written straight to the field; maxUses is not read from preferences
        // here.
        demoModeOptions.currentUses = safeParseValue(usesString, 0);

        long parsedStartTime = safeParseValue(startTimeString, 0L);
        // The start time goes through setStartTime so a time demo gets its endTime recomputed;
        // demoType must already be set by the subclass.
        demoModeOptions.setStartTime(parsedStartTime);

        Logger.log(TAG, "Assigned startTime: " + demoModeOptions.startTime);
    }

    /**
     * Status is written through getStatus, which may stamp a first-time demo start. The start time
     * is written after that, so a newly started demo is saved.
     */
    protected void saveValuesToPreferences(AppPreferencesController prefs) {
        String base_key = "FEATURE_" + Integer.toString(getType());

        Logger.log(TAG, getType() + " " + getStatus());
        prefs.setCurrentValue(base_key + "_STATUS", Integer.toString(getStatus()));
        prefs.setCurrentValue(base_key + "_PAYMENT_STATUS", Integer.toString(getPaymentStatus()));
        prefs.setCurrentValue(base_key + "_PAYMENT_UPDATE_TIME", Long.toString(getPaymentUpdateTime()));
        prefs.setCurrentValue(base_key + "_DEMO_SETTINGS_CURRENT_USES", Integer.toString(demoModeOptions.getCurrentUses()));
        prefs.setCurrentValue(base_key + "_DEMO_SETTINGS_START_TIME", Long.toString(demoModeOptions.startTime));
    }

    /**
     * Any exception from parsing, such as null or non-numeric text, gives defaultValue instead.
     */
    protected int safeParseValue(String toParse, int defaultValue) {
        int value;

        try {
            value = Integer.parseInt(toParse);
        }
        catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    protected long safeParseValue(String toParse, long defaultValue) {
        long value;

        try {
            value = Long.parseLong(toParse);
        }
        catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    protected abstract String typeToString();

    protected String demoModeOptionsToString() {
        return demoModeOptions.toString();
    }

    /**
     * Unknown status values give null.
     */
    protected String statusToString() {
        String statusValue = null;

        switch (status) {
            case FeaturesOption.STATUS_ON:
                statusValue = "ON";
                break;

            case FeaturesOption.STATUS_OFF:
                statusValue = "OFF";
                break;

            case FeaturesOption.STATUS_DEMO:
                statusValue = "DEMO";
                break;

            default:
                break;
        }

        return statusValue;
    }

    /**
     * Unknown payment values give null.
     */
    protected String paymentStatusToString() {
        String payValue = null;

        switch (paymentStatus) {
            case PAYMENT_UNPAID:
                payValue = "UNPAID";
                break;

            case PAYMENT_PAID:
                payValue = "PAID";
                break;

            default:
                break;
        }

        return payValue;
    }

    @Override
    public String toString() {
        return "FeaturesOption{" +
                "type=" + typeToString() +
                ", status=" + statusToString() +
                ", paymentStatus=" + paymentStatusToString() +
                ", demoModeOptions=" + demoModeOptionsToString() +
                '}';
    }
}

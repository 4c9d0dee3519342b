/*
 * Keeps the app's settings as strings in an in-memory map backed by the default SharedPreferences.
 * The constructor registers each key with a default and a flag that says whether it is stored as a
 * boolean; flagged keys are held in memory as "1" or "0". loadPreferences fills the current map
 * from storage or defaults, getCurrentValue reads it, and savePreferences writes all of it back.
 * setPreferencesValue writes one key straight to storage, and the change listener then refreshes
 * that key in memory.
 */
package eu.renmetra.prorecord.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppPreferencesController {
    public static final String ACCOUNT_ACTIVE_NAME = "ACCOUNT_ACTIVE_NAME";

    public static final String STORAGE_DIR = "STORAGE_DIR";
    /**
     * Default for STORAGE_DIR, so getStorageDir returns an empty string until a directory has been
     * stored.
     */
    public static final String STORAGE_DIR_VALUE_NOT_SET = "";
    public static final String STORAGE_DEVICE = "STORAGE_DEVICE";

    public static final String FILE_PREFIX = "FILE_PREFIX";
    public static final String FILE_FORMAT = "FILE_FORMAT";
        /**
         * Format and encoding values are stored as plain strings; the constructor's defaults
         * choose WAV for both.
         */
        public static final String FILE_FORMAT_MP4 = "MP4";
        public static final String FILE_FORMAT_3GP = "3GP";
        public static final String FILE_FORMAT_WAV = "WAV";
        public static final String FILE_FORMAT_FLAC = "FLAC";
        public static final String FILE_FORMAT_OGG = "OGG";
        public static final String FILE_FORMAT_MP3 = "MP3";

    public static final String FILE_ENCODING = "FILE_ENCODING";
        public static final String FILE_ENCODING_AMRNB = "ENCODING_AMRNB";
        public static final String FILE_ENCODING_AMRWB = "ENCODING_AMRWB";
        public static final String FILE_ENCODING_AAC = "ENCODING_AAC";
        public static final String FILE_ENCODING_OGG = "ENCODING_OGG";
        public static final String FILE_ENCODING_WAV = "ENCODING_WAV";
        public static final String FILE_ENCODING_FLAC = "ENCODING_FLAC";
        public static final String FILE_ENCODING_MP3 = "ENCODING_MP3";

    public static final String AUDIO_CHANNEL = "AUDIO_CHANNEL";
        public static final String AUDIO_CHANNEL_STEREO = "STEREO";
        public static final String AUDIO_CHANNEL_MONO = "MONO";

    public static final String AUDIO_SAMPLE = "AUDIO_SAMPLE";
        /**
         * Sample rates are kept as decimal strings and are not parsed here; the default is 44100.
         */
        public static final String AUDIO_SAMPLE_44100 = "44100";
        public static final String AUDIO_SAMPLE_22050 = "22050";
        public static final String AUDIO_SAMPLE_11025 = "11025";
        public static final String AUDIO_SAMPLE_8000 = "8000";

    public static final String AUDIO_SOURCE = "AUDIO_SOURCE";
        public static final String AUDIO_SOURCE_VOICECALL = "VOICECALL";
        public static final String AUDIO_SOURCE_CAMCORDER = "CAMCORDER";
        public static final String AUDIO_SOURCE_MIC = "MIC";

    public static final String AUDIO_POSTPROCESSING = "AUDIO_POSTPROCESSING";
        /**
         * For keys flagged as boolean, "1" and "0" are the in-memory form. When writing, any value
         * other than exactly "0" is saved as true.
         */
        public static final String AUDIO_POSTPROCESSING_ON = "1";
        public static final String AUDIO_POSTPROCESSING_OFF = "0";

    public static final String AUDIO_CUTSILENCE_STATUS = "AUDIO_CUTSILENCE_STATUS";
        public static final String AUDIO_CUTSILENCE_ON = "1";
        public static final String AUDIO_CUTSILENCE_OFF = "0";
    public static final String AUDIO_CUTSILENCE_VALUE = "AUDIO_CUTSILENCE_VALUE";

    public static final String AUDIO_ACTIVE_CUTSILENCE_STATUS = "AUDIO_ACTIVE_CUTSILENCE_STATUS";
        public static final String AUDIO_ACTIVE_CUTSILENCE_ON = "1";
        public static final String AUDIO_ACTIVE_CUTSILENCE_OFF = "0";
    public static final String AUDIO_ACTIVE_CUTSILENCE_VALUE = "AUDIO_ACTIVE_CUTSILENCE_VALUE";

    public static final String AUDIO_LOWPASS_STATUS = "AUDIO_LOWPASS_STATUS";
        public static final String AUDIO_LOWPASS_ON = "1";
        public static final String AUDIO_LOWPASS_OFF = "0";
    public static final String AUDIO_LOWPASS_VALUE = "AUDIO_LOWPASS_VALUE";

    public static final String AUDIO_GAIN_STATUS = "AUDIO_GAIN_STATUS";
        public static final String AUDIO_GAIN_ON = "1";
        public static final String AUDIO_GAIN_OFF = "0";
    public static final String AUDIO_GAIN_VALUE = "AUDIO_GAIN_VALUE";

    public static final String AUDIO_NORMALIZE_STATUS = "AUDIO_NORMALIZE_STATUS";
        public static final String AUDIO_NORMALIZE_ON = "1";
        public static final String AUDIO_NORMALIZE_OFF = "0";
    public static final String AUDIO_NORMALIZE_VALUE = "AUDIO_NORMALIZE_VALUE";

    public static final String RATE_ALREADY_RATED = "RATE_ALREADY_RATED";
    public static final String RATE_STARTUPS_COUNTER = "RATE_STARTUPS_COUNTER";

    public static final String PAGER_MAIN_LAST_ACTIVE_PAGE = "PAGER_MAIN_LAST_ACTIVE_PAGE";

    public static final String PAGER_EFFECTS_LAST_ACTIVE_PAGE = "PAGER_EFFECTS_LAST_ACTIVE_PAGE";

    /**
     * Feature keys are built as FEATURE_PREFIX + id + "_" + suffix; for example, feature 1 with
     * FEATURE_STATUS_PREFIX gives "FEATURE_1_STATUS".
     */
    public static final String FEATURE_PREFIX = "FEATURE_";
    public static final String FEATURE_STATUS_PREFIX = "STATUS";
    public static final String FEATURE_PAYMENT_STATUS_PREFIX = "PAYMENT_STATUS";
    public static final String FEATURE_PAYMENT_UPDATE_TIME = "PAYMENT_UPDATE_TIME";
    public static final String FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX = "DEMO_SETTINGS_START_TIME";
    public static final String FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX = "DEMO_SETTINGS_CURRENT_USES";

    private static final String PREFERENCES_KEY = "eu.renmetra.prorecord.preferences";

    /**
     * Every registered key with its default string. This map decides which keys loadPreferences
     * loads and which changes the listener handles.
     */
    private HashMap<String, String> preferencesDefault;
    /**
     * Per-key storage type: true means a SharedPreferences boolean, false means a string. Each key
     * in preferencesDefault has an entry here.
     */
    private HashMap<String, Boolean> preferencesBooleanKeys;
    /**
     * Working copy read by getCurrentValue and written by savePreferences; it stays empty until
     * loadPreferences or setCurrentValue fills it.
     */
    private HashMap<String, String> preferencesCurrent;
    private Context context;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and an
     * unreferenced listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SharedPreferences prefs;

    public AppPreferencesController(Context context) {
        this.context = context;

        preferencesDefault = new HashMap<>();
        preferencesCurrent = new HashMap<>();

        preferencesBooleanKeys = new HashMap<>();    // jeśli przechowuje wartość boolean ale formie 0/1

        preferencesDefault.put(STORAGE_DIR, STORAGE_DIR_VALUE_NOT_SET);
        preferencesBooleanKeys.put(STORAGE_DIR, false);

        preferencesDefault.put(STORAGE_DEVICE, "-1");
        preferencesBooleanKeys.put(STORAGE_DEVICE, false);

        preferencesDefault.put(FILE_PREFIX, "Rec");
        preferencesBooleanKeys.put(FILE_PREFIX, false);

        preferencesDefault.put(AUDIO_GAIN_STATUS, AUDIO_GAIN_OFF);
        // AUDIO_GAIN_STATUS is stored as a string even though its values are "0"/"1", while the
        // other status keys are booleans. Changing a key's flag later makes getBoolean or
        // getString meet the other stored type and throw ClassCastException.
        preferencesBooleanKeys.put(AUDIO_GAIN_STATUS, false);
            preferencesDefault.put(AUDIO_GAIN_VALUE, "5");
        preferencesBooleanKeys.put(AUDIO_GAIN_VALUE, false);

        preferencesDefault.put(AUDIO_POSTPROCESSING, AUDIO_POSTPROCESSING_OFF);
        preferencesBooleanKeys.put(AUDIO_POSTPROCESSING, true);

        preferencesDefault.put(AUDIO_LOWPASS_STATUS, AUDIO_LOWPASS_OFF);
        preferencesBooleanKeys.put(AUDIO_LOWPASS_STATUS, true);
            preferencesDefault.put(AUDIO_LOWPASS_VALUE, "5");
        preferencesBooleanKeys.put(AUDIO_LOWPASS_VALUE, false);

        preferencesDefault.put(AUDIO_CUTSILENCE_STATUS, AUDIO_CUTSILENCE_OFF);
        preferencesBooleanKeys.put(AUDIO_CUTSILENCE_STATUS, true);
            // Defaults such as "-50" are signed integer strings stored unparsed; their readers
            // decide what they mean.
            preferencesDefault.put(AUDIO_CUTSILENCE_VALUE, "-50");
        preferencesBooleanKeys.put(AUDIO_CUTSILENCE_VALUE, false);

        preferencesDefault.put(AUDIO_ACTIVE_CUTSILENCE_STATUS, AUDIO_ACTIVE_CUTSILENCE_OFF);
        preferencesBooleanKeys.put(AUDIO_ACTIVE_CUTSILENCE_STATUS, true);
            preferencesDefault.put(AUDIO_ACTIVE_CUTSILENCE_VALUE, "-92");
        preferencesBooleanKeys.put(AUDIO_ACTIVE_CUTSILENCE_VALUE, false);

        preferencesDefault.put(AUDIO_NORMALIZE_STATUS, AUDIO_NORMALIZE_OFF);
        preferencesBooleanKeys.put(AUDIO_NORMALIZE_STATUS, true);
            preferencesDefault.put(AUDIO_NORMALIZE_VALUE, "-20");
        preferencesBooleanKeys.put(AUDIO_NORMALIZE_VALUE, false);

        preferencesDefault.put(AUDIO_SOURCE, AUDIO_SOURCE_MIC);
        preferencesBooleanKeys.put(AUDIO_SOURCE, false);

        preferencesDefault.put(AUDIO_CHANNEL, AUDIO_CHANNEL_STEREO);
        preferencesBooleanKeys.put(AUDIO_CHANNEL, false);

        preferencesDefault.put(AUDIO_SAMPLE, AUDIO_SAMPLE_44100);
        preferencesBooleanKeys.put(AUDIO_SAMPLE, false);

        preferencesDefault.put(FILE_FORMAT, FILE_FORMAT_WAV);
        preferencesBooleanKeys.put(FILE_FORMAT, false);

        preferencesDefault.put(FILE_ENCODING, FILE_ENCODING_WAV);
        preferencesBooleanKeys.put(FILE_ENCODING, false);

        preferencesDefault.put(RATE_STARTUPS_COUNTER, "0");
        preferencesBooleanKeys.put(RATE_STARTUPS_COUNTER, false);

        preferencesDefault.put(RATE_ALREADY_RATED, "0");
        preferencesBooleanKeys.put(RATE_ALREADY_RATED, true);

        preferencesDefault.put(PAGER_MAIN_LAST_ACTIVE_PAGE, "1");
        preferencesBooleanKeys.put(PAGER_MAIN_LAST_ACTIVE_PAGE, false);
        preferencesDefault.put(PAGER_EFFECTS_LAST_ACTIVE_PAGE, "0");
        preferencesBooleanKeys.put(PAGER_EFFECTS_LAST_ACTIVE_PAGE, false);

        preferencesDefault.put(ACCOUNT_ACTIVE_NAME, "");
        preferencesBooleanKeys.put(ACCOUNT_ACTIVE_NAME, false);

        // funkcjonalności
        String baseKey;
        // geotags
        baseKey = FEATURE_PREFIX + Integer.toString(1);
        // With baseKey "FEATURE_1", this registers "FEATURE_1_STATUS" with default "2". Every
        // feature key is stored as a string, even the numeric ones.
        preferencesDefault.put(baseKey + "_" + FEATURE_STATUS_PREFIX, Integer.toString(2));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, false);

        // notes
        baseKey = FEATURE_PREFIX + Integer.toString(2);
        // Feature 2's status defaults to "1", while features 1, 3 and 4 default to "2".
        preferencesDefault.put(baseKey + "_" + FEATURE_STATUS_PREFIX, Integer.toString(1));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, false);

        // effects
        baseKey = FEATURE_PREFIX + Integer.toString(4);
        preferencesDefault.put(baseKey + "_" + FEATURE_STATUS_PREFIX, Integer.toString(2));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, false);

        // timed recordings
        baseKey = FEATURE_PREFIX + Integer.toString(3);
        preferencesDefault.put(baseKey + "_" + FEATURE_STATUS_PREFIX, Integer.toString(2));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_STATUS_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, Integer.toString(0));
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_PAYMENT_UPDATE_TIME, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTING_CURRENT_USES_PREFIX, false);
        preferencesDefault.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, "0");
        preferencesBooleanKeys.put(baseKey + "_" + FEATURE_DEMO_SETTINGS_STARTTIME_PREFIX, false);

        // Reads and writes the app's default preferences file, so entries outside this class share
        // the same store.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Keys that were never registered are ignored, so unrelated entries in the same
                // file leave the current map untouched.
                if (preferencesDefault.containsKey(key)) {
                    // Re-reads through getPreferencesValue so boolean keys arrive in memory as
                    // "1"/"0" and not as "true"/"false".
                    String currentValue = getPreferencesValue(key);
                    setCurrentValue(key, currentValue);
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Rebuilds the current map from every registered key, using the stored value when one exists
     * and the default otherwise. Keys already in the map are overwritten.
     */
    public void loadPreferences() {
        Map.Entry pairDefault;
        // load stored values into the current map, falling back to defaults
        for (Iterator<Map.Entry<String, String>> entryDefault = preferencesDefault.entrySet().iterator(); entryDefault.hasNext(); ) {
            pairDefault = (Map.Entry) entryDefault.next();
            Boolean flag = preferencesBooleanKeys.get(pairDefault.getKey());

            // Never null here, because the constructor pairs each default with a flag.
            if (flag) {
                /*
                 * 1) put value from Default
                 * 2) try to load it from Prefs.
                 */

                preferencesCurrent.put((String) pairDefault.getKey(), (String) pairDefault.getValue());

                // Example: AUDIO_LOWPASS_STATUS has default "0", so the fallback is false. With
                // nothing stored the result is "0"; with true stored it is "1".
                preferencesCurrent.put((String) pairDefault.getKey(),
                        prefs.getBoolean((String) pairDefault.getKey(),
                                !pairDefault.getValue().equals("0"))
                                ? "1"
                                : "0"
                );
            } else {
                preferencesCurrent.put((String) pairDefault.getKey(), (String) pairDefault.getValue());

                // getString returns the registered default when the key has never been stored.
                preferencesCurrent.put((String) pairDefault.getKey(),
                        prefs.getString((String) pairDefault.getKey(), (String) pairDefault.getValue()));
            }

        }
                printPreferencesDebugInfo();
        }

    /**
     * Writes every entry of the current map through one editor. If loadPreferences has not run,
     * only keys set through setCurrentValue are written.
     */
    public void savePreferences() {
        SharedPreferences.Editor e = prefs.edit();

        Map.Entry pairCurrent;
        for (Iterator<Map.Entry<String, String>> entryCurrent = preferencesCurrent.entrySet().iterator(); entryCurrent.hasNext(); ) {
            pairCurrent = (Map.Entry) entryCurrent.next();
            Boolean flag = preferencesBooleanKeys.get(pairCurrent.getKey());

            if (flag) {
                    e.putBoolean((String) pairCurrent.getKey(), !pairCurrent.getValue().equals("0"));
            } else {
                e.putString((String) pairCurrent.getKey(), (String) pairCurrent.getValue());
            }
        }
        // commit writes synchronously and blocks the calling thread until the data is on disk.
        e.commit();
    }

    /**
     * Returns null for keys that are not in the current map, which covers every key before
     * loadPreferences runs.
     */
    public String getCurrentValue(String preferenceKey) {
        return preferencesCurrent.get(preferenceKey);

    }

    /**
     * Stores the value as given, in memory only; savePreferences must run to persist it. The key
     * must be registered, since a missing flag unboxes null and throws NullPointerException.
     */
    public void setCurrentValue(String key, String value) {
        Boolean flag = preferencesBooleanKeys.get(key);

        if (flag) {
            preferencesCurrent.put(key, value);
        } else {
            preferencesCurrent.put(key, value);
        }
    }

    /**
     * Writes one key to storage without touching the current map. The listener registered in the
     * constructor then copies the stored value into the map.
     */
    public void setPreferencesValue(String key, String value) {
        SharedPreferences.Editor e = prefs.edit();
        Boolean flag = preferencesBooleanKeys.get(key);

        if (flag) {
            // Only exactly "0" saves false; "1", "true" or any other string saves true.
            e.putBoolean(key, !value.equals("0"));
        } else {
            e.putString(key, value);
        }
        // apply updates the in-memory SharedPreferences at once and writes to disk in the
        // background.
        e.apply();
    }

    /**
     * Reads storage, not the current map, and falls back to the registered default. Boolean keys
     * are returned as "1"/"0".
     */
    public String getPreferencesValue(String key) {
        String retValue;
        Boolean flag = preferencesBooleanKeys.get(key);

        if (flag) {
            // Example: with default "0" and nothing stored, getBoolean returns false, so the
            // method returns "0".
            retValue = (prefs.getBoolean(key, !preferencesDefault.get(key).equals("0")) ? "1" : "0");
        } else {
            retValue = prefs.getString(key, preferencesDefault.get(key));
        }

        return retValue;

    }

    public void printPreferencesDebugInfo() {
        Map.Entry pair;
        for (Iterator<Map.Entry<String, String>> it = preferencesCurrent.entrySet().iterator(); it.hasNext(); ) {
            pair = (Map.Entry) it.next();
        }
    }
}

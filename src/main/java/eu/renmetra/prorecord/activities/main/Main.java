/*
 * Hosts the app's single activity: it swaps fragments into main_root_layout, implements the
 * listener interfaces of its fragments and dialogs, and turns user actions into messages for the
 * audio service through ServiceBroadcast. Replies from the service arrive in mBroadcastReceiver,
 * which drops consecutive repeats by message ID and routes each reply to the fragment or dialog
 * present, looked up through fragmentSwitcher. Effects, preview, save-as and replace share
 * lastTempFile: an effect reply sets it, and undo, preview with an empty URI, save-as and replace
 * confirmation act on it. Feature state is synced with a server and with in-app billing, and a
 * purchase runs from buyItemProcess through the billing intent to onActivityResult. onCreate
 * registers the receiver and prepares the controller and switcher; onDestroy cancels sync retries,
 * saves preferences and unregisters.
 */
package eu.renmetra.prorecord.activities.main;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.garvidex.basetools.Logger;
import com.garvidex.storagemanager.SAFAccess;
import com.garvidex.storagemanager.Storage;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.activecutout.ActiveCutOutFragment;
import eu.renmetra.prorecord.activities.debug.DebugActivity;
import eu.renmetra.prorecord.activities.dialogs.AddTimeRecordingDialog;
import eu.renmetra.prorecord.activities.dialogs.ApplyDialog;
import eu.renmetra.prorecord.activities.dialogs.BuyDialog;
import eu.renmetra.prorecord.activities.dialogs.DeleteDialog;
import eu.renmetra.prorecord.activities.dialogs.ExitDialog;
import eu.renmetra.prorecord.activities.dialogs.PreviewDialog;
import eu.renmetra.prorecord.activities.dialogs.RateDialog;
import eu.renmetra.prorecord.activities.dialogs.ReplaceDialog;
import eu.renmetra.prorecord.activities.dialogs.SaveAsDialog;
import eu.renmetra.prorecord.activities.dialogs.StartGPSDialog;
import eu.renmetra.prorecord.activities.dialogs.TimeRecordingsAdDialog;
import eu.renmetra.prorecord.activities.dialogs.TimeRecordingsConflictDialog;
import eu.renmetra.prorecord.activities.dialogs.TimeRecordingsDeleteActiveDialog;
import eu.renmetra.prorecord.activities.effects.EffectGainFragment;
import eu.renmetra.prorecord.activities.effects.EffectLowPassFilterFragment;
import eu.renmetra.prorecord.activities.effects.EffectNormalizeFragment;
import eu.renmetra.prorecord.activities.effects.EffectSilenceFragment;
import eu.renmetra.prorecord.activities.effects.EffectsMainFragment;
import eu.renmetra.prorecord.activities.features.FeaturesDetailsFragment;
import eu.renmetra.prorecord.activities.features.FeaturesListFragment;
import eu.renmetra.prorecord.activities.preferences.PreferencesActivity;
import eu.renmetra.prorecord.activities.recordings.RecordingsActivityRootFragment;
import eu.renmetra.prorecord.activities.recordings.RecordingsDetailsFragment;
import eu.renmetra.prorecord.activities.recordings.RecordingsItem;
import eu.renmetra.prorecord.activities.setup.SetupStorageFragment;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordFragment;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordingsItem;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordingsManager;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.FileManager;
import eu.renmetra.prorecord.core.FileManagerStateException;
import eu.renmetra.prorecord.core.FragmentSwitcher;
import eu.renmetra.prorecord.core.LocationReceiver2;
import eu.renmetra.prorecord.core.TextFormatterHelper;
import eu.renmetra.prorecord.core.billing.InAppBilling;
import eu.renmetra.prorecord.core.features.FeaturesManager;
import eu.renmetra.prorecord.core.features.FeaturesOption;
import eu.renmetra.prorecord.core.servercomms.PacketEncoder;
import eu.renmetra.prorecord.core.servercomms.Purchase;
import eu.renmetra.prorecord.core.servercomms.ResponsePacketDecoder;
import eu.renmetra.prorecord.core.servercomms.ResponsePacketException;
import eu.renmetra.prorecord.core.servercomms.ServerController;
import eu.renmetra.prorecord.eqdraw.EqualizerView;
import eu.renmetra.prorecord.service.AudioService;
import eu.renmetra.prorecord.service.broadcast.MessageBundle;
import eu.renmetra.prorecord.service.broadcast.ServiceBroadcast;
import eu.renmetra.prorecord.visuals.display.AudioDisplay;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener interface here is a callback path from a fragment or dialog back to the activity,
 * which then changes fragments, shows a dialog, or sends a message to the service.
 */
public class Main extends AppCompatActivity implements
        RecordingsActivityRootFragment.OnRecordingsListInteractionListener,
        RecordingsDetailsFragment.OnRecordingsDetailsInteractionListener,
        EffectSilenceFragment.OnEfSilenceInteractionListener,
        EffectGainFragment.OnEfGainInteractionListener,
        EffectNormalizeFragment.OnEfNormalizeInteractionListener,
        EffectLowPassFilterFragment.OnEfLowPassFilterInteractionListener,
        PreviewDialog.OnPreviewDialogInteractionListener,
        SaveAsDialog.OnSaveAsDialogInteractionListener,
        ReplaceDialog.OnReplaceDialogInteractionListener,
        DeleteDialog.OnDeleteDialogInteractionListener,
        SetupStorageFragment.OnStorageSetupInteractionListener,
        StartGPSDialog.OnStartGPSDialogInteractionListener,
        FeaturesDetailsFragment.OnFeaturesDetailsInteractionListener,
        FeaturesListFragment.OnFeaturesListFragmentListener,
        TimeRecordFragment.OnTimeRecordingsListener,
        AddTimeRecordingDialog.OnAddTimeRecordingDialogListener,
        ExitDialog.OnExitDialogListener,
        MainPagerFragment.OnMainPagerFragmentListener,
        TimeRecordingsDeleteActiveDialog.OnTimeRecordingsDeleteActiveListener,
        MainFragment.OnMainFragmentListener,
        TimeRecordingsAdDialog.OnTimeRecordingsAdDialogListener,
        EffectsMainFragment.OnEffectsMainFragmentListener,
        ActiveCutOutFragment.OnActiveCutOutFragmentListener,
        BuyDialog.OnBuyDialogListener {

    /**
     * These tags name fragments in the FragmentManager and in activeFragments, and
     * getFragmentInstance_ switches on them to build new instances.
     */
    public static final String TAG_FRAGMENT_RECORDINGS = "TAG_FRAGMENT_RECORDINGS";
    public static final String TAG_FRAGMENT_FEATURES = "TAG_FRAGMENT_FEATURES";
    public static final String TAG_FRAGMENT_TIME_RECORDINGS = "TAG_FRAGMENT_TIME_RECORDINGS";
    public static final String TAG_FRAGMENT_MAIN = "TAG_FRAGMENT_MAIN";
    public static final String TAG_FRAGMENT_MAIN_PAGER = "TAG_FRAGMENT_MAIN_PAGER";
    public static final String TAG_FRAGMENT_CUT_OUT = "TAG_FRAGMENT_CUT_OUT";
    public static final String TAG_FRAGMENT_FEATURES_DETAILS = "TAG_FRAGMENT_FEATURES_DETAILS";
    public static final String TAG_FRAGMENT_SETUP_STORAGE = "TAG_FRAGMENT_SETUP_STORAGE";
    public static final String TAG_FRAGMENT_RECORDINGS_DETAILS = "TAG_FRAGMENT_RECORDINGS_DETAILS";
    public static final String TAG_FRAGMENT_GOOGLE_MAPS = "TAG_FRAGMENT_GOOGLE_MAPS";
    public static final String TAG_FRAGMENT_EFFECTS_MAIN = "TAG_FRAGMENT_EFFECTS_MAIN";
    public static final String TAG_FRAGMENT_EFFECTS_SILENCE = "TAG_FRAGMENT_EFFECTS_SILENCE";
    public static final String TAG_FRAGMENT_EFFECTS_GAIN = "TAG_FRAGMENT_EFFECTS_GAIN";
    public static final String TAG_FRAGMENT_EFFECTS_NORMALIZE = "TAG_FRAGMENT_EFFECTS_NORMALIZE";

    public static String TAG = "Main activity";

    /**
     * Request code for the Storage picker launched by onStorageSetupButtonPressed;
     * onActivityResult stores the chosen path when a result comes back under it.
     */
    public static final int STORAGE_FOLDER_SETUP_REQUEST_CODE = 101;
    /**
     * Request code passed to startIntentSenderForResult in buyItemProcess; onActivityResult
     * finalizes the purchase with the server when it returns.
     */
    public static final int BUY_INTENT_FOR_RESULT_CODE = 10001;

    /**
     * Set to the creation time in onCreate; returned by getActivityUid and written to the log when
     * the service state is applied to the main fragment.
     */
    private long activityUid;

    /**
     * Static, so it outlives any one activity: the receiver skips a broadcast whose ID equals the
     * previous one. Because it starts at -1 and a broadcast without an ID also reads as -1, such a
     * broadcast is skipped until a message with a real ID has been seen.
     */
    private static int LAST_MESSAGE_ID = -1;

    /**
     * Single entry point for service replies; each branch finds its target fragment or dialog and
     * null-checks it, so a reply for a screen that is not present is simply dropped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppController appController = (AppController) context.getApplicationContext();
            // A missing ID extra leaves -1, which then goes through the same duplicate test as a
            // real ID.
            int messageId = -1;
            if (intent.getExtras().containsKey("ID"))
            {
                messageId = intent.getExtras().getInt("ID");
            }

            // Only consecutive repeats are dropped: IDs 4, 4, 5, 4 process the first 4, the 5 and
            // the last 4.
            if (messageId != LAST_MESSAGE_ID)
            {
                LAST_MESSAGE_ID = messageId;

                // processRecevied turns the intent into a MessageBundle; its message selects the
                // branch below, and messageInfo and messageData carry the payload.
                MessageBundle recvMessage = serviceBroadcast.processRecevied(context, intent);

                String mess = recvMessage.getMessage();

                // The three effect replies carry the path of the new temporary file in
                // messageInfo.
                if (mess.equals("eu.renmetra.prorecord.EFFECT_SILENCE_APPLIED")) {
                    onSilenceEffectProcessed(recvMessage.getMessageInfo());
                }

                if (mess.equals("eu.renmetra.prorecord.EFFECT_GAIN_APPLIED")) {
                    onGainEffectProcessed(recvMessage.getMessageInfo());
                }

                // The first two effect checks are separate ifs, while the else-if chain begins
                // here, so a silence or gain reply is also compared against the later strings,
                // none of which equal it.
                if (mess.equals("eu.renmetra.prorecord.EFFECT_NORMALIZE_APPLIED")) {
                    onNormalizeEffectProcessed(recvMessage.getMessageInfo());
                }

                else if (mess.equals("eu.renmetra.prorecord.CONFIRMATION")) {
                    String confirmation = recvMessage.getMessageInfo();

                    // The service answers a SERVICE_STATE request, sent from onNewIntent and
                    // onFragmentLoaded, with the state number as text in messageData.
                    if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_SERVICE_STATE")) {
                        int serviceState = Integer.parseInt(recvMessage.getMessageData());
                        Logger.log(TAG, "Received service state: " + serviceState);
                        MainFragment fr = (MainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN);
                        if (fr != null)
                        {
                            Logger.log(TAG, "Setting up UI state for fragment UID: " + fr.getFragmentUid());
                            Logger.log(TAG, "State for activity UID: " + activityUid);
                            fr.setMainUIState(serviceState);
                        }
                        else
                        {
                            Logger.log(TAG, "Main fragment is null. Cannot update.");
                        }

                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_RECORD_START")) {

                        MainFragment fr = (MainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN);
                        // A start from an alarm can come while another screen replaced the pager.
                        if (fr != null && fr.isAdded())
                        {
                            fr.setMainUIState(AudioService.SERVICE_STATE_RECORDING);
                        }
                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_RECORD_STILL")) {
                        // The pause confirmation updates the main fragment without the isAdded
                        // test used for the start and stop confirmations.
                        MainFragment fr = (MainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN);
                        if (fr != null)
                        {
                            fr.setMainUIState(AudioService.SERVICE_STATE_RECORDING_PAUSED);
                        }

                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_RECORD_STOP")) {
                        MainFragment fr = (MainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN);
                        if (fr != null)
                        {
                            // The record-stop state is applied only while the fragment is
                            // added (replace() removes it rather than detaching it).
                            if(fr.isAdded())
                            {
                                fr.setMainUIState(AudioService.SERVICE_STATE_IDLE);
                            }
                        }

                        // The list refresh runs 500 ms after the stop confirmation; this handler
                        // is not added to registeredHandlers, so onDestroy does not cancel it.
                        Handler refreshHandler = new Handler();
                        refreshHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log(TAG, "FragmentsFlow - zaznaczamy ze trzeba odswiezyc liste");
                                // Here getFragment is used with the last known arguments for this
                                // tag, rather than getFragmentIfExists as in the other branches.
                                RecordingsActivityRootFragment fr = (RecordingsActivityRootFragment) fragmentSwitcher.getFragment(TAG_FRAGMENT_RECORDINGS, fragmentSwitcher.getLastKnownArgs(TAG_FRAGMENT_RECORDINGS));
                                // A list that is off screen skips the refresh, so its next view must not reuse the cache.
                                clearFilesListCache();
                                fr.refreshFilesList(appController.getStorageDir());

                            }
                        }, 500);
                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_PLAYER_INITIALIZED")) {
                        // messageData holds the loaded duration as a decimal integer; it goes to
                        // the preview dialog and to the details fragment, each only when it is
                        // showing.
                        int duration = Integer.parseInt(recvMessage.getMessageData());

                        if (previewDialog != null && previewDialog.isDialogVisible())
                        {
                            previewDialog.onUpdateSeekBarDuration(duration);
                        }
                        RecordingsDetailsFragment detailsFragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
                        if (detailsFragment != null && detailsFragment.isVisible())
                        {
                            detailsFragment.onUpdateSeekDuration(duration);
                            detailsFragment.onUpdateFileInfoDurationAndSize(duration);
                        }
                        // Playback starts on its own only for the preview dialog; the details
                        // fragment waits for onAudioPlay to send PLAYER_PLAY.
                        if (previewDialog != null && previewDialog.isDialogVisible()){
                            serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_PLAY");
                        }

                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_PLAYER_PLAYING")) {

                        // Playing and paused confirmations set the details fragment's play state
                        // whenever it exists, visible or not.
                        RecordingsDetailsFragment detailsFragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
                        if (detailsFragment != null) {
                            detailsFragment.onUpdateIsPlaying(true);
                        }
                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_PLAYER_PAUSED")) {

                        RecordingsDetailsFragment detailsFragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
                        if (detailsFragment != null) {
                            detailsFragment.onUpdateIsPlaying(false);
                        }
                    }

                    else if (confirmation.equals("eu.renmetra.prorecord.CONFIRMED_PLAYER_STOPPED")) {

                        // A stop while the preview dialog is visible is ignored here;
                        // onPreviewStop dismisses that dialog itself before sending PLAYER_STOP.
                        if (previewDialog == null || !previewDialog.isDialogVisible())
                        {
                            RecordingsDetailsFragment detailsFragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
                            if (detailsFragment != null) {
                                // Resetting progress to 0 and calling onAudioStopped clears
                                // isDetailsPlayerPlaying, so the next Back press is no longer
                                // treated as leaving during playback.
                                if (detailsFragment.isResumed() && detailsFragment.isVisible()) {
                                    detailsFragment.onUpdateIsPlaying(false);
                                    detailsFragment.setNewProgress(0, false);
                                    onAudioStopped();
                                }
                            }
                        }
                    }
                }

                else if (mess.equals("eu.renmetra.prorecord.PLAYER_POSITION")) {

                    // The position arrives in messageInfo as an integer; the preview dialog takes
                    // priority over the details fragment whenever the dialog is visible.
                    int position = Integer.parseInt(recvMessage.getMessageInfo());
                    if (previewDialog != null && previewDialog.isDialogVisible()){
                        previewDialog.onUpdateSeekBarPosition(position);
                    }
                    else
                    {
                        RecordingsDetailsFragment detailsFragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
                        if (detailsFragment != null)
                        {
                            detailsFragment.onUpdateSeekPosition(position);
                        }
                    }

                }

                else if (mess.equals("eu.renmetra.prorecord.RECORD_UPDATE_VISUALIZATION")) {

                    // The chronometer text arrives in messageData and is passed to the main
                    // fragment unchanged.
                    Logger.log(TAG, "onReceiveNewChronometer:"+recvMessage.getMessageData());

                    MainFragment fr = (MainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN);
                    if (fr != null)
                    {
                        fr.onUpdateChronometer(recvMessage.getMessageData());

                    }
                }
                else if (mess.equals("eu.renmetra.prorecord.PREVIEW_DATA")) {

                    MainFragment fr = (MainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN);
                    if (fr != null)
                    {
                        // MessageBundle.unpack splits messageInfo into strings, each parsed as a
                        // short for the chart; the list is built separately for each receiving
                        // fragment.
                        String[] unpacked = MessageBundle.unpack(recvMessage.getMessageInfo());
                        List<Short> freqList = new ArrayList<>(unpacked.length);
                        for (int i = 0; i < unpacked.length; i++)
                        {
                            freqList.add(Short.parseShort(unpacked[i]));
                        }

                        // The main chart is redrawn only while its fragment is resumed and
                        // visible, although the data is parsed whenever the fragment exists.
                        if (fr.isResumed() && fr.isVisible())
                        {
                            fr.onUpdateChart(freqList);
                        }
                    }

                    // The cut-out fragment receives the same data without a resumed or visible
                    // test.
                    ActiveCutOutFragment frCutOut = (ActiveCutOutFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_CUT_OUT);
                    if (frCutOut != null)
                    {
                        String[] unpacked = MessageBundle.unpack(recvMessage.getMessageInfo());
                        List<Short> freqList = new ArrayList<>(unpacked.length);
                        for (int i = 0; i < unpacked.length; i++)
                        {
                            freqList.add(Short.parseShort(unpacked[i]));
                        }

                        frCutOut.onUpdateChart(freqList);
                    }

                }
            }
        }
    };



    /**
     * Created in onCreate; sends every message to the service and registers mBroadcastReceiver.
     */
    private ServiceBroadcast serviceBroadcast;

    /**
     * Recordings list kept across list fragment recreations; null means the list must be read
     * again, and each completed rename, save-as or replace sets it to null.
     */
    private List<RecordingsItem> filesListCache;


    private EqualizerView equalizerView;

    /**
     * Lets the receiver tell whether playback replies belong to the preview dialog; replaced by
     * each onShowPreviewDialog call.
     */
    private PreviewDialog previewDialog;

    private SaveAsDialog saveAsDialog;

    private ReplaceDialog replaceDialog;

    private DeleteDialog deleteDialog;

    /**
     * The non-cancelable progress dialog shown while an effect runs; the matching effect-processed
     * handler dismisses it when the service replies.
     */
    private ApplyDialog applyDialog;

    private StartGPSDialog gpsDialog;

    private ExitDialog exitDialog;

    private AddTimeRecordingDialog addTimeRecordingDialog;

    private TimeRecordingsDeleteActiveDialog deleteActiveDialog;

    private TimeRecordingsAdDialog timeRecordingsAdDialog;

    private TimeRecordingsConflictDialog timeRecordingsConflictDialog;

    private BuyDialog buyDialog;

    private RateDialog rateDialog;

    private List<FeaturesOption> featuresFromServer;

    /**
     * Path of the last file the service produced for an effect, or of the recording being renamed
     * when a rename clashes; undo, preview with an empty URI, save-as and replace confirmation all
     * act on it.
     */
    private String lastTempFile;

    /**
     * True from startSetupWizard until a storage result or a Back press ends setup.
     */
    private boolean isSetupInProgress = false;

    /**
     * Edit-mode flags reported by the details fragment; while either is set, onBackPressed cancels
     * that edit instead of navigating.
     */
    private boolean fileNameInEditMode = false;

    private boolean noteInEditMode = false;

    private Boolean isRecordPressed;

    private TextView serviceStatusLabel;

    /**
     * Handlers whose pending callbacks onDestroy cancels; only featuresServerSync adds to this
     * list.
     */
    private List<Handler> registeredHandlers;

    /**
     * Single-entry cache for getAudioDisplayCache, valid for the URI held in
     * lastAudioDisplayCachedFile.
     */
    private AudioDisplay audioDisplayCache;

    /**
     * Compared with the requested URI in getAudioDisplayCache; any different URI triggers a
     * rebuild of the cached display.
     */
    private String lastAudioDisplayCachedFile = "";

    private AppController appController;

    /**
     * Navigation helper built in onCreate; most fragment lookups and screen changes in this class
     * go through it.
     */
    private FragmentSwitcher fragmentSwitcher;

    /**
     * True between onAudioPlay and onAudioPause or onAudioStopped; onBackPressed uses it to pause
     * playback instead of leaving the details screen.
     */
    private boolean isDetailsPlayerPlaying = false;

    /**
     * Billing helper created in onCreate and unbound in onDestroy; used for purchases, consumption
     * and prices.
     */
    private InAppBilling inAppBilling;

    public long getActivityUid() {
        return activityUid;
    }


    /**
     * Most recently resolved fragment for each tag, consulted before the FragmentManager in
     * getFragmentInstance_; holds at most one entry per tag.
     */
    private final List<FragmentInstance> activeFragments = new ArrayList<>();

    /**
     * Tags rebuilt on every request in getFragmentInstance_, even when an instance exists, so the
     * args given (file names, URIs, coordinates, feature type) take effect; other tags reuse the
     * existing instance.
     */
    private final List<String> fragmentsForceNew = new ArrayList<String>()
    {{
        add(TAG_FRAGMENT_FEATURES_DETAILS);
        add(TAG_FRAGMENT_RECORDINGS_DETAILS);
        add(TAG_FRAGMENT_GOOGLE_MAPS);
        add(TAG_FRAGMENT_EFFECTS_MAIN);
        add(TAG_FRAGMENT_EFFECTS_GAIN);
        add(TAG_FRAGMENT_EFFECTS_NORMALIZE);
        add(TAG_FRAGMENT_EFFECTS_SILENCE);
        add(TAG_FRAGMENT_MAIN_PAGER);
        add(TAG_FRAGMENT_CUT_OUT);
    }};

    /**
     * Pairs a fragment with its tag inside activeFragments; the instance is overwritten in place
     * when the same tag is registered again.
     */
    private class FragmentInstance{
        Fragment instance;
        String tag;

        FragmentInstance(Fragment instance, String tag)
        {
            this.instance = instance;
            this.tag = tag;
        }
    }

    /**
     * Compares the directory shown by the recordings list with the current storage setting and, if
     * they differ, points the list at the new directory and reloads it.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        Logger.log(TAG, "Resumed.");

        RecordingsActivityRootFragment fr = (RecordingsActivityRootFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS);
        // A list fragment that has no view yet (cached from the notification start) has no dir.
        if (fr != null && fr.getActualStorageDir() != null)
        {
            String storageDir = appController.getStorageDir();
            // contentEquals compares character by character, so a path that differs only by a
            // trailing separator also triggers a reload.
            if (!fr.getActualStorageDir().contentEquals(storageDir)) {
                fr.onUpdateStorageDir(storageDir);
                fr.refreshFilesList(storageDir);
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Creation time in milliseconds, used only by getActivityUid and the log.
        activityUid = System.currentTimeMillis();

        registeredHandlers = new ArrayList<>();

        // Logging is switched off here, which also makes onCreateOptionsMenu inflate the plain
        // menu.
        Logger.setLevel(Logger.LEVEL_OFF);
        Logger.setPackageName(getPackageName());

        // The receiver is registered before any message is sent, so replies to messages sent later
        // in onCreate are caught.
        serviceBroadcast = new ServiceBroadcast(this);
        serviceBroadcast.registerReceiverMessages(mBroadcastReceiver);

        appController = (AppController) getApplication();
        // init runs before getStorageDir and getFeaturesManager are read below.
        appController.init();


        fragmentSwitcher = new FragmentSwitcher(this);

        isRecordPressed = false;

        String storage = appController.getStorageDir();

        Logger.log(TAG, "STORAGE: " + storage);

        // On recreation the FragmentManager restores the fragments, so the first screen is chosen
        // only on a fresh start: an empty storage setting opens the setup wizard, otherwise the
        // main pager is shown.
        if (savedInstanceState == null) {
            if (storage.contentEquals("")) {
                startSetupWizard();
            } else {
                fragmentSwitcher.showFragment(TAG_FRAGMENT_MAIN_PAGER, null);
            }
        }

        Logger.log(TAG, "Stan opcji przed utworzeniem fragmentu features: " + appController.getFeaturesManager().get(1).toString());
        // Depending on feature 1, this may start location updates in the service or show the GPS
        // dialog.
        testGPSStatus();

        boolean appStartFromNotification = false;

        Bundle extras = getIntent().getExtras();

        // A start from the notification is flagged by the APP_START_FROM_NOTIFICATION extra;
        // without it the flag stays false.
        if (extras != null && extras.containsKey("APP_START_FROM_NOTIFICATION"))
        {
            appStartFromNotification = getIntent().getExtras().getBoolean("APP_START_FROM_NOTIFICATION");
        }

        // Billing is created before the delayed consumption below reads it.
        inAppBilling = new InAppBilling(this);

        featuresServerSync();

        // Consumption runs 3 seconds after onCreate; the null test on inAppBilling guards the
        // runnable.
        Handler consumeHandler = new Handler();
        consumeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inAppBilling != null) {
                    featuresConsumeDisabled();
                }
            }
        }, 3000);

        // Coming from the notification, the service is told to cancel it and the recordings list
        // is fetched and reloaded from the current storage directory.
        if (appStartFromNotification) {
            Logger.log(TAG, "Startujemy z Notification");
            serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_NOTIFICATION_CANCEL");
            RecordingsActivityRootFragment fr = (RecordingsActivityRootFragment) fragmentSwitcher.getFragment(TAG_FRAGMENT_RECORDINGS, null);
            fr.refreshFilesList(appController.getStorageDir());
        }

        // Counts this startup and may show the rate dialog.
        processRateCounter();
    }

    /**
     * A new intent to the running activity asks the service for its state; the
     * CONFIRMED_SERVICE_STATE reply updates the main fragment.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log(TAG, "From new intent.");
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.SERVICE_STATE");
    }

    /**
     * Consumes one owned purchase whose feature has payment status 0 in the features manager. The
     * query starts on a new thread; after the first matching purchase is sent for consumption the
     * loop breaks, so other matches wait for a later call. Example: purchases A (status 1), B
     * (status 0) and C (status 0) lead only to B being consumed.
     */
    private synchronized void featuresConsumeDisabled()
    {

        Thread nt = new Thread(new Runnable() {
            @Override
            public void run() {
                inAppBilling.getPurchasesAsync(new InAppBilling.OnGetPurchasesListener() {
                    @Override
                    public void onGetUserPurchases(List<Purchase> items) {
                        for (Purchase item : items)
                        {
                            FeaturesOption feature = appController.getFeaturesManager().get(InAppBilling.skuToFeatureType(item.getProductId()));
                            if (feature.getPaymentStatus() == 0)
                            {
                                inAppBilling.consumeItemAsync(item.getPurchaseToken(), new InAppBilling.OnConsumeItemListener() {
                                    @Override
                                    public void onItemConsumed(String sku) {
                                        Logger.log(TAG, sku + " consumed.");
                                    }

                                    @Override
                                    public void onConsumeError(int errorCode) {
                                        Logger.log(TAG, "Consume error. Code: " + errorCode);
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
            }
        });
        nt.start();



    }

    /**
     * Fetches feature states for the active account and merges them through
     * compareAndReplaceIfNeeded, then stores them and refreshes the features list if it exists. An
     * empty account name skips the request. Any exception during decoding or merging schedules
     * another attempt 10 seconds later, with no limit on repeats; the handler goes into
     * registeredHandlers so onDestroy stops the chain.
     */
    private void featuresServerSync()
    {
        String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
        if (myAccount.length() > 0) {
            appController.getServerController().getFeaturesForAccount(myAccount, new ServerController.ResponseListener() {
                @Override
                public void onResponse(String accountInfo, int requestCode, String data) {
                    try {

                        // A null result merges nothing and schedules no retry.
                        FeaturesOption[] getheredFeatures = ResponsePacketDecoder.decodeFeaturesPacket(accountInfo, requestCode, data);
                        if (getheredFeatures != null) {
                            Logger.log(TAG, "Porownujemy features z tymi pobranymi z serwera...");
                            FeaturesManager fm = appController.getFeaturesManager();
                            for (int i = 0; i < getheredFeatures.length; i++) {
                                fm.compareAndReplaceIfNeeded(getheredFeatures[i].getType(), getheredFeatures[i]);
                            }
                            // writeFeaturesToPreferences puts the features into the preference
                            // values, and savePreferences then stores them.
                            fm.writeFeaturesToPreferences();
                            appController.appPreferences.savePreferences();

                            FeaturesListFragment fragment = (FeaturesListFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_FEATURES);
                            if (fragment != null) {
                                fragment.refreshFeaturesList();
                            }
                        }
                    } catch (Exception e) {
                        Logger.log(TAG, "featuresServerSync: Blad pobierania features z serwera.");
                        Handler syncHandler = new Handler();
                        registeredHandlers.add(syncHandler);
                        syncHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                featuresServerSync();
                            }
                        }, 10000);
                    }
                }
            });
        }
    }

    /**
     * Like featuresServerSync, but overwrites each feature with replaceWith instead of merging,
     * skips a null response, catches only ResponsePacketException without retrying, and does not
     * call savePreferences. onCloseSetupScreen calls it.
     */
    private void featuresServerGetAll()
    {
        String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
        if (myAccount.length() > 0) {
            appController.getServerController().getFeaturesForAccount(myAccount, new ServerController.ResponseListener() {
                @Override
                public void onResponse(String accountInfo, int requestCode, String data) {
                    if (data != null) {
                        try {

                            FeaturesOption[] getheredFeatures = ResponsePacketDecoder.decodeFeaturesPacket(accountInfo, requestCode, data);
                            if (getheredFeatures != null) {
                                FeaturesManager fm = appController.getFeaturesManager();
                                for (int i = 0; i < getheredFeatures.length; i++) {
                                    fm.replaceWith(getheredFeatures[i].getType(), getheredFeatures[i]);
                                }
                                fm.writeFeaturesToPreferences();

                                FeaturesListFragment fragment = (FeaturesListFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_FEATURES);
                                if (fragment != null) {
                                    fragment.refreshFeaturesList();
                                }
                            }
                        } catch (ResponsePacketException e) {
                            Logger.log(TAG, "Blad pobierania features z serwera.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts a purchase in three steps: the server is told of it with a payload built from account
     * and SKU; if the server accepts, the billing helper returns a buy bundle; a RESPONSE_CODE of
     * 0 with a BUY_INTENT launches the store flow, whose result arrives in onActivityResult under
     * BUY_INTENT_FOR_RESULT_CODE.
     */
    private void buyItemProcess(int featureOptionType)
    {
        final String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
        final String sku = InAppBilling.featureTypeToSku(featureOptionType);
        Logger.log(TAG, "Requesting product SKU: " + sku);
        final String payloadString = InAppBilling.generatePayload(myAccount, sku);
        appController.getServerController().startBuyProcess(myAccount, payloadString, new ServerController.ResponseListener() {
            @Override
            public void onResponse(String accountInfo, int requestCode, String data) {
                Logger.log(TAG, "Server response: " + requestCode + " data: " + data);
                boolean isResponseOk = false;
                // A decode exception leaves isResponseOk false, so the purchase stops here without
                // a buy intent.
                try {
                    isResponseOk = ResponsePacketDecoder.decodeSetPurchaseResponse(myAccount, requestCode, data);
                }
                catch (ResponsePacketException e)
                {
                }
                if (isResponseOk) {
                    inAppBilling.getBuyIntentAsync(sku, payloadString, new InAppBilling.OnGetBuyIntentListener() {
                        @Override
                        public void onGetBuyIntent(Bundle response) {
                            Logger.log(TAG, "Buy Response get.");
                            int responseCode = response.getInt("RESPONSE_CODE");
                            if (responseCode == 0) {
                                PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
                                if (pendingIntent != null) {
                                    try {

                                        // The three zeros are the flags mask, flag values and
                                        // extra flags arguments of startIntentSenderForResult.
                                        startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_INTENT_FOR_RESULT_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                                    } catch (IntentSender.SendIntentException e) {
                                        Logger.log(TAG, "Error cannot send pending intent.");
                                    }
                                }
                            } else {
                                Logger.log(TAG, "Response code error: " + responseCode);
                            }
                        }
                    });
                }
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // main_debug_on is inflated only when Logger is at LEVEL_ON.
        if (Logger.getLevel() == Logger.LEVEL_ON) {
            getMenuInflater().inflate(R.menu.main_debug_on, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    /**
     * Both handled items start an activity; the method returns false for them as for any other
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        switch (id)
        {
            case R.id.action_settings:
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                break;
            case R.id.action_debug:
                Intent intentDebug = new Intent(this, DebugActivity.class);
                startActivity(intentDebug);
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels pending sync retries, stores pager positions, saves preferences, stops the preview
     * stream in the service, unregisters the receiver and releases billing, all before the
     * superclass call.
     */
    @Override
    protected void onDestroy() {

        for (Handler handler : registeredHandlers)
        {
            handler.removeCallbacksAndMessages(null);
        }
        Logger.log(TAG, "zapisywanie pozycji przed wyjsciem");
        // The fixed values 1 and 0 are stored regardless of which pages were showing.
        appController.appPreferences.setCurrentValue("PAGER_MAIN_LAST_ACTIVE_PAGE", Integer.toString(1));
        appController.appPreferences.setCurrentValue("PAGER_EFFECTS_LAST_ACTIVE_PAGE", Integer.toString(0));
        Logger.log(TAG, "Zapisujemyy preferencje");
        appController.appPreferences.savePreferences();

        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PREVIEW_STOP");

        // After this no service replies reach mBroadcastReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        inAppBilling.unbindFromGoogleBilling();

        Logger.log(TAG, "Niszczymy glowna aktywnosc");
        super.onDestroy();
    }

    /**
     * Returns null when the list has to be read again.
     */
    @Override
    public List<RecordingsItem> getFilesListCache() {
        return filesListCache;
    }

    /**
     * Synchronized, unlike the getter and clearFilesListCache; passing null has the same effect as
     * clearing.
     */
    @Override
    public synchronized void updateFilesListCache(List<RecordingsItem> cachedList) {
        filesListCache = cachedList;
    }

    @Override
    public void clearFilesListCache() {
        filesListCache = null;
    }

    @Override
    public void onRecordingSelected(String sFileName, String sFileURI) {

        Logger.log(TAG, "OnRecordingsSelected: sFileName:" + sFileName + " | sFileURI: " + sFileURI);
        // Details open with args {name, URI}; the details tag is in fragmentsForceNew, so a fresh
        // fragment is built for each selection.
        fragmentSwitcher.showFragment(TAG_FRAGMENT_RECORDINGS_DETAILS, new String[]{sFileName, sFileURI});
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // Interakcje miedzy podfragmentami ktore nie musza komunikowac sie z MainActivity
    }

    /**
     * Shows the blocking ApplyDialog and asks the service to apply gain to fileUri; the
     * EFFECT_GAIN_APPLIED reply ends in onGainEffectProcessed.
     */
    @Override
    public void onProcessGainEffect(String fileUri) {
        Logger.log(TAG, "Displaying Apply dialog...");
        applyDialog = new ApplyDialog();
        applyDialog.setCancelable(false);
        applyDialog.show(getSupportFragmentManager(), "ApplyDialog");
        Logger.log(TAG, "Sending proccessing task to Service...");
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_GAIN", fileUri);
    }

    /**
     * Same flow as gain; the EFFECT_NORMALIZE_APPLIED reply ends in onNormalizeEffectProcessed.
     */
    @Override
    public void onProcessNormalizeEffect(String fileUri) {
        Logger.log(TAG, "Displaying Apply dialog...");
        applyDialog = new ApplyDialog();
        applyDialog.setCancelable(false);
        applyDialog.show(getSupportFragmentManager(), "ApplyDialog");
        Logger.log(TAG, "Sending proccessing task to Service...");
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_NORMALIZE", fileUri);
    }

    /**
     * Same flow as gain; the EFFECT_SILENCE_APPLIED reply ends in onSilenceEffectProcessed.
     */
    @Override
    public void onProcessSilenceEffect(String fileUri) {
        Logger.log(TAG, "Displaying Apply dialog...");
        applyDialog = new ApplyDialog();
        applyDialog.setCancelable(false);
        applyDialog.show(getSupportFragmentManager(), "ApplyDialog");
        Logger.log(TAG, "Sending proccessing task to Service...");
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_SILENCE", fileUri);
    }

    /**
     * Called from the receiver with the temporary file produced by the service; the path becomes
     * lastTempFile before the dialog closes, then the silence fragment, if present, draws it.
     */
    public void onSilenceEffectProcessed(String newTempFile)
    {
        Logger.log(TAG, "Hiding apply dialog.");
        lastTempFile = newTempFile;
        if (applyDialog != null)
        {
            applyDialog.dismiss();
        }
        EffectSilenceFragment fr = (EffectSilenceFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_EFFECTS_SILENCE);
        if (fr != null)
        {
            fr.drawChartFromFile(newTempFile);
        }
    }

    /**
     * Gain counterpart of onSilenceEffectProcessed: stores the path, closes the dialog and redraws
     * the gain fragment's chart.
     */
    public void onGainEffectProcessed(String newTempFile)
    {
        Logger.log(TAG, "Hiding apply dialog.");
        lastTempFile = newTempFile;
        if (applyDialog != null)
        {
            applyDialog.dismiss();
        }
        EffectGainFragment fr = (EffectGainFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_EFFECTS_GAIN);
        if (fr != null)
        {
            fr.drawChartFromFile(newTempFile);
        }
    }

    /**
     * Normalize counterpart of onSilenceEffectProcessed, redrawing the normalize fragment's chart.
     */
    public void onNormalizeEffectProcessed(String newTempFile)
    {
        Logger.log(TAG, "Hiding apply dialog.");
        lastTempFile = newTempFile;
        if (applyDialog != null)
        {
            applyDialog.dismiss();
        }
        EffectNormalizeFragment fr = (EffectNormalizeFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_EFFECTS_NORMALIZE);
        if (fr != null)
        {
            fr.drawChartFromFile(newTempFile);
        }
    }

    /**
     * Unlike the other effects, no ApplyDialog is shown and the receiver has no branch for a
     * low-pass reply.
     */
    @Override
    public void onProcessLowPassEffect(String uri) {
        Logger.log(TAG, "Sending proccesing task to Service...");
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_LOWPASS", uri);
    }

    /**
     * Removes the last effect's temporary file; lastTempFile itself is not reset, so a second undo
     * targets the same path.
     */
    @Override
    public void onUndoEffectPressed() {
        FileManager.getInstance(getApplicationContext(), lastTempFile, FileManager.MODE_FILE).remove();
    }

    @Override
    public void onRedirectToFeaturesDetails(final int type) {

        // The feature type is passed as a decimal string and parsed back by getFragmentInstance_.
        fragmentSwitcher.showFragment(TAG_FRAGMENT_FEATURES_DETAILS, new String[]{Integer.toString(type)});
    }

    @Override
    public void onRedirectToFeaturesFromDialog() {
        // Closes the time-recordings ad dialog and opens the details for feature type 3, the type
        // goToTimeRecording tests.
        if (timeRecordingsAdDialog != null) {
            timeRecordingsAdDialog.dismiss();
        }
        fragmentSwitcher.showFragment(TAG_FRAGMENT_FEATURES_DETAILS, new String[]{Integer.toString(3)});
    }

    @Override
    public void onShowPreviewDialog(String fileUri) {

        // An empty fileUri means preview the last effect output in lastTempFile. The dialog exists
        // before PLAYER_INIT goes out, and the CONFIRMED_PLAYER_INITIALIZED reply sets its
        // duration and sends PLAYER_PLAY if it is visible.
        previewDialog = new PreviewDialog();
        previewDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        previewDialog.setCancelable(false);

        previewDialog.show(getSupportFragmentManager(), "PreviewDialog");

        if (fileUri.equalsIgnoreCase(""))
        {
            serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_INIT", lastTempFile);
        }
        else
        {
            serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_INIT", fileUri);
        }


    }

    @Override
    public void onPreviewDialogSeek(int position) {
        Logger.log(TAG, "Otrzymalem polecenie Seek.. " + position);
        // The position is sent as a decimal string in the PLAYER_SEEK message.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_SEEK", Integer.toString(position));
    }

    @Override
    public void onPreviewStop() {
        // The dialog is dismissed before PLAYER_STOP is sent, and the receiver's stop branch acts
        // only when the dialog is not visible.
        previewDialog.dismiss();
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_STOP");
    }

    @Override
    public void onShowSaveAsDialog(String fileUri) {
        // fileUri is not passed to the dialog; onSaveAsFile works on lastTempFile.
        saveAsDialog = new SaveAsDialog();
        saveAsDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        saveAsDialog.setCancelable(false);

        saveAsDialog.show(getSupportFragmentManager(), "SaveAsDialog");
    }

    @Override
    public void onSaveAsFile(String fileUri, String newFileName) {

        // Gives the last effect output a name in the storage directory. ".WAV" is appended unless
        // the name ends in ".wav" or ".WAV": "take1" becomes "take1.WAV", "take1.wav" stays,
        // "take1.Wav" becomes "take1.Wav.WAV". A file of exactly that name, compared
        // case-sensitively, leads to the replace dialog; otherwise lastTempFile is renamed, the
        // dialog closes and the list cache is dropped.
        final FileManager fmSave = FileManager.getInstance(getApplicationContext(), lastTempFile, FileManager.MODE_FILE);
        String audioExt = ".WAV";

        if (!newFileName.endsWith(audioExt.toLowerCase()) && !newFileName.endsWith(audioExt))
        {
            newFileName += audioExt;
        }

        // Lists plain files of the storage directory; if listing throws FileManagerStateException,
        // the list stays empty and the name counts as free.
        FileManager fmExists = FileManager.getInstance(getApplicationContext(), appController.getStorageDir(), FileManager.MODE_DIR);
        List<String> allFilesURIs = new ArrayList<>();
        try {
            allFilesURIs = fmExists.getFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
        } catch (FileManagerStateException e) {
            //Nothing to do.
        }

        boolean fileExists = false;
        String fileUriToReplace = "";

        // The first exact match wins and its URI is handed to the replace dialog.
        for (String fileItem : allFilesURIs)
        {
            String onlyName = fmExists.getOnlyFileName(fileItem);
            if (onlyName.contentEquals(newFileName))
            {
                fileExists = true;
                fileUriToReplace = fileItem;
                break;
            }
        }

        if (fileExists)
        {
            showReplaceDialogFromSaveAs(newFileName, fileUriToReplace);
        }
        else
        {
            // Only the audio file is renamed in this branch; renameXmlDataFile is not called as it
            // is in onRenameFile and onConfirmReplace.
            fmSave.renameTo(newFileName);
            saveAsDialog.dismiss();
            updateFilesListCache(null);
        }

    }

    @Override
    public void onCancelSaveAs() {
        saveAsDialog.dismiss();
    }

    public void showReplaceDialogFromSaveAs(String newFileName, String fileUriToReplace)
    {
        // Used by both save-as and rename clashes; the confirmation reaches onConfirmReplace with
        // these two values.
        replaceDialog = ReplaceDialog.newInstance(newFileName, fileUriToReplace);
        replaceDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        replaceDialog.setCancelable(false);
        replaceDialog.show(getSupportFragmentManager(), "ReplaceDialog");
    }

    /**
     * The existing file and its XML data file are removed before lastTempFile is renamed into its
     * name, and the XML data file follows the rename.
     */
    @Override
    public void onConfirmReplace(String fileName, String fileUriToReplace) {

        // A rename clash shows no save-as dialog.
        if (saveAsDialog != null) saveAsDialog.dismiss();
        // The file being replaced and its XML data file go first, so the rename below takes a free
        // name.
        FileManager fmReplace = FileManager.getInstance(getApplicationContext(), fileUriToReplace, FileManager.MODE_FILE);
        fmReplace.remove();
        fmReplace.removeXMLDataFile();

        FileManager fmSave = FileManager.getInstance(getApplicationContext(), lastTempFile, FileManager.MODE_FILE);
        // renameTo returns the new URI, used below to repoint the details screen.
        String newFileUri = fmSave.renameTo(fileName);
        fmSave.renameXmlDataFile(fileName);

        // After a rename clash the details screen goes on with the renamed file.
        RecordingsDetailsFragment fragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
        if (fragment != null && fragment.isVisible()) fragment.updateFileInfo(newFileUri, FileManager.cleanupExtensions(fileName));

        // The dialog closes after the files change, and the cache is dropped so the list is read
        // again.
        replaceDialog.dismiss();
        updateFilesListCache(null);

    }

    @Override
    public void onCancelReplace() {
        replaceDialog.dismiss();
    }

    @Override
    public void onAudioSeek(long newPosition) {
        // Seek position from the details player, sent as a decimal string.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_SEEK", Long.toString(newPosition));
    }

    @Override
    public void onAudioInit(String fileUri) {
        // Loads the file in the service player; the CONFIRMED_PLAYER_INITIALIZED reply gives the
        // details fragment its duration and file size info.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_INIT", fileUri);
    }

    @Override
    public void onAudioPlay() {
        Logger.log(TAG, "Playing notification.");
        // The flag is set before the service confirms playback, so a Back press pauses even if the
        // play message has not been processed yet.
        isDetailsPlayerPlaying = true;
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_PLAY");
    }

    @Override
    public void onAudioPause() {
        isDetailsPlayerPlaying = false;
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PLAYER_PAUSE");
    }

    @Override
    public void onAudioStopped() {
        // Only clears the flag; nothing is sent to the service, which already reported the stop.
        if (isDetailsPlayerPlaying) {
            Logger.log(TAG, "Stopping notification.");
            isDetailsPlayerPlaying = false;
        }
    }

    @Override
    public void onRenameFile(String fileUri, String newFileName) {

        // Renames a recording from the details screen. The name gets ".WAV" as in save-as and is
        // checked case-sensitively against the storage directory. Without a clash the audio and
        // XML data files are renamed, the cache is dropped and the details fragment shows the new
        // URI and name; with a clash the replace dialog is shown.
        final FileManager fmSave = FileManager.getInstance(getApplicationContext(), fileUri, FileManager.MODE_FILE);
        String audioExt = ".WAV";

        if (!newFileName.endsWith(audioExt.toLowerCase()) && !newFileName.endsWith(audioExt))
        {
            newFileName += audioExt;
        }

        FileManager fmExists = FileManager.getInstance(getApplicationContext(), appController.getStorageDir(), FileManager.MODE_DIR);
        List<String> allFilesURIs = new ArrayList<>();
        try {
            allFilesURIs = fmExists.getFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });
        } catch (FileManagerStateException e) {
            //Nothing to do.
        }

        boolean fileExists = false;
        String fileUriToReplace = "";

        for (String fileItem : allFilesURIs)
        {
            String onlyName = fmExists.getOnlyFileName(fileItem);
            if (onlyName.contentEquals(newFileName))
            {
                fileExists = true;
                fileUriToReplace = fileItem;
                break;
            }
        }

        // A clash opens the same replace dialog as save-as; its confirmation renames lastTempFile.
        if (fileExists)
        {
            // fileUri goes into lastTempFile because onConfirmReplace renames lastTempFile; after
            // confirmation this recording, not an effect output, takes the clashing name.
            lastTempFile = fileUri;
            showReplaceDialogFromSaveAs(newFileName, fileUriToReplace);
        }
        else
        {
            String newFileUri = fmSave.renameTo(newFileName);
            fmSave.renameXmlDataFile(newFileName);
            updateFilesListCache(null);

            RecordingsDetailsFragment fragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
            if(fragment != null)
            {
                // The name passed here keeps its extension, whereas onConfirmReplace passes it
                // through FileManager.cleanupExtensions.
                fragment.updateFileInfo(newFileUri, newFileName);
            }
        }

    }

    @Override
    public void onShowEffectsFragment(String sFileName, String sFileUri) {
        // Name and URI become args of the effects screen, rebuilt on each call since its tag is in
        // fragmentsForceNew.
        fragmentSwitcher.showFragment(TAG_FRAGMENT_EFFECTS_MAIN, new String[]{sFileName, sFileUri});
    }

    @Override
    public void onFileNameInEditMode(boolean isTrue) {
        fileNameInEditMode = isTrue;
    }

    @Override
    public void onNoteInEditMode(boolean isTrue) {
        noteInEditMode = isTrue;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: an open file name edit is cancelled, then an open
        // note edit, then running details playback is paused with a toast; only when none applies
        // does it navigate. onAudioPause clears isDetailsPlayerPlaying, so a second press goes on
        // to navigation.
        if (fileNameInEditMode) {

            RecordingsDetailsFragment fragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
            if(fragment != null)
            {
                fragment.cancelFileNameEdit();
                fileNameInEditMode = false;
            }

        } else if (noteInEditMode) {

            RecordingsDetailsFragment fragment = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
            if(fragment != null)
            {
                fragment.cancelNoteEdit();
                noteInEditMode = false;
            }

        } else if (isDetailsPlayerPlaying)
        {
            Logger.log(TAG, "Proba opuszczenia fragmentu przy wlaczonym odtwarzaniu");

            RecordingsDetailsFragment fr = (RecordingsDetailsFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
            if (fr != null)
            {
                onAudioPause();
                Toast.makeText(getApplicationContext(), R.string.recordings_details_second_tap_will_exit, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // canGoBack is tested before isSetupInProgress, so when it is false the exit dialog
            // shows even during setup.
            if (!fragmentSwitcher.canGoBack())
            {
                showExitDialog();
            }

            else {

                // Setup ends on Back without a storage path being chosen; onCloseSetupScreen
                // removes the setup fragment and shows the pager.
                if (isSetupInProgress)
                {
                    isSetupInProgress = false;
                    onCloseSetupScreen();
                }
                else
                    fragmentSwitcher.backToPrevious();
            }
        }

    }

    @Override
    public void onShowDeleteDialog(String fileUri) {
        // The name argument is empty; onConfirmDelete uses only the URI.
        deleteDialog = DeleteDialog.newInstance("", fileUri);
        deleteDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        deleteDialog.setCancelable(false);

        deleteDialog.show(this.getSupportFragmentManager(), "DeleteDialog");
    }

    @Override
    public void onConfirmDelete(String fileName, String fileUri) {

        // Removes the recording and its XML data file, closes the dialog, leaves the details
        // screen if it is showing, and takes the entry out of the recordings list.
        FileManager fm = FileManager.getInstance(getApplicationContext(), fileUri, FileManager.MODE_FILE);
        fm.remove();
        fm.removeXMLDataFile();

        deleteDialog.dismiss();

        RecordingsDetailsFragment fr = (RecordingsDetailsFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_RECORDINGS_DETAILS);
        if (fr != null) {

            // backToPrevious runs only when the details fragment is attached and visible, so
            // deleting from another screen does not navigate.
            if(!fr.isDetached()  && fr.isVisible()) {

                fragmentSwitcher.backToPrevious();
            }
        }

        // getFragment is used here, not getFragmentIfExists, and its result is null-checked before
        // the entry is removed.
        RecordingsActivityRootFragment fragment = (RecordingsActivityRootFragment) fragmentSwitcher.getFragment(TAG_FRAGMENT_RECORDINGS, null);
        if(fragment != null)
        {
            fragment.removeFileFromList(fileUri);
        }


    }

    @Override
    public void onCancelDelete() {
        deleteDialog.dismiss();
    }

    @Override
    public void onShowMap(String coordsX, String coordsY) {
        // Coordinates travel as strings and are parsed with Double.parseDouble when the map
        // fragment is built.
        fragmentSwitcher.showFragment(TAG_FRAGMENT_GOOGLE_MAPS, new String[]{coordsX, coordsY});
    }

    /**
     * isSetupInProgress makes the next Back press or storage result finish setup. The two empty args
     * are needed because SetupStorageFragment is built from args[0] and args[1].
     */
    public void startSetupWizard()
    {
        isSetupInProgress = true;
        fragmentSwitcher.showFragment(TAG_FRAGMENT_SETUP_STORAGE, new String[]{"", ""});
    }

    /**
     * The chosen path comes back in the "path" extra.
     */
    @Override
    public void onStorageSetupButtonPressed() {
        // Storage is an activity of the storage manager library; its result comes back under
        // STORAGE_FOLDER_SETUP_REQUEST_CODE.
        Intent intent = new Intent(this, Storage.class);
        startActivityForResult(intent, STORAGE_FOLDER_SETUP_REQUEST_CODE);
    }

    @Override
    public void onCloseSetupScreen() {

        // Pulls features with featuresServerGetAll, then removes the setup fragment before showing
        // the main pager.
        featuresServerGetAll();

        fragmentSwitcher.removeFragment(TAG_FRAGMENT_SETUP_STORAGE);
        fragmentSwitcher.showFragment(TAG_FRAGMENT_MAIN_PAGER, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles four request codes under RESULT_OK (storage picker path, SAF directory pick, and
        // the codes 11 and 13), then the buy result, which is checked for any result code.
        appController = (AppController)getApplication();

        if (resultCode == RESULT_OK) {

            if (requestCode == STORAGE_FOLDER_SETUP_REQUEST_CODE) {
                // The path replaces STORAGE_DIR and is saved at once, so onPostResume finds the
                // new directory and reloads the list.
                String path = data.getExtras().getString("path");
                appController.appPreferences.setCurrentValue("STORAGE_DIR",path);
                Logger.log(TAG, "Sciezka : " + path);

                appController.appPreferences.savePreferences();

                // During setup the setup fragment switches to its finish screen instead of
                // closing, and clearing the flag means Back no longer ends setup.
                if(isSetupInProgress) {
                    isSetupInProgress = false;

                    SetupStorageFragment fr = (SetupStorageFragment)fragmentSwitcher.getFragment(TAG_FRAGMENT_SETUP_STORAGE,null);
                    if (fr != null) {
                        fr.setFinishScreen();
                    }
                }
            }

            // This chain is separate from the storage test above; a SAF pick sets STORAGE_DIR to
            // the URI string without calling savePreferences.
            if (requestCode == SAFAccess.PICK_DIR_REQUEST_CODE) {

                if (data != null)
                {
                    Uri currentUri = data.getData();
                    appController.appPreferences.setCurrentValue("STORAGE_DIR",currentUri.toString());
                }

            }

            else if (requestCode == 11) {
                // Request codes 11 and 13 write fixed text into the chosen document through
                // SAFAccess.writeFileContent.
                if (data != null) {
                    Uri currentUri = data.getData();
                    SAFAccess.writeFileContent(this, currentUri, "przykladowe dane przy create");
                }
            }

            else if (requestCode == 13) {
                if (data != null) {
                    Uri currentUri = data.getData();
                    SAFAccess.writeFileContent(this, currentUri, "przykladowe dane");
                }

            }
        }

        // Purchase result from buyItemProcess. Purchase data and signature are encoded together
        // and sent to the server; if it accepts, the product's feature gets payment status 1 and
        // the current time, is written to preferences, and the full feature list is pushed back to
        // the server.
        if (requestCode == BUY_INTENT_FOR_RESULT_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                String jsonPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                StringBuilder sb = new StringBuilder();
                sb.append("Buy item info: \n");
                sb.append(jsonPurchaseData);
                sb.append("\n");
                sb.append("Signature: \n");
                sb.append(purchaseSignature);
                sb.append("\n");
                Logger.log(TAG, sb.toString());

                try {


                    // A missing developerPayload or productId key throws JSONException, which ends
                    // the flow with a log line.
                    JSONObject object = new JSONObject(jsonPurchaseData);
                    final String payloadString = object.getString("developerPayload");
                    final String itemSku = object.getString("productId");

                    final String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
                    String[] dataToSend = {jsonPurchaseData, purchaseSignature};
                    // The purchase JSON and its signature are packed as a two-element String array
                    // for the server.
                    String encodedData = PacketEncoder.encode(dataToSend, String[].class);

                    appController.getServerController().finalizeBuyProcess(myAccount, encodedData, new ServerController.ResponseListener() {
                        @Override
                        public void onResponse(String accountInfo, int requestCode, String data) {
                            try {
                                boolean isResponseOk = ResponsePacketDecoder.decodeSetPurchaseResponse(accountInfo, requestCode, data);
                                if (isResponseOk) {

                                    Integer itemType = InAppBilling.skuToFeatureType(itemSku);
                                    Logger.log(TAG, "Item type: " + itemType);
                                    // A null feature type leaves every feature untouched.
                                    if (itemType != null) {
                                        appController.getFeaturesManager().get(itemType).setPaymentStatus(1);
                                        appController.getFeaturesManager().get(itemType).setPaymentUpdateTime(System.currentTimeMillis());
                                        appController.getFeaturesManager().writeFeaturesToPreferences();
                                        final String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
                                        FeaturesOption[] allFeatures = appController.getFeaturesManager().getFeaturesListAsArray();

                                        appController.getServerController().updateFeaturesForAccount(myAccount, allFeatures, new ServerController.ResponseListener() {
                                            @Override
                                            public void onResponse(String accountInfo, int requestCode, String data) {
                                                Logger.log(TAG, data);
                                            }
                                        });
                                    }
                                }
                            }
                            catch (ResponsePacketException e)
                            {
                                Logger.log(TAG, "Error response on finalize.");
                            }
                        }
                    });
                } catch (JSONException e) {
                    Logger.log(TAG, "Error parsing payload from JSON");
                }

            }
            else
            {
                Logger.log(TAG, "Error result code: " + resultCode);
            }


        }

    }

    public void startGPSDialog(){

        // Non-cancelable, so the dialog closes only through onConfirmStartGPS or onCancelGPS.
        gpsDialog = new StartGPSDialog();
        gpsDialog.setCancelable(false);
        gpsDialog.show(getSupportFragmentManager(), "GPSDialog");

    }

    public void testGPSStatus()
    {
        // Acts only when feature 1 has status 1 or 3: with GPS on and ready the service starts
        // location updates, otherwise the dialog offers the location settings. Called from
        // onCreate and whenever feature type 1 changes.
        FeaturesOption geoTagsOption = appController.getFeaturesManager().get(1);
        Logger.log(TAG, "Stan opcji w Main: " + geoTagsOption.toString());
        if (1 == geoTagsOption.getStatus() || 3 == geoTagsOption.getStatus()) {
            if (LocationReceiver2.checkIfGpsIsOnAndReady(getApplicationContext())) {
                serviceBroadcast.sendMessage("eu.renmetra.prorecord.GPS_LOCATION_START");
            } else {
                startGPSDialog();
            }
        }
    }

    public void testGPSStatusOnRecord()
    {
        // Same status test, but only asks the service to set coordinates for the file;
        // startRecording calls it before RECORD_START.
        FeaturesOption geoTagsOption = appController.getFeaturesManager().get(1);
        Logger.log(TAG, "Stan opcji w Main: " + geoTagsOption.toString());
        if (1 == geoTagsOption.getStatus() || 3 == geoTagsOption.getStatus()) {
            serviceBroadcast.sendMessage("eu.renmetra.prorecord.GPS_SET_COORDS_FOR_FILE");
        }
    }

    @Override
    public void onConfirmStartGPS() {

        // GPS_LOCATION_START is sent right after the settings screen is launched, without waiting
        // for the user to return.
        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsDialog.dismiss();
        startActivity(callGPSSettingIntent);
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.GPS_LOCATION_START");

    }

    @Override
    public void onCancelGPS() {
        gpsDialog.dismiss();
    }

    @Override
    public void onFeatureSelected(int featureType) {
        fragmentSwitcher.showFragment(TAG_FRAGMENT_FEATURES_DETAILS, new String[]{Integer.toString(featureType)});
    }

    @Override
    public void onFeatureChanged(int requestedStatus, FeaturesOption featuresOption) {

        // A request for status 1 on a feature currently at status 2 opens the buy dialog; any
        // change to feature type 1 rechecks GPS. Both can happen in one call.
        if (requestedStatus == 1 && featuresOption.getStatus() == 2)
        {
            onShowBuyDialog(featuresOption.getType());
        }

        if (featuresOption.getType() == 1) {
            testGPSStatus();
        }
    }

    @Override
    public void onShowAddItemDialog() {
        addTimeRecordingDialog = AddTimeRecordingDialog.newInstance();
        addTimeRecordingDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        addTimeRecordingDialog.setCancelable(false);
        addTimeRecordingDialog.show(getSupportFragmentManager(), "AddTimeRecording");
    }

    @Override
    public void onConfirmAdd(TimeRecordingsItem item) {

        // Validates a scheduled recording: a checkForConflicts result above -1 shows conflict
        // dialog type 1, a time rejected by checkIfTimeIsCorrect shows type 2, and only an item
        // passing both is added and the list refreshed. Conflicts are tested first, so an item
        // that clashes and has a bad time gets type 1.
        addTimeRecordingDialog.dismiss();

        Logger.log(TAG, item.toString());

        TimeRecordingsManager manager = new TimeRecordingsManager(getApplicationContext());

        if (manager.checkForConflicts(item) > -1)
        {
            Logger.log(TAG, "jest konflikt");
            showConflictDialog(1);
            manager.closeManager();
        }
        else if (!manager.checkIfTimeIsCorrect(item))
        {
            Logger.log(TAG, "jest zly czas");
            showConflictDialog(2);
            manager.closeManager();
        }
        else {
            Logger.log(TAG, "Wszystko poszlo ok.");
            manager.add(item);
            manager.closeManager();

            TimeRecordFragment fragment = (TimeRecordFragment) fragmentSwitcher.getFragment(TAG_FRAGMENT_TIME_RECORDINGS, null);
            fragment.onUpdateList();
        }

        manager.closeManager();

    }

    @Override
    public void onCancelAdd() {
        addTimeRecordingDialog.dismiss();
    }

    public void showConflictDialog(int type)
    {
        timeRecordingsConflictDialog = TimeRecordingsConflictDialog.newInstance(type);
        timeRecordingsConflictDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        timeRecordingsConflictDialog.setCancelable(false);
        timeRecordingsConflictDialog.show(getSupportFragmentManager(), "ConflictDialog");
    }

    @Override
    public void onShowShareDialog(String sFileUri) {
        // The share intent's type is whatever the content resolver reports for this URI.
        Uri fileRealUri = Uri.parse(sFileUri);


        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(getApplicationContext().getContentResolver().getType(fileRealUri));
        share.putExtra(Intent.EXTRA_STREAM, fileRealUri);
        startActivity(Intent.createChooser(share, getResources().getText(R.string.dialog_share_title)));
    }

    @Override
    public void onConfirmExit() {
        // The service is told the app is exiting before the activity finishes, and onDestroy
        // follows.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.APPLICATION_EXITING");
        finish();
    }

    protected void showExitDialog() {
        exitDialog = ExitDialog.newInstance();
        exitDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        // Cancelable like the rate dialog, so Back simply dismisses it.
        exitDialog.setCancelable(true);
        exitDialog.show(getSupportFragmentManager(), "ExitDialog");
    }

    @Override
    public void onShowDeleteActiveDialog(int id) {

        deleteActiveDialog = TimeRecordingsDeleteActiveDialog.newInstance(id);
        deleteActiveDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        deleteActiveDialog.setCancelable(false);
        deleteActiveDialog.show(getSupportFragmentManager(), "DeleteActiveDialog");

    }

    @Override
    public void onConfirmDeleteActive(int taskId) {

        deleteActiveDialog.dismiss();
        // The time recordings fragment performs the deletion for the given task id.
        TimeRecordFragment fr = (TimeRecordFragment) fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_TIME_RECORDINGS);
        if (fr != null)
        {
            fr.onDeleteConfirmed(taskId);
        }
    }

    public void onShowBuyDialog(final int featureType)
    {

        // Shows the buy dialog first, then fills it asynchronously: with an account, a server
        // alive check must pass before the store price is fetched; no account, a failed check or a
        // decode error shows error screen 2, and a price error shows the billing helper's code.
        // Every dialog update is posted to the main looper.
        buyDialog = BuyDialog.newInstance(featureType);
        buyDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        buyDialog.setCancelable(false);
        buyDialog.show(getSupportFragmentManager(), "BuyDialog");

        final String myAccount = appController.appPreferences.getCurrentValue("ACCOUNT_ACTIVE_NAME");
        if (myAccount.length() > 0) {
            appController.getServerController().getServerAlive(myAccount, new ServerController.ResponseListener() {
                @Override
                public void onResponse(String accountInfo, int requestCode, String data) {
                    boolean isAlive = false;
                    try
                    {
                        // If decoding throws, the error screen is posted here and isAlive stays
                        // false, so the else branch below posts it again.
                        isAlive = ResponsePacketDecoder.decodeIsAlivePacket(accountInfo, requestCode, data);
                    } catch (ResponsePacketException e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                buyDialog.showErrorScreen(2);
                            }
                        });
                    }

                    if (isAlive) {
                        inAppBilling.getItemPriceString(featureType, new InAppBilling.OnGetItemPriceListener() {
                            @Override
                            public void onItemPrice(final String itemPrice) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buyDialog.updatePrice(itemPrice);
                                    }
                                });
                            }

                            @Override
                            public void onItemPriceError(final int errorCode) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        buyDialog.showErrorScreen(errorCode);
                                    }
                                });
                            }
                        });
                    }
                    else
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                buyDialog.showErrorScreen(2);
                            }
                        });
                    }
                }
            });
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    buyDialog.showErrorScreen(2);
                }
            });
        }


    }

    @Override
    public void onConfirmBuy(int featureType) {
        // Confirmation from the buy dialog starts the server and billing steps in buyItemProcess.
        buyItemProcess(featureType);
    }

    @Override
    public void onFragmentLoaded() {
        Logger.log(TAG, "Startup: onFragmentLoaded");
        // A fragment reporting it has loaded triggers a SERVICE_STATE request, whose reply sets
        // the main UI state.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.SERVICE_STATE");
    }

    @Override
    public void startRecording() {
        // GPS_SET_COORDS_FOR_FILE, when feature 1 allows it, is sent ahead of RECORD_START.
        testGPSStatusOnRecord();
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_START");
    }

    @Override
    public void stopRecording() {
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_STOP");
    }

    @Override
    public void pauseRecording() {
        // The pause message carries the current time in milliseconds as text.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_STILL", Long.toString(System.currentTimeMillis()));
    }

    @Override
    public void goToTimeRecording() {

        // Status 2 of feature 3 shows the ad dialog instead of the schedule screen; any other
        // status opens it.
        if (appController.getFeaturesManager().get(3).getStatus() == 2)
        {
            timeRecordingsAdDialog = new TimeRecordingsAdDialog();
            timeRecordingsAdDialog.show(getSupportFragmentManager(), "TimeRecordingsAdDialog");
        }
        else {
            fragmentSwitcher.showFragment(TAG_FRAGMENT_TIME_RECORDINGS, null);
        }
    }

    // Shows the rate dialog on every fifth startup until the app has been rated
    protected void processRateCounter(){

        // Both preferences are parsed with Integer.valueOf, so they must hold integer text.
        // (rateCounter+5)%5 equals rateCounter%5 for the non-negative counts produced here:
        // counters 5, 10 and 15 show the dialog, 1 to 4 do not, and 0 is excluded by
        // rateCounter>0.
        int alreadyRated = Integer.valueOf(appController.appPreferences.getCurrentValue("RATE_ALREADY_RATED"));
        int rateCounter = Integer.valueOf(appController.appPreferences.getCurrentValue("RATE_STARTUPS_COUNTER"));

        Logger.log(TAG, "RateSystem: alreadyRated: " + alreadyRated);
        Logger.log(TAG, "RateSystem: alreadyRated RAW: " + appController.appPreferences.getCurrentValue("RATE_ALREADY_RATED"));
        Logger.log(TAG, "RateSystem: rateCounter: " + rateCounter);

        if (alreadyRated == 0 && rateCounter>0) {
            if ((rateCounter+5)%5 == 0)

            {
                rateDialog = RateDialog.newInstance();
                rateDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
                rateDialog.setCancelable(true);
                rateDialog.show(getSupportFragmentManager(), "RateDialog");

            }
        }


        // The count rises on each startup whether or not the dialog appeared; this method does not
        // call savePreferences, onDestroy does.
        rateCounter++;
        appController.appPreferences.setCurrentValue("RATE_STARTUPS_COUNTER",Integer.toString(rateCounter));
    }

    @Override
    public AudioDisplay getAudioDisplayCache(String sFileUri)
    {
        // Keeps one AudioDisplay, rebuilt only when a different URI is requested. Example:
        // requests for A, A, B, A process A, reuse it, process B, then process A again.
        Logger.log(TAG, "Cache: pobieram dane AudioDisplay z cache.");
        if (!sFileUri.contentEquals(lastAudioDisplayCachedFile))
        {
            Logger.log(TAG, "Cache: generujemy nowe dane.");
            // Built with a Point(120, 27) argument, and the file is processed at once before the
            // URI is recorded as cached.
            audioDisplayCache = new AudioDisplay(getApplicationContext(), null, new Point(120, 27));
            audioDisplayCache.processFile(sFileUri, null);
            lastAudioDisplayCachedFile = sFileUri;
        }

        return audioDisplayCache;
    }

    @Override
    public void startPreview() {
        // The PREVIEW_DATA messages handled by the receiver feed the main and cut-out charts.
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PREVIEW_START");
    }

    @Override
    public void stopPreview() {
        serviceBroadcast.sendMessage("eu.renmetra.prorecord.PREVIEW_STOP");
    }

    @Override
    public void showActiveCutOutFragment() {

        fragmentSwitcher.showFragment(TAG_FRAGMENT_CUT_OUT, null);
    }

    @Override
    public void requestFragmentTitle(String tag)
    {

    }

    /**
     * Resolves a fragment for a tag in three steps: activeFragments, then the FragmentManager by
     * tag, then a new instance when nothing was found or the tag is in fragmentsForceNew. The
     * result, null included, is registered for the tag. Tags built from args read args[0] and,
     * where two are used, args[1]; MAIN_PAGER, MAIN, RECORDINGS, FEATURES, TIME_RECORDINGS and
     * CUT_OUT ignore args.
     */
    protected Fragment getFragmentInstance_(String tag, String[] args)
    {
        if (args == null)
        {
            Logger.log(TAG, "FragmentsFlow - " + tag + " wywolany bez parametru");
        }
        else
        {
            Logger.log(TAG, "FragmentsFlow - " + tag + " wywolany z args: " + TextFormatterHelper.arrayToString(args));
        }

        //
        //najpierw sprawdz buforowane aktywne fragmenty
        //
        Fragment fr = getFromActiveFragments_(tag);
        if (fr == null)
        {
            Logger.log(TAG, "FragmentsFlow - fragmentu nie ma na liscie aktywnych");
            //najpierw pobieramy instancje fragmentow. Pobieramy po tagu by nie zrobic blednej instancji
            //jesli fragment byl juz piersiej tworzony
            fr = getSupportFragmentManager().findFragmentByTag(tag);

            if (fr != null)
            {
                Logger.log(TAG, "FragmentsFlow - " + tag + " znaleziony wg TAG-a");
            }
        }

        boolean forceCreateNew = false;

        if (fragmentsForceNew.contains(tag))
        {
            forceCreateNew = true;
        }

        // A force-new tag is rebuilt even when found; an unknown tag with nothing found leaves fr
        // null.
        if (fr == null || forceCreateNew) {
            Logger.log(TAG, "FragmentsFlow - " + tag + " nie udalo sie odszukac z TAG-a");
            switch (tag) {
                case TAG_FRAGMENT_MAIN_PAGER:
                    fr = MainPagerFragment.newInstance();
                    break;
                case TAG_FRAGMENT_MAIN:
                    fr = MainFragment.newInstance();
                    break;
                case TAG_FRAGMENT_RECORDINGS:
                    fr = RecordingsActivityRootFragment.newInstance();
                    break;
                case TAG_FRAGMENT_FEATURES:
                    fr = FeaturesListFragment.newInstance();
                    break;
                case TAG_FRAGMENT_TIME_RECORDINGS:
                    fr = TimeRecordFragment.newInstance();
                    break;
                case TAG_FRAGMENT_FEATURES_DETAILS:
                    // The feature type arrives as a decimal string, for example "3" from
                    // onRedirectToFeaturesFromDialog.
                    fr = FeaturesDetailsFragment.newInstance(Integer.parseInt(args[0]));
                    break;
                case TAG_FRAGMENT_RECORDINGS_DETAILS:
                    fr = RecordingsDetailsFragment.newInstance(args[0], args[1]);
                    break;
                case TAG_FRAGMENT_GOOGLE_MAPS:
                    // Coordinates from onShowMap are parsed as doubles; text that is not a number
                    // throws NumberFormatException.
                    fr = GoogleMapsFragment.newInstance(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
                    break;
                case TAG_FRAGMENT_SETUP_STORAGE:
                    fr = SetupStorageFragment.newInstance(args[0], args[1]);
                    break;
                case TAG_FRAGMENT_EFFECTS_MAIN:
                    fr = EffectsMainFragment.newInstance(args[0], args[1]);
                    break;
                case TAG_FRAGMENT_EFFECTS_SILENCE:
                    fr = EffectSilenceFragment.newInstance(args[0], args[1]);
                    break;
                case TAG_FRAGMENT_EFFECTS_GAIN:
                    fr = EffectGainFragment.newInstance(args[0], args[1]);
                    break;
                case TAG_FRAGMENT_EFFECTS_NORMALIZE:
                    fr = EffectNormalizeFragment.newInstance(args[0], args[1]);
                    break;
                case TAG_FRAGMENT_CUT_OUT:
                    fr = ActiveCutOutFragment.newInstance();
                    break;
            }
        }
        // Registration overwrites any earlier instance for the tag, so the next lookup returns
        // this one.
        addFragmentToActiveFragments(fr, tag);

        return fr;
    }

    protected void showFragment_(String tag, String[] args)
    {

        requestFragmentTitle(tag);

        // Replaces whatever is in main_root_layout with the fragment, tagged so findFragmentByTag
        // can find it again; no back stack entry is added, and a null fragment leaves the screen
        // as it is.
        Fragment fr = getFragmentInstance_(tag, args);

        if (fr != null)
        {
            // commit schedules the transaction, so the fragment is attached only once the
            // FragmentManager executes it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_root_layout, fr, tag)
                    .commit();
        }

    }

    protected void showFragmentWithBackStack_(String tag, String[] args)
    {
        requestFragmentTitle(tag);

        // Same as showFragment_, but the transaction is recorded on the back stack.
        Fragment fr = getFragmentInstance_(tag, args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_root_layout, fr, tag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void backFromSilenceCutFragment() {
        fragmentSwitcher.backToPrevious();
    }

    @Override
    public void onOrientationChange(String tag) {

        Logger.log(TAG, "Orientacja zmieniona.");

        // An orientation change reported by a fragment makes fragmentSwitcher re-show the current
        // fragment.
        fragmentSwitcher.refreshFragment();
    }

    @Override
    public Fragment onGetBaseFragment(String tag) {

        Logger.log(TAG, "onGetBaseFragment call");
        // Returns the fragment for the tag, fetched with null args.
        return fragmentSwitcher.getFragment(tag, null);
    }

    @Override
    public void lockViewPager(boolean toLock) {
        // Locks or unlocks paging of the main pager if it exists; otherwise the call does nothing.
        MainPagerFragment fp = (MainPagerFragment)fragmentSwitcher.getFragmentIfExists(TAG_FRAGMENT_MAIN_PAGER);
        if (fp != null)
        {
            fp.setPagerLock(toLock);
        }
    }

    @Override
    public Fragment onGetEffectFragment(String tag, String fileName, String sFileUri) {
        Logger.log(TAG, "onGetEffectFragment call");
        // Effect fragments get {fileName, sFileUri} as args; their tags are in fragmentsForceNew,
        // so getFragmentInstance_ rebuilds them with these values.
        return fragmentSwitcher.getFragment(tag, new String[]{fileName, sFileUri});
    }

    private Fragment getFromActiveFragments_(String tag)
    {
        // Linear search by exact tag; returns the first match's fragment, which is null when null
        // was registered, or null when the tag is absent.
        Fragment fragment = null;
        int existId = -1;
        for (int i = 0; i < activeFragments.size(); i++)
        {
            if (activeFragments.get(i).tag.contentEquals(tag))
            {
                existId = i;
                break;
            }
        }

        if (existId > -1)
        {
            fragment = activeFragments.get(existId).instance;
        }
        return fragment;
    }

    private void addFragmentToActiveFragments(Fragment fragment, String tag)
    {
        // Keeps one entry per tag: an existing entry gets the new instance, a new tag is appended
        // at the end.
        int existId = -1;
        for (int i = 0; i < activeFragments.size(); i++)
        {
            if (activeFragments.get(i).tag.contentEquals(tag))
            {
                existId = i;
                break;
            }
        }

        if (existId > -1)
        {
            activeFragments.get(existId).instance = fragment;
        }
        else
        {
            activeFragments.add(new FragmentInstance(fragment, tag));
        }
    }

}

package eu.renmetra.prorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.activities.components.CustomViewPager;
import eu.renmetra.prorecord.activities.components.HowToUseView;
import eu.renmetra.prorecord.activities.debug.DebugActivity;
import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.core.AppController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
    /**
     * Its root is the volume each Host.start gets.
     */
    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
        // Turned off so the next test starts quiet unless it enables logging itself.
        Logger.setLevel(Logger.LEVEL_OFF);
    }

    private static SharedPreferences saved() {
        // The default preferences, where keys such as RATE_ALREADY_RATED and FEATURE_4_STATUS are
        // read back.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static DialogFragment dialog(Main main, String tag) {
        // Returns null once the dialog has been closed.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Back at the root asks; No stays, Yes closes the app. */
    @Test
    public void backAtTheRootAsksBeforeClosing() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Main main = Host.launch();

        main.onBackPressed();
        Host.run(100);
        // No must remove the dialog and leave the activity running.
        dialog(main, "ExitDialog").getDialog().findViewById(R.id.btnExitNo).performClick();
        Host.run(100);
        assertNull(dialog(main, "ExitDialog"));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        Host.run(100);
        // The second Back shows the dialog again, and Yes finishes the activity.
        dialog(main, "ExitDialog").getDialog().findViewById(R.id.btnExitYes).performClick();
        Host.run(100);
        assertTrue(main.isFinishing());
    }

    /**
     * The start counter survives each start (the service's start must not reload the
     * preferences over it), so the rate prompt comes once it reaches 5 (the sixth launch); Rate
     * stores RATE_ALREADY_RATED and opens the store page.
     */
    @Test
    public void ratePromptComesOnceTheStartCounterReachesFive() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Main main = Host.launch();
        // The launch before the loop is start 1, and each pass adds one, so the loop ends after
        // the sixth. The message names the start just checked.
        for (int start = 2; start <= 6; start++) {
            assertNull("start " + (start - 1), dialog(main, "RateDialog"));
            // No saveSetup on these restarts; the setup saved once must carry over.
            Host.stop();
            Host.start(volume.getRoot(), new short[0]);
            main = Host.launch();
        }
        DialogFragment rate = dialog(main, "RateDialog");
        assertNotNull(rate);
        rate.getDialog().findViewById(R.id.btnRateNow).performClick();
        Host.run(100);
        assertNull(dialog(main, "RateDialog"));
        assertTrue(saved().getBoolean("RATE_ALREADY_RATED", false));
        // Rate must also open the store page for the app's package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=eu.renmetra.prorecord", store.getDataString());
    }

    /**
     * The Features tab toggles an unpaid feature into its demo, saves it and
     * sends it to the server; its details show the how-to page at the view's width. Once the demo
     * has run out (the clock moves on 6 h, then a new start), turning it on opens BuyDialog, which
     * shows the refusing server's error and closes; nothing becomes paid. Without an account the
     * dialog shows the error at once.
     * The features package is instrumented so that its clock (System.currentTimeMillis) is the
     * host's, which the test can move on.
     */
    @Test
    @Config(instrumentedPackages = "eu.renmetra.prorecord.core.features")
    public void toggleStartsTheDemoAndTheExpiredFeatureOffersABuyThatIsRefused() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        Main main = features(Host.launch());
        List<View> toggles = views(main, R.id.toggleButton);
        // Exactly three toggles are shown, all off, before anything is touched.
        assertEquals(3, toggles.size());
        for (View toggle : toggles) {
            assertEquals(R.drawable.switch_off, state(toggle));
        }
        assertTrue(Host.visibleTexts(main).contains(main.getString(R.string.features_effects_title)));

        // Switched on so RefusingLicenceServer's line for the demo request can be counted.
        Logger.setLevel(Logger.LEVEL_ON);
        toggles.get(0).performClick();
        Host.run(500);
        assertEquals(R.drawable.switch_demo, state(toggles.get(0)));
        // Status "3" goes with the demo, and a non-zero start time is stored with it.
        assertEquals("3", saved().getString("FEATURE_4_STATUS", ""));
        assertNotEquals("0", saved().getString("FEATURE_4_DEMO_SETTINGS_START_TIME", "0"));
        // Exactly one log line for request 2, the request this toggle sent.
        assertEquals(1, logs("RefusingLicenceServer", "Refusing request 2"));
        toggles.get(0).performClick();
        Host.run(100);
        assertEquals(R.drawable.switch_off, state(toggles.get(0)));
        // Turning it off stores status "2".
        assertEquals("2", saved().getString("FEATURE_4_STATUS", ""));

        // The toggle sits in a row, and the row sits in the ListView.
        ListView list = (ListView) toggles.get(0).getParent().getParent();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Host.run(500);
        assertTrue(Host.visibleTexts(main).contains(main.getString(R.string.features_effects_description)));
        HowToUseView howTo = main.findViewById(R.id.howToUseView);
        ImageSpan[] images = ((Spanned) howTo.getText()).getSpans(0, howTo.getText().length(), ImageSpan.class);
        // Six pictures on the how-to page, the first scaled to the view's full width.
        assertEquals(6, images.length);
        assertEquals(howTo.getWidth(), images[0].getDrawable().getBounds().width());
        // The text layout's height plus both paddings must equal the view's height, which shows
        // the page was not cut short.
        assertEquals("the whole page is laid out", howTo.getLayout().getHeight() + howTo.getTotalPaddingTop()
                + howTo.getTotalPaddingBottom(), howTo.getHeight());
        // views() is read again because the details screen replaced the list. Index 0 is the first
        // toggle now shown.
        views(main, R.id.toggleButton).get(0).performClick();
        Host.run(100);
        assertEquals(R.drawable.switch_demo, state(views(main, R.id.toggleButton).get(0)));
        main.onBackPressed();
        Host.run(200);

        // Moves the clock on 6 h, enough for the demo to expire, then restarts so the app reads
        // its state again.
        ShadowSystemClock.advanceBy(Duration.ofHours(6));
        Host.stop();
        Host.start(volume.getRoot(), new short[0]);
        main = features(Host.launch());
        toggles = views(main, R.id.toggleButton);
        assertEquals(R.drawable.switch_off, state(toggles.get(0)));
        toggles.get(0).performClick();
        Host.run(1000);
        // The buy must go to the refusing server, so the dialog shows the server error, hides Buy
        // and labels Cancel as Close.
        DialogFragment buy = dialog(main, "BuyDialog");
        TextView error = buy.getDialog().findViewById(R.id.buyErrorText);
        assertTrue(error.isShown());
        assertEquals(main.getString(R.string.dialog_buy_error_server), error.getText().toString());
        assertFalse(buy.getDialog().findViewById(R.id.btnBuy).isShown());
        Button close = buy.getDialog().findViewById(R.id.btnBuyCancel);
        assertEquals(main.getString(R.string.dialog_button_close), close.getText().toString());
        close.performClick();
        Host.run(100);
        assertNull(dialog(main, "BuyDialog"));
        assertEquals(R.drawable.switch_off, state(toggles.get(0)));
        // The refused buy leaves the payment status at "0".
        assertEquals("0", saved().getString("FEATURE_4_PAYMENT_STATUS", ""));

        ((AppController) main.getApplication()).appPreferences.setCurrentValue("ACCOUNT_ACTIVE_NAME", "");
        toggles.get(0).performClick();
        Host.run(100);
        error = dialog(main, "BuyDialog").getDialog().findViewById(R.id.buyErrorText);
        assertEquals(main.getString(R.string.dialog_buy_error_server), error.getText().toString());
    }

    /**
     * At start the feature sync fails while the server is down and is retried every 10 s;
     * the refusal it then gets is not retried. 3 s after start the consume step asks billing for
     * the purchases (none) and consumes nothing.
     */
    @Test
    public void startSyncIsRetriedWhileTheServerIsDownAndConsumeFindsNothing() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        CountingBilling billing = CountingBilling.bind();
        // The server is down while the launch runs its first sync.
        Host.serverDown();
        Host.launch();
        Host.run(500);
        // Logging is switched on just before the server comes back, so the counts below only cover
        // the retry.
        Logger.setLevel(Logger.LEVEL_ON);
        Host.serverUp();

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.run(500);
        // The trailing space in the text keeps lines such as "request 11" from being counted too.
        assertEquals(1, logs("RefusingLicenceServer", "Refusing request 1 "));
        // By now the consume step, due 3 s after start, has asked billing once for the purchases.
        assertEquals(1, billing.purchases);
        // Ten more seconds bring no new request and no second purchase query, so the refusal is
        // not retried.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.run(500);
        assertEquals(1, logs("RefusingLicenceServer", "Refusing request 1 "));
        assertEquals(1, billing.purchases);
        assertEquals(0, billing.consumes);
    }

    /**
     * The debug screen started by intent: the MP3 button sets up and closes the encoder, its
     * log view shows what a scheduled recording's alarms wrote until Clear deletes it, and its
     * billing buttons run and log the stand-in's answers (price list unavailable, no purchases,
     * the buy refused by the server).
     */
    @Test
    public void debugScreenEncodesShowsTheAlarmsLogAndLogsTheBillingAnswers() throws Exception {
        Host.start(volume.getRoot(), new short[0]);
        Host.saveSetup();
        CountingBilling billing = CountingBilling.bind();
        Main main = Host.launch();
        TimeRecordingsTest.openList(main);
        // Sets up a recording from 10:00 to 11:00, two days ahead, then fires its reminder, start
        // and stop alarms in order.
        TimeRecordingsTest.add(main, 10, 0, 11, 0, TimeRecordingsTest.dayIn(2));
        ScheduledAlarm begin = TimeRecordingsTest.alarm(TimeRecordingsTest.START, true);
        ScheduledAlarm end = TimeRecordingsTest.alarm(TimeRecordingsTest.START, false);
        TimeRecordingsTest.fire(TimeRecordingsTest.alarm(TimeRecordingsTest.NOTIFY, false));
        TimeRecordingsTest.fire(begin);
        // Waits between the start and stop alarms so the recording has begun before it is stopped.
        Host.run(1000);
        TimeRecordingsTest.fire(end);
        Logger.setLevel(Logger.LEVEL_ON);
        // The debug screen is launched while logging is on, so its billing answers are logged.
        DebugActivity debug = Host.launch(DebugActivity.class, new Intent(main, DebugActivity.class));
        debug.findViewById(R.id.encodeMp3).performClick();
        TextView text = debug.findViewById(R.id.textDebug);
        String[] lines = text.getText().toString().split("\n");
        // Three lines, one for each alarm, in the order they fired.
        assertEquals(text.getText().toString(), 3, lines.length);
        assertTrue(lines[0], lines[0].matches("\\[.+\\] Notification \\d+: reminder"));
        assertTrue(lines[1], lines[1].matches("\\[.+\\] Alarm \\d+: recording start"));
        assertTrue(lines[2], lines[2].matches("\\[.+\\] Alarm \\d+: recording stop"));

        // Each billing button gets 300 ms for its answer before the next one is pressed.
        for (int id : new int[] {R.id.getAvailItems, R.id.getUserPurchases, R.id.buyEffects,
                R.id.consumeEffects, R.id.consumeRecordings, R.id.consumeGeotags}) {
            debug.findViewById(id).performClick();
            Host.run(300);
        }
        // Code 3 is the answer of the price-list request.
        assertEquals(1, logs("DebugActivity", "Response code: 3"));
        assertEquals(1, logs("DebugActivity", "User has 0 items."));
        assertEquals(1, logs("RefusingLicenceServer", "Refusing request 11 "));
        // The refused buy must not start the purchase screen, and no consume call may reach
        // billing.
        assertNull(shadowOf(debug).getNextStartedActivityForResult());
        assertEquals(0, billing.consumes);

        // Clear must empty the view and delete timeRecordings.log.
        shadowOf(debug).clickMenuItem(R.id.action_clear);
        assertEquals("", text.getText().toString());
        assertFalse(new File(debug.getFilesDir(), "timeRecordings.log").exists());
    }

    /** The billing stand-in, counting what it is asked. */
    private static class CountingBilling extends BillingStandIn {
        /**
         * Written by billing calls and read by the test; volatile makes each write visible to the
         * reader.
         */
        volatile int purchases;
        volatile int consumes;

        /** Binds it in place of the host's billing stand-in. */
        static CountingBilling bind() {
            CountingBilling billing = new CountingBilling();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "BillingStandIn"), billing);
            return billing;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            purchases++;
            return super.getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Counted the same way; tests assert this stays 0.
            consumes++;
            return super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    /** Opens the Features tab. */
    private static Main features(Main main) {
        ((CustomViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
        // Lets the page change settle before callers look for its views.
        Host.run(300);
        return main;
    }

    /** The drawable resource a feature toggle shows (switch_on, switch_off or switch_demo). */
    private static int state(View toggle) {
        // The resource id the toggle's background drawable was created from.
        return shadowOf(toggle.getBackground()).getCreatedFromResId();
    }

    private static int logs(String tag, String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches anywhere in the message, not only at its start, and counts every matching
            // line of the tag.
            if (item.msg.contains(start)) {
                count++;
            }
        }
        return count;
    }

    /** The views with this id on the activity's screen, in layout order. */
    private static List<View> views(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        // Walks the tree from the decor view, depth first, children in their index order.
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // Hidden views are left out, so toggles on pages that are not shown are not collected.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}

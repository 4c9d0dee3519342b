/*
 * Tests scheduled recordings end to end: the ad shown while the feature is off, adding tasks
 * through the three-step dialog, and the alarms each task sets. It also covers what firing those
 * alarms records and notifies, refused tasks, deletion, and re-arming after a reboot. start()
 * opens a new process with a finished setup and a tone on the microphone, openList() switches the
 * feature on and opens the task list, and add() fills the dialog. Alarms are read and fired
 * through Robolectric's shadow AlarmManager, and alarm() tells them apart by action and by the
 * START extra.
 */
package eu.renmetra.prorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import eu.renmetra.prorecord.activities.features.FeaturesDetailsFragment;
import eu.renmetra.prorecord.activities.features.FeaturesListFragment;
import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.activities.recordings.RecordingsActivityRootFragment;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeRecordingsTest {
    /**
     * Action of the alarms that start a recording (START extra true) and stop it (false).
     */
    static final String START = "eu.renmetra.prorecord.RECORDING_ACTION";
    /**
     * Action of the reminder alarm set before a start.
     */
    static final String NOTIFY = "eu.renmetra.prorecord.RECORDING_NOTIFICATION";

    @Rule
    public TemporaryFolder volume = new TemporaryFolder();

    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void withTheFeatureOffTheButtonShowsTheAdThatLeadsToTheFeature() throws Exception {
        Main main = start();

        // With the feature off, the time-record button opens an ad dialog rather than the list.
        click(main.findViewById(R.id.timeRecord));
        DialogFragment ad = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TimeRecordingsAdDialog");
        assertNotNull(ad);
        click(ad.getDialog().findViewById(R.id.btnShowFeature));

        // The ad closes, and the feature's details page is resumed with the feature's name on
        // screen.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TimeRecordingsAdDialog"));
        Fragment details = main.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_FEATURES_DETAILS");
        assertTrue(details instanceof FeaturesDetailsFragment && details.isResumed());
        assertTrue(Host.visibleTexts(main).toString(), Host.visibleTexts(main).contains("Scheduled recordings"));
    }

    @Test
    public void anAddedTaskRecordsOnItsAlarmsAndIsArmedAgain() throws Exception {
        Main main = start();
        TimeRecordFragment list = openList(main);
        // Two days ahead keeps the task's next start in the future whatever the time now, so it is
        // exactly at(2, 10, 5).
        int day = dayIn(2);
        add(main, 10, 5, 10, 50, day);

        assertEquals(1, list.getListAdapter().getCount());
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("10:05", ((TextView) row.findViewById(R.id.textStartTime)).getText().toString());
        assertEquals("10:50", ((TextView) row.findViewById(R.id.textStopTime)).getText().toString());
        // The labels run Monday to Sunday, the same 0..6 order as dayIn(); only the picked day's
        // label has the first color.
        int[] dayLabels = {R.id.textMon, R.id.textTue, R.id.textWed, R.id.textThu, R.id.textFri, R.id.textSat, R.id.textSun};
        for (int d = 0; d < 7; d++) {
            assertEquals(d == day ? 0xFF1565C0 : 0xFFB0B0B0, ((TextView) row.findViewById(dayLabels[d])).getCurrentTextColor());
        }

        long start = at(2, 10, 5);
        // Each task sets three alarms: a reminder, a start and a stop.
        ScheduledAlarm notify = alarm(NOTIFY, false);
        ScheduledAlarm begin = alarm(START, true);
        ScheduledAlarm end = alarm(START, false);
        assertEquals(3, alarms().size());
        // Times are compared in whole seconds, because at() keeps the current milliseconds.
        assertEquals(start / 1000, begin.getTriggerAtMs() / 1000);
        assertEquals(at(2, 10, 50) / 1000, end.getTriggerAtMs() / 1000);
        // The reminder comes five minutes before the start: for 10:05 it fires at 10:00.
        assertEquals((start - 5 * 60 * 1000) / 1000, notify.getTriggerAtMs() / 1000);

        // The alarms come while the list of scheduled recordings is on the screen.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder's notification id comes from the SCHEDULED_NOTIFICATION extra of its
        // PendingIntent; -1 means the extra is missing.
        int notificationId = shadowOf(notify.operation).getSavedIntent().getIntExtra("SCHEDULED_NOTIFICATION", -1);
        fire(notify);
        assertNotNull(shadowOf(notifications).getNotification(notificationId));
        // After the start alarm and 2.5 s of recording, the reminder is gone and notification 123
        // is up. Notification 123 goes once the stop alarm has fired.
        fire(begin);
        Host.run(2500);
        assertNull(shadowOf(notifications).getNotification(notificationId));
        assertNotNull(shadowOf(notifications).getNotification(123));
        fire(end);
        Host.run(1000);
        assertNull(shadowOf(notifications).getNotification(123));

        // After the stop the task is armed again with three alarms, and its next start is the same
        // 10:05 two days ahead.
        assertEquals("armed again", 3, alarms().size());
        assertEquals(start / 1000, alarm(START, true).getTriggerAtMs() / 1000);

        // The scheduled recording is a single non-empty .WAV file in the saved folder.
        File[] wavs = Host.folder().listFiles((dir, name) -> name.endsWith(".WAV"));
        assertEquals(1, wavs.length);
        assertTrue(Host.samples(wavs[0]).length > 0);
        // Back on the recordings tab the new file is listed and the record button is visible
        // again.
        main.onBackPressed();
        Host.run(1500);
        ListView recordings = Host.fragment(main, RecordingsActivityRootFragment.class).getView().findViewById(android.R.id.list);
        assertEquals(1, recordings.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.record).getVisibility());
    }

    /** A start alarm during a recording made by hand ends that recording whole and records its own. */
    @Test
    public void anAlarmDuringARecordingEndsItAndRecordsItsOwn() throws Exception {
        Main main = start();
        openList(main);
        add(main, 10, 5, 10, 50, dayIn(2));
        main.onBackPressed();
        Host.run(1000);
        // A recording started by hand is running when the start alarm fires.
        click(main.findViewById(R.id.record));
        Host.run(1500);

        fire(alarm(START, true));
        Host.run(2500);
        fire(alarm(START, false));
        Host.run(1500);

        File[] wavs = Host.folder().listFiles((dir, name) -> name.endsWith(".WAV"));
        // Two files: the recording made by hand and the scheduled one.
        assertEquals(2, wavs.length);
        for (File wav : wavs) {
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // In the canonical 44-byte WAV header, the data chunk size sits at byte 40. Matching
            // the file length minus 44 shows that each file's header covers all of its data.
            assertEquals(wav.getName(), wav.length() - 44, header.getInt(40));
        }
    }

    @Test
    public void anOverlapOrAnEndNotAfterTheStartAddsNothing() throws Exception {
        Main main = start();
        TimeRecordFragment list = openList(main);
        // The first task runs 10:00 to 11:00 two days ahead. The next one starts at 11:00, right
        // where the first ends, and also takes day 3. It is still refused as an overlap, so a
        // shared boundary counts.
        add(main, 10, 0, 11, 0, dayIn(2));

        add(main, 11, 0, 12, 0, dayIn(2), dayIn(3));
        assertConflict(main, "This time overlaps an existing scheduled recording.");
        // Equal start and end on a free day is refused for its times, not as an overlap.
        add(main, 12, 0, 12, 0, dayIn(3));
        assertConflict(main, "The end time must be after the start time.");

        // After both refusals only the first task and its three alarms remain.
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals(3, alarms().size());
    }

    @Test
    public void deleteRemovesTheTaskAndItsAlarmsAndAsksFirstForAnActiveOne() throws Exception {
        Main main = start();
        TimeRecordFragment list = openList(main);
        add(main, 10, 0, 11, 0, dayIn(2));
        // 00:00 to 23:59 on today's week day covers the current time, so this task is active.
        add(main, 0, 0, 23, 59, dayIn(0));
        assertEquals(6, alarms().size());

        // The first task is not running: it goes at once, with its alarms.
        click(list.getListView().getChildAt(0).findViewById(R.id.btnDelete));
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals(3, alarms().size());
        assertEquals("00:00", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.textStartTime)).getText().toString());

        // The other one runs now (unless it is the last minute of the day): delete asks first.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 59) {
            // Before 23:59 the task is running, so delete opens DeleteActiveDialog and the row
            // stays until the confirm button is pressed.
            click(list.getListView().getChildAt(0).findViewById(R.id.btnDelete));
            DialogFragment ask = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DeleteActiveDialog");
            assertEquals(1, list.getListAdapter().getCount());
            click(ask.getDialog().findViewById(R.id.btnDeleteActiveConfirm));
            assertNull(main.getSupportFragmentManager().findFragmentByTag("DeleteActiveDialog"));
        } else {
            // At 23:59 the task has reached its end, so delete takes it at once, like the first
            // task.
            click(list.getListView().getChildAt(0).findViewById(R.id.btnDelete));
        }
        // Either way nothing is left, alarms included.
        assertEquals(0, list.getListAdapter().getCount());
        assertEquals(0, alarms().size());
    }

    @Test
    public void aBootSetsTheAlarmsAgainAndTheListSurvivesARestart() throws Exception {
        Main main = start();
        openList(main);
        add(main, 10, 0, 11, 0, dayIn(2));
        // The sorted trigger seconds of the task's three alarms, kept to compare after the reboot.
        List<Long> armed = triggers();

        // The phone restarts: the process ends and the alarms are gone.
        Host.stop();
        // Cancelling each alarm through its PendingIntent empties the schedule, as a reboot does.
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertEquals(0, alarms().size());
        Host.start(volume.getRoot(), new short[0]);
        // The boot broadcast, with no activity started, must set the same three alarms again from
        // the stored task.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.run(200);
        assertEquals(armed, triggers());

        // A launch in the new process must still list the task.
        main = Host.launch();
        click(main.findViewById(R.id.timeRecord));
        TimeRecordFragment list = Host.fragment(main, TimeRecordFragment.class);
        assertEquals(1, list.getListAdapter().getCount());
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("10:00", ((TextView) row.findViewById(R.id.textStartTime)).getText().toString());
    }

    /** A new process with a finished setup and scheduled recordings (feature 3) off. */
    private Main start() throws Exception {
        // The tone gives the microphone sound to record, so recordings hold samples.
        Host.start(volume.getRoot(), Host.tone(-12, 10));
        Host.saveSetup();
        Main main = Host.launch();
        // The 500 ms let Main settle before the test clicks.
        Host.run(500);
        return main;
    }

    /** Turns scheduled recordings on (its demo) on the Features tab, then opens them from the Main tab. */
    static TimeRecordFragment openList(Main main) {
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Page 2 is the Features tab; page 1 is the Main tab with the time-record button.
        pager.setCurrentItem(2);
        Host.run(300);
        ListView features = Host.fragment(main, FeaturesListFragment.class).getView().findViewById(android.R.id.list);
        // Row 1 of the features list is scheduled recordings; its toggle turns the feature on.
        click(features.getChildAt(1).findViewById(R.id.toggleButton));
        pager.setCurrentItem(1);
        Host.run(300);
        click(main.findViewById(R.id.timeRecord));
        TimeRecordFragment list = Host.fragment(main, TimeRecordFragment.class);
        // A resumed list fragment shows that the list, not the ad dialog, answered the click.
        assertTrue(list.isResumed());
        return list;
    }

    /** The three steps of the add dialog: start, end, week days (0 Monday .. 6 Sunday). */
    static void add(Main main, int startHour, int startMin, int endHour, int endMin, int... days) {
        click(main.findViewById(R.id.btnAddTimeRecording));
        // The dialog fragment tagged AddTimeRecording holds all three steps in one mainView.
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AddTimeRecording")).getDialog()
                .findViewById(R.id.mainView);
        TimePicker startPicker = dialog.findViewById(R.id.startTimePicker);
        startPicker.setHour(startHour);
        startPicker.setMinute(startMin);
        click(dialog.findViewById(R.id.btnStep1Next));
        TimePicker endPicker = dialog.findViewById(R.id.endTimePicker);
        endPicker.setHour(endHour);
        endPicker.setMinute(endMin);
        click(dialog.findViewById(R.id.btnStep2Next));
        int[] toggles = {R.id.btnWeekMon, R.id.btnWeekTue, R.id.btnWeekWed, R.id.btnWeekThu, R.id.btnWeekFri, R.id.btnWeekSat, R.id.btnWeekSun};
        // A day given twice would toggle off again and fail the isChecked check, so the days must
        // be distinct and each in 0..6.
        for (int day : days) {
            click(dialog.findViewById(toggles[day]));
            assertTrue(((ToggleButton) dialog.findViewById(toggles[day])).isChecked());
        }
        click(dialog.findViewById(R.id.btnStep3Done));
        // Even a refused task closes the dialog; the refusal then shows in ConflictDialog, which
        // assertConflict checks.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AddTimeRecording"));
    }

    private static void assertConflict(Main main, String message) {
        // Checks the ConflictDialog's text, then dismisses it with its OK button.
        DialogFragment conflict = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ConflictDialog");
        assertEquals(message, ((TextView) conflict.getDialog().findViewById(R.id.conflictMessage)).getText().toString());
        click(conflict.getDialog().findViewById(R.id.btnConflictOk));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ConflictDialog"));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here. Host.run(200) then gives the app time to act.
        assertTrue(view.performClick());
        Host.run(200);
    }

    /** The week day (0 Monday .. 6 Sunday) of the day that is the given number of days from today. */
    static int dayIn(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        // Calendar numbers Sunday 1 to Saturday 7. Adding 5 modulo 7 maps Monday 2 to 0, Saturday
        // 7 to 5 and Sunday 1 to 6.
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** The time of day on the day that is the given number of days from today. */
    private static long at(int days, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        // Milliseconds stay as they are now, so callers compare whole seconds.
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    private static List<ScheduledAlarm> alarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static List<Long> triggers() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            times.add(alarm.getTriggerAtMs() / 1000);
        }
        // Natural order makes two lists comparable whatever order the alarms were scheduled in.
        times.sort(null);
        return times;
    }

    static ScheduledAlarm alarm(String action, boolean start) {
        for (ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // NOTIFY alarms match on action alone. START alarms also need the START extra to equal
            // start, and a missing extra reads as false.
            if (intent.getAction().equals(action) && (action.equals(NOTIFY) || intent.getBooleanExtra("START", false) == start)) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + action + " " + start);
    }

    static void fire(ScheduledAlarm alarm) {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // fireAlarm delivers the alarm's PendingIntent as if its time had come; Host.run(300) then
        // gives the receiver time to act.
        shadowOf(alarmManager).fireAlarm(alarm);
        Host.run(300);
    }
}

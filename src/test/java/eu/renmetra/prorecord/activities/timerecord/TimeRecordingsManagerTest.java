/*
 * Checks the time-recording manager on Robolectric: how a new task's times conflict with tasks
 * already added, whether a task's end is after its start, and which alarms adding a task
 * schedules. The alarm checks read the shadow AlarmManager of the one test application. Every
 * manager built in a test posts alarms to that same list, so each check removes its task's alarms
 * before the next one runs. Days are indexed from 0 to 6, and the week rolls over at 7.
 */
package eu.renmetra.prorecord.activities.timerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeRecordingsManagerTest {
    @Test
    public void anOverlapOnASharedDayConflictsAndTheEndMustBeAfterTheStart() {
        TimeRecordingsManager manager = new TimeRecordingsManager(RuntimeEnvironment.getApplication());
        // Day 0 holds 10:00–11:00 at index 0, and day 2 holds 8:00–9:00 at index 1;
        // checkForConflicts returns the index of the task hit, or -1.
        manager.add(task(10, 0, 11, 0, 0));
        manager.add(task(8, 0, 9, 0, 2));

        // A start equal to another task's end on the same day is a conflict, so 11:00 against the
        // 11:00 end returns 0.
        assertEquals("touching counts", 0, manager.checkForConflicts(task(11, 0, 12, 0, 0)));
        // A task on days 1 and 0 that ends at 10:00 touches index 0 on day 0; day 1 holds nothing.
        assertEquals(0, manager.checkForConflicts(task(9, 0, 10, 0, 1, 0)));
        // A span wholly inside the day-2 task, 8:30–8:45 within 8:00–9:00, hits index 1.
        assertEquals(1, manager.checkForConflicts(task(8, 30, 8, 45, 2)));
        // A one-minute gap after the 11:00 end is enough to leave no conflict.
        assertEquals(-1, manager.checkForConflicts(task(11, 1, 12, 0, 0)));
        assertEquals("another day", -1, manager.checkForConflicts(task(10, 0, 11, 0, 1)));

        // The end must be strictly later: one minute after the start passes, while an equal or
        // earlier end fails.
        assertTrue(manager.checkIfTimeIsCorrect(task(10, 0, 10, 1, 0)));
        assertFalse(manager.checkIfTimeIsCorrect(task(10, 0, 10, 0, 0)));
        assertFalse(manager.checkIfTimeIsCorrect(task(11, 0, 10, 59, 0)));
        assertFalse(manager.checkIfTimeIsCorrect(task(10, 30, 10, 0, 0)));
    }

    @Test
    public void alarmsGoToTheNextTimeOfTheDayAndATimePassedTodayGoesToNextWeek() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // The cases below need the day's first minute past and its last two to come: at the edges
        // of the day this waits (at most three minutes) rather than skip.
        while (minuteOfDay(now) < 1 || minuteOfDay(now) >= 23 * 60 + 58) {
            // The test polls once a second and takes a fresh reading of now each time.
            Thread.sleep(1000);
            now = Calendar.getInstance();
        }
        // Calendar numbers Sunday 1 to Saturday 7, so this maps Monday to 0 and Sunday to 6
        // (Sunday: (1 + 5) % 7 = 6).
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        Context app = RuntimeEnvironment.getApplication();

        // 23:58 and 23:59 are still to come today, so both alarms fall today.
        assertAlarms(app, task(23, 58, 23, 59, today), at(0, 23, 58), at(0, 23, 59));
        // 0:00 and 0:01 have both passed, because the loop above ensures at least the first minute
        // is over, so both move seven days on.
        assertAlarms(app, task(0, 0, 0, 1, today), at(7, 0, 0), at(7, 0, 1));
        // Running now: the start is next week, and the stop, still to come today, follows it there.
        assertAlarms(app, task(0, 0, 23, 59, today), at(7, 0, 0), at(7, 23, 59));
        // A task three day-indexes ahead gets its alarms three calendar days from now, at its own
        // times.
        assertAlarms(app, task(10, 0, 11, 0, (today + 3) % 7), at(3, 10, 0), at(3, 11, 0));
    }

    @Test
    public void aTaskIsArmedAgainFromItsStopAlarmId() {
        // Only the stop alarm's id re-arms the task. After removeAlarm the manager can still
        // re-arm the task from that id, so only its alarms were cancelled.
        TimeRecordingsManager manager = new TimeRecordingsManager(RuntimeEnvironment.getApplication());
        TimeRecordingsItem task = task(10, 0, 11, 0, 4);
        manager.add(task);
        manager.removeAlarm(task);

        manager.rescheduleTaskFromId(task.getAlarmStartIdForDay(4));
        assertEquals(0, alarms().size());
        manager.rescheduleTaskFromId(task.getAlarmStopIdForDay(4));
        // Three alarms come back, the same notification, start and stop alarms that add schedules.
        assertEquals(3, alarms().size());
    }

    /** The start, stop and notification alarms of a one-day task: start, stop, and 5 minutes before the start. */
    private static void assertAlarms(Context app, TimeRecordingsItem task, long start, long stop) {
        TimeRecordingsManager manager = new TimeRecordingsManager(app);
        manager.add(task);
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            // Times are compared in whole seconds because at() keeps the current milliseconds.
            times.add(alarm.getTriggerAtMs() / 1000);
        }
        // The order of the shadow list is not relied on; sorted ascending it reads notification,
        // start, stop.
        times.sort(null);
        List<Long> expected = new ArrayList<>();
        // 5 * 60 * 1000 ms is the five minutes before the start.
        expected.add((start - 5 * 60 * 1000) / 1000);
        expected.add(start / 1000);
        expected.add(stop / 1000);
        assertEquals(expected, times);
        // The shared shadow list must be empty before the next call to assertAlarms, so all three
        // alarms have to be cancelled here.
        manager.removeAlarm(task);
        assertEquals(0, alarms().size());
    }

    private static List<ScheduledAlarm> alarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * Sets each listed day to true; days not listed keep the item's default.
     */
    private static TimeRecordingsItem task(int startHour, int startMin, int endHour, int endMin, int... days) {
        TimeRecordingsItem task = new TimeRecordingsItem();
        task.setStartHour(startHour);
        task.setStartMin(startMin);
        task.setEndHour(endHour);
        task.setEndMin(endMin);
        for (int day : days) {
            task.setDay(day, true);
        }
        return task;
    }

    /**
     * For example, 23:58 gives 23 * 60 + 58 = 1438.
     */
    private static int minuteOfDay(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    /**
     * The result is the current date moved by the given number of days, at the given hour and
     * minute with seconds 0; the milliseconds are left as they are.
     */
    private static long at(int days, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }
}

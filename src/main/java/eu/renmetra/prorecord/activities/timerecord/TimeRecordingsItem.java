package eu.renmetra.prorecord.activities.timerecord;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One scheduled recording: a start and an end time, the week days it repeats on
 * (0 = Monday .. 6 = Sunday) and, per day, the alarm ids given by TimeRecordingsManager.
 * The list of tasks is stored with object streams, so serialVersionUID must stay fixed.
 * An id of 0 (the default) means that no alarm is set for that day.
 */
public class TimeRecordingsItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int DAYS_IN_WEEK = 7;

    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;

    private boolean[] days = new boolean[DAYS_IN_WEEK];

    private int[] alarmStartIds = new int[DAYS_IN_WEEK];
    private int[] alarmStopIds = new int[DAYS_IN_WEEK];
    private int[] alarmNotificationIds = new int[DAYS_IN_WEEK];

    public TimeRecordingsItem() {

    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    public boolean getDay(int day) {
        return days[day];
    }

    public void setDay(int day, boolean isSet) {
        days[day] = isSet;
    }

    public int getAlarmStartIdForDay(int day) {
        return alarmStartIds[day];
    }

    public void setAlarmStartIdForDay(int day, int id) {
        alarmStartIds[day] = id;
    }

    public int getAlarmStopIdForDay(int day) {
        return alarmStopIds[day];
    }

    public void setAlarmStopIdForDay(int day, int id) {
        alarmStopIds[day] = id;
    }

    public int getAlarmNotificationIdForDay(int day) {
        return alarmNotificationIds[day];
    }

    public void setAlarmNotificationIdForDay(int day, int id) {
        alarmNotificationIds[day] = id;
    }

    @Override
    public String toString() {
        return "TimeRecordingsItem{" + startHour + ":" + startMin + " - " + endHour + ":" + endMin
                + ", days=" + Arrays.toString(days)
                + ", startIds=" + Arrays.toString(alarmStartIds)
                + ", stopIds=" + Arrays.toString(alarmStopIds)
                + ", notificationIds=" + Arrays.toString(alarmNotificationIds) + "}";
    }
}

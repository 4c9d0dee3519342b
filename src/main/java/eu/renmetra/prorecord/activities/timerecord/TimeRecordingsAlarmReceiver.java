/*
 * Handles two kinds of broadcast. On boot it rebuilds every alarm through TimeRecordingsManager.
 * On an alarm intent it forwards a start, stop or reminder message through ServiceBroadcast, but
 * only when the intent's ID extra differs from the last ID seen, which is held in a static field
 * shared within the process. A stop also reschedules its task before onReceive returns.
 */
package eu.renmetra.prorecord.activities.timerecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.service.broadcast.ServiceBroadcast;

/**
 * Broadcast Receiver handling scheduled recording alarms and
 * resetting alarms after boot.
 */
public class TimeRecordingsAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeRecordingsAlarmReceiver";
    /**
     * Static so it outlives each receiver instance within one process. Because it starts at -1, an
     * intent whose ID is -1 is ignored.
     */
    private static int lastActionId = -1;

    /**
     * -1 means no task, and the stop branch runs only when taskId is above -1.
     */
    private int taskId = -1;
    private int notificationId = -1;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            TimeRecordingsManager.writeLog(context, "Boot: all alarms set again");
            TimeRecordingsManager trm = new TimeRecordingsManager(context);
            trm.resetAllAlarms();
            trm.closeManager();
        } else if (intent.getExtras().containsKey("ID") && intent.getExtras().getInt("ID") != lastActionId) {
            lastActionId = intent.getExtras().getInt("ID");

            boolean isStart = false;
            Bundle bundle = intent.getExtras();
            // Task record start or stop event?
            if (bundle != null && bundle.containsKey("START")) {
                // A START extra of false together with a TASK_ID turns this into a stop event for
                // that task, handled by the taskId branch below.
                isStart = bundle.getBoolean("START");
                this.taskId = bundle.getInt("TASK_ID");
            } else if (bundle != null && bundle.containsKey("SCHEDULED_NOTIFICATION")) {
                // A reminder sets only notificationId, so isStart stays false and the reminder
                // branch is reached when taskId is still -1.
                this.notificationId = bundle.getInt("SCHEDULED_NOTIFICATION");
            }

            ServiceBroadcast serviceBroadcast = new ServiceBroadcast(context);

            if (isStart) {
                TimeRecordingsManager.writeLog(context, "Alarm " + taskId + ": recording start");
                serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_START",
                        "APP_START_FROM_ALARM",
                        Integer.toString(this.taskId));
            } else if (taskId > -1) {
                TimeRecordingsManager.writeLog(context, "Alarm " + taskId + ": recording stop");
                // Stop recording and re-schedule the task.
                serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_STOP");

                // Re-scheduled now: the process may end as soon as onReceive returns. Today's
                // start and stop times have passed, so the task moves to next week.
                Logger.log(TAG, "Re-scheduling...");
                TimeRecordingsManager trm = new TimeRecordingsManager(context);
                trm.rescheduleTaskFromId(taskId);
                trm.closeManager();


            } else if (notificationId > -1) {
                // The notification id is sent as a string, so a reminder with id 12 sends "12".
                TimeRecordingsManager.writeLog(context, "Notification " + notificationId + ": reminder");
                serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_NOTIFICATION_SHOW",
                        Integer.toString(notificationId));
            }
        }
    }

    public interface AlarmReceiverCommunicationListener {
    }

}

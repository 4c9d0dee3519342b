/*
 * Keeps a list of weekly time-recording tasks, stores it in a private file as a sequence of
 * serialized objects, and arms AlarmManager broadcasts for every weekday a task selects. The
 * constructor loads the file. add, remove and rescheduleTaskFromId change the list and the alarms
 * together. The file is written only by saveData, which closeManager calls with the current list.
 * Each selected day gets three alarm ids (start, stop, and a notification five minutes before
 * start), and these ids serve as PendingIntent request codes. Callers refer to tasks by list index
 * in remove and isTaskActive, while rescheduleTaskFromId takes a stop alarm id.
 */
package eu.renmetra.prorecord.activities.timerecord;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.core.AppController;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeRecordingsManager
{
	public static final String 	EXTRAS_START 				= "START";
	public static final String 	EXTRAS_TASK_ID				= "TASK_ID";
	public static final String EXTRAS_SCHEDULED_NOTIFICATION = "SCHEDULED_NOTIFICATION";
	public static final int TASK_TO_NOTIFICATION_ID_MODIFIER = 10000;

	private FileInputStream fis;
	private ObjectInputStream ois;
	private FileOutputStream fos;
	private ObjectOutputStream oos;
	/**
	 * 604,800,000 ms, which still fits in an int; it moves a start or stop time by exactly seven
	 * days.
	 */
	private static final int oneWeekTimeMillis = 1000 * 60 * 60 * 24 * 7;

	private Context context;
	private AppController appController;
	private List<TimeRecordingsItem> tasks;
	private String fileUri;
	private static final String DATA_FILE_NAME = "TimeRecordings.data";
	private static final String TAG = "TimeRecordingsManager";
	private int lastStartId;
	private static int UNIQUE_ACTION_ID = 0;
	
	public TimeRecordingsManager( Context context )
	{
		this.context = context;
		appController  = (AppController) this.context.getApplicationContext();
		tasks = new ArrayList<TimeRecordingsItem>();
		loadData();
	}

	private boolean isFileExists()
	{
		boolean isExist = false;
		String[] privateFiles = context.fileList();

		for( String s : privateFiles )
		{
			if( s.contentEquals(DATA_FILE_NAME) )
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	public List<TimeRecordingsItem> getTasks()
	{
		return this.tasks;
	}

	/**
	 * Rebuilds the in-memory list from scratch, so earlier unsaved changes are dropped. It reads
	 * one object at a time until EOFException marks the end, which matches saveData writing each
	 * item as its own object. If the file exists but is empty, the ObjectInputStream constructor
	 * itself hits EOF, and the outer catch leaves the list empty.
	 */
	public List<TimeRecordingsItem> loadData()
	{
		boolean readComplete = false;
        this.tasks.clear();
        if( isFileExists() )
        {
            try
            {
            	fis = context.openFileInput( DATA_FILE_NAME );
                ois = new ObjectInputStream( fis );

                while ( !readComplete )
                {
                    try
                    {
                        this.tasks.add( (TimeRecordingsItem) ois.readObject() );
                    }
                    catch ( ClassNotFoundException e) { }
                    catch( EOFException ex )
                    {
                    	Logger.log( TAG, "All timeRecording read." );
                    	readComplete = true;
                    }
                }
                ois.close();
                fis.close();
            }
            catch( EOFException ex )
            {
            	Logger.log( TAG, "File empty.");
            }
            catch ( IOException e) { e.printStackTrace(); }
        }

		return this.tasks;
	}
	
	/**
	 * Overwrites the whole file (MODE_PRIVATE, not append), so the list passed in becomes the
	 * entire stored state.
	 */
	public void saveData( List<TimeRecordingsItem> data )
	{
		try
		{
			Logger.log( TAG, "Zapis planowanych: "+data.size() );
			fos = context.openFileOutput( DATA_FILE_NAME, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream( fos );
			for( TimeRecordingsItem task : data )
				{ oos.writeObject( task ); }
			oos.close();
			fos.flush();
			fos.close();
		}
		catch ( IOException e) { e.printStackTrace(); }
	}

	/**
	 * Hands out three consecutive ids per selected day, starting from generateUniqueAlarmId. For
	 * example, with a base of 400 and Monday and Wednesday selected, Monday gets 400/401/402 and
	 * Wednesday 403/404/405. The ids must be set before scheduleAlarm, because they become the
	 * request codes. The new task is not saved until saveData runs.
	 */
	public void add( TimeRecordingsItem task )
	{
		int firstUniqueId = generateUniqueAlarmId();
		for( int i = 0; i < 7; i++ )
		{
			if( task.getDay(i) )
			{
				task.setAlarmStartIdForDay(i, firstUniqueId++);
				task.setAlarmStopIdForDay( i, firstUniqueId++);
				task.setAlarmNotificationIdForDay( i, firstUniqueId++);
			}
		}
		scheduleAlarm(task);
		this.tasks.add( task );
	}

	/**
	 * taskId is a list index, so the indices of later tasks shift down by one after a removal. The
	 * alarms are cancelled before the item leaves the list.
	 */
	public void remove( int taskId )
	{
		Logger.log(TAG, "Ilosc wczytanych zadan: " + tasks.size());
		Logger.log( TAG, "Proba usuniecia zadania ID: "+taskId);
		if( tasks.size()>taskId )
		{
			TimeRecordingsItem task = tasks.get(taskId);
			removeAlarm(task);
			tasks.remove(taskId);
		}
	}
	
	/**
	 * For each selected day, start and stop are computed independently, and each one moves to next
	 * week if it has passed. Example: on Monday at 10:00, a 9:00–11:00 task gives start = next
	 * Monday 9:00 and stop = today 11:00. Since start > stop, stop is pushed to next Monday 11:00,
	 * so the pair stays one window.
	 */
	public void scheduleAlarm( TimeRecordingsItem task )
	{
		int fiveMinutes = 1000 * 60 * 5;

		SimpleDateFormat formatter 	= new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss");
		AlarmManager alarmManager 	= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal 				= Calendar.getInstance();

		for( int itemDay = 0; itemDay < 7; itemDay++ )
		{
			if( task.getDay(itemDay))
			{
				long scheduleStartTime = calculateTimeForSelectedDay( itemDayToCalendarDay(itemDay), task.getStartHour(), task.getStartMin() );
				long scheduleStopTime = calculateTimeForSelectedDay(itemDayToCalendarDay(itemDay), task.getEndHour(), task.getEndMin() );
				if( scheduleStartTime > scheduleStopTime )
					scheduleStopTime += oneWeekTimeMillis;

				cal.setTimeInMillis( scheduleStartTime );
				cal.setTimeInMillis(scheduleStopTime);
				
				PendingIntent pendingStartIntent 	= generatePendingIntentFromTask( task, itemDay, true );
				PendingIntent pendingStopIntent 	= generatePendingIntentFromTask( task, itemDay, false );
				PendingIntent pendingNotificationIntent = generatePendingIntentForNotification( task, itemDay );

				// From KitKat on, set() may be delivered inexactly, so setExact is used to keep
				// recording boundaries on time.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				{
					alarmManager.setExact( AlarmManager.RTC_WAKEUP, scheduleStartTime, pendingStartIntent );
					alarmManager.setExact( AlarmManager.RTC_WAKEUP, scheduleStopTime, pendingStopIntent );
					alarmManager.setExact( AlarmManager.RTC_WAKEUP, scheduleStartTime - fiveMinutes, pendingNotificationIntent );
				}
				else
				{
					alarmManager.set( AlarmManager.RTC_WAKEUP, scheduleStartTime, pendingStartIntent );
					alarmManager.set( AlarmManager.RTC_WAKEUP, scheduleStopTime, pendingStopIntent );
					alarmManager.set( AlarmManager.RTC_WAKEUP, scheduleStartTime - fiveMinutes, pendingNotificationIntent );
				}

            }

        }

	}

	/**
	 * Cancelling works by rebuilding PendingIntents with the same request code, component and
	 * action. Extras are ignored when intents are matched, so the changing "ID" extra does not
	 * stop the match.
	 */
	public void removeAlarm(TimeRecordingsItem task) {
		SimpleDateFormat formatter 	= new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss");
		AlarmManager alarmManager 	= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal 				= Calendar.getInstance();

		for( int itemDay = 0; itemDay < 7; itemDay++ )
		{
			if( task.getDay(itemDay))
			{

				PendingIntent pendingStartIntent 	= generatePendingIntentFromTask( task, itemDay, true );
				PendingIntent pendingStopIntent 	= generatePendingIntentFromTask( task, itemDay, false );
				PendingIntent pendingNotificationIntent = generatePendingIntentForNotification( task, itemDay );

				alarmManager.cancel(pendingStartIntent);
				alarmManager.cancel(pendingStopIntent);
				alarmManager.cancel(pendingNotificationIntent);
			}
		}
	}

	/**
	 * The request code is the per-day start or stop id, so each day's start and stop alarms stay
	 * separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an existing one rather
	 * than creating a duplicate.
	 */
	private PendingIntent generatePendingIntentFromTask( TimeRecordingsItem task, int itemDay, boolean isStart )
	{
		int tId;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Intent intentAlarm = new Intent( context, TimeRecordingsAlarmReceiver.class );
        intentAlarm.setAction("eu.renmetra.prorecord.RECORDING_ACTION");
        if( isStart )
        {
            tId = task.getAlarmStartIdForDay(itemDay);
            lastStartId = tId;
        }
        else
            tId = task.getAlarmStopIdForDay(itemDay);

        intentAlarm.putExtra( EXTRAS_START, isStart );
        intentAlarm.putExtra( EXTRAS_TASK_ID, tId );
		intentAlarm.putExtra( "ID", UNIQUE_ACTION_ID++ );

        return PendingIntent.getBroadcast(context, tId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Uses its own action and the per-day notification id, so it never collides with the start or
	 * stop intent of the same day.
	 */
	private PendingIntent generatePendingIntentForNotification( TimeRecordingsItem task, int itemDay )
	{
		Logger.log(TAG, "Action - generating pending intent for notification.");
		Intent intentAlarm = new Intent( context, TimeRecordingsAlarmReceiver.class );
		intentAlarm.setAction("eu.renmetra.prorecord.RECORDING_NOTIFICATION");
		int tId = task.getAlarmNotificationIdForDay(itemDay);

		intentAlarm.putExtra( EXTRAS_SCHEDULED_NOTIFICATION, tId );
		intentAlarm.putExtra( "ID", UNIQUE_ACTION_ID++ );

		return PendingIntent.getBroadcast(context, tId, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Goes from midnight today forward to the selected weekday, then sets the hour and minute. If
	 * that moment is already past, it adds one week, so the result is always the next future
	 * occurrence. Example: on a Thursday, Monday is 4 days ahead.
	 */
	private Long calculateTimeForSelectedDay( int selectedDay, int hour, int min )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( System.currentTimeMillis() );
		cal.set( Calendar.HOUR_OF_DAY, 0);
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0 );
		int daysDiff;
		int currDayOfWeek = cal.get( Calendar.DAY_OF_WEEK );

		daysDiff = calculateDaysDiff( currDayOfWeek, selectedDay );
		cal.add( Calendar.DAY_OF_WEEK, daysDiff );
		cal.set( Calendar.HOUR_OF_DAY, hour );
		cal.set( Calendar.MINUTE, min );
		if( System.currentTimeMillis() > cal.getTimeInMillis() )
			cal.add( Calendar.WEEK_OF_YEAR, 1);

		return cal.getTimeInMillis();
	}

	/**
	 * Returns 0..6 days forward. Example: current Thursday (5), planned Monday (2) gives 2 + 7 − 5
	 * = 4. The same day gives 0.
	 */
	private int calculateDaysDiff( int currentDayOfWeek, int plannedDay)
	{
		int diff;

		if( plannedDay >= currentDayOfWeek )
			diff = plannedDay - currentDayOfWeek;
		else
			diff = plannedDay + 7 - currentDayOfWeek;
		
		return diff;
	}
	
	/**
	 * Every alarm is cancelled first, then all tasks are armed again from current times.
	 */
	public void resetAllAlarms()
	{
		for( TimeRecordingsItem task : tasks )
			{ removeAlarm( task ); }
		for( TimeRecordingsItem task : tasks )
			{ scheduleAlarm( task ); }
	}
	
	public void closeManager()
	{
		saveData( tasks );
	}
	
	/**
	 * Maps the task's day index (0 = Monday … 6 = Sunday) to Calendar constants. Any other index
	 * gives 0.
	 */
	private int itemDayToCalendarDay( int itemDay )
	{
		int dayToSet = 0;
		switch( itemDay )
		{
		case 0:
			dayToSet = Calendar.MONDAY;
			break;
		case 1:
			dayToSet = Calendar.TUESDAY;
			break;
		case 2:
			dayToSet = Calendar.WEDNESDAY;
			break;
		case 3:
			dayToSet = Calendar.THURSDAY;
			break;
		case 4:
			dayToSet = Calendar.FRIDAY;
			break;
		case 5:
			dayToSet = Calendar.SATURDAY;
			break;
		case 6:
			dayToSet = Calendar.SUNDAY;
			break;
		}
		
		
		return dayToSet;
	}
	
	/**
	 * Appends one timestamped line to a private log file, creating the file if it is absent.
	 */
	public static void writeLog( Context context, String text )
	{		
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		String currTimeString = formatter.format(System.currentTimeMillis());
		String content;
		
		try
		{
			FileOutputStream fos = context.openFileOutput( "timeRecordings.log", Context.MODE_APPEND);
			content = "[" + currTimeString + "] " + text + "\n";
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
		}
		catch ( IOException e) { e.printStackTrace(); }
	}

	/**
	 * Looks only at start ids, takes the maximum, drops it to its hundred and adds 100. Example: a
	 * max of 347 gives 400, and no tasks gives 100. Each new task therefore begins in a fresh
	 * block of 100 above the highest existing start id.
	 */
	private int generateUniqueAlarmId()
	{
		int toRet = 0;
		int max = 0;

		for( TimeRecordingsItem task : tasks )
		{
			for( int i = 0; i < 7; i++ )
			{
				if( max < task.getAlarmStartIdForDay(i) )
					max = task.getAlarmStartIdForDay(i);
			}
		}
		toRet = ( (int) Math.floor(max / 100) * 100) + 100;
		return toRet;
	}

	/**
	 * Matches the given id only against stop ids; a start or notification id finds nothing.
	 * Cancelling and re-scheduling re-arms every selected day of that task at its next future
	 * occurrence.
	 */
	public void rescheduleTaskFromId( int taskId )
	{
		int i, j;
		TimeRecordingsItem searchTask = null;
		for( i = 0; i < tasks.size(); i++ )
		{
			for( j = 0; j < 7; j++ )
			{
				if( tasks.get(i).getAlarmStopIdForDay(j) == taskId )
				{
					searchTask = tasks.get(i);
					break;
				}
			}
			if( searchTask != null )
				break;
		}

		if ( searchTask != null )
		{
			removeAlarm( searchTask );
			scheduleAlarm( searchTask );
			Logger.log(TAG, "Task: " + taskId + " re-scheduled.");
		}
	}

	/**
	 * taskId is a list index. When start comes out later than stop, the window has already opened,
	 * so start is pulled back one week. Example: on Monday at 10:00 with 9:00–11:00, start moves
	 * from next Monday 9:00 back to today 9:00, and 10:00 lies inside the window.
	 */
	public boolean isTaskActive( int taskId )
	{
		boolean isActive = false;
		TimeRecordingsItem item = tasks.get( taskId );
		for( int itemDay = 0; itemDay < 7; itemDay++ )
		{
			if( item.getDay(itemDay))
			{
				long scheduleStartTime = calculateTimeForSelectedDay( itemDayToCalendarDay(itemDay), item.getStartHour(), item.getStartMin());
				long scheduleStopTime = calculateTimeForSelectedDay( itemDayToCalendarDay(itemDay), item.getEndHour(), item.getEndMin());

				if( scheduleStartTime > scheduleStopTime )
					scheduleStartTime -= oneWeekTimeMillis;

				long currentTime = System.currentTimeMillis();

				if( currentTime >= scheduleStartTime && currentTime <= scheduleStopTime )
					return true;
			}
		}

		return isActive;
	}

	/**
	 * Returns the index of the first existing task that overlaps on a shared day, scanning days in
	 * order, or −1 if there is none. Bounds are inclusive: an existing 9:00–11:00 and a new
	 * 11:00–12:00 count as a conflict, because the new start is not strictly after the existing
	 * end.
	 */
	public int checkForConflicts( TimeRecordingsItem newTask )
	{
		int conflictTaskId = -1;

		int newSH = newTask.getStartHour();
		int newEH = newTask.getEndHour();
		int newSM = newTask.getStartMin();
		int newEM = newTask.getEndMin();
		int SH, EH, SM, EM;
		TimeRecordingsItem exTask;

		for( int j = 0; j < 7; j++ )
		{
			for( int i = 0; i < tasks.size(); i++ )
			{
				exTask = tasks.get(i);
				if (newTask.getDay(j) && exTask.getDay(j) )
				{
					SH = exTask.getStartHour();
					EH = exTask.getEndHour();
					SM = exTask.getStartMin();
					EM = exTask.getEndMin();

					boolean newStartsAfterExEnds;
					if( newSH > EH || (newSH == EH && newSM > EM ) )
						newStartsAfterExEnds = true;
					else
						newStartsAfterExEnds = false;

					boolean newEndsBeforeExStarts;
					if( newEH < SH || ( newEH == SH && newEM < SM ) )
						newEndsBeforeExStarts = true;
					else
						newEndsBeforeExStarts = false;

					if( newStartsAfterExEnds || newEndsBeforeExStarts )
						conflictTaskId = -1;
					else
					{
						conflictTaskId = i;
						// Leaves only the task loop; the check after it then returns for this day.
						break;
					}
				}

			}


			if( conflictTaskId > -1 )
				return conflictTaskId;

		}

		return conflictTaskId;
	}

	/**
	 * Accepts only ranges that end strictly later on the same day. For example, 22:00–02:00 and
	 * 10:00–10:00 both return false.
	 */
	public boolean checkIfTimeIsCorrect( TimeRecordingsItem task )
	{
		boolean toRet = true;

		if( task.getStartHour() > task.getEndHour() )
			toRet = false;
		else if( ( task.getStartHour() == task.getEndHour() ) && ( task.getStartMin() >= task.getEndMin() ) )
			toRet = false;

		return toRet;
	}

}

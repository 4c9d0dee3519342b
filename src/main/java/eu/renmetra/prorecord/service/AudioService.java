/*
 * Runs as a started Android service that handles recording, a live input-level preview, playback,
 * location capture, scheduled-recording notifications and effect processing, all on request of
 * intent messages. onStartCommand drops a message whose ID repeats the previous one and passes the
 * rest to processMessages, which decodes it with ServiceBroadcast and branches on the message
 * name. Replies go out as broadcasts, mostly under CONFIRMATION. Recording and preview share two
 * lock-guarded flags: a record start stops the preview, a record stop restarts it, and each
 * visual-data callback forwards data only in its own flag state. Playback position is pushed from
 * a HandlerThread, and each effect runs on its own new thread.
 */
package eu.renmetra.prorecord.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.activities.main.Main;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordingsItem;
import eu.renmetra.prorecord.activities.timerecord.TimeRecordingsManager;
import eu.renmetra.prorecord.core.AppController;
import eu.renmetra.prorecord.core.ILocationReceiverListener;
import eu.renmetra.prorecord.core.LocationReceiver2;
import eu.renmetra.prorecord.core.TextFormatterHelper;
import eu.renmetra.prorecord.effectsprocessing.effects.workers.GainWorker;
import eu.renmetra.prorecord.effectsprocessing.effects.workers.IWorkerRunCompleteListener;
import eu.renmetra.prorecord.effectsprocessing.effects.workers.LowPassFilterWorker;
import eu.renmetra.prorecord.effectsprocessing.effects.workers.NormalizeWorker;
import eu.renmetra.prorecord.effectsprocessing.effects.workers.ProcessingWorker;
import eu.renmetra.prorecord.effectsprocessing.effects.workers.SilenceWorker;
import eu.renmetra.prorecord.player.RecordingsPlayer;
import eu.renmetra.prorecord.recorder.AudioPreviewer;
import eu.renmetra.prorecord.recorder.AudioRecorder3;
import eu.renmetra.prorecord.service.broadcast.MessageBundle;
import eu.renmetra.prorecord.service.broadcast.ServiceBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AudioService extends Service {

	private static final String TAG = "AudioService";

	/**
	 * Current recorder, replaced on every RECORD_START; the delayed start compares against this
	 * field so that a recorder replaced during the delay is never started.
	 */
	private AudioRecorder3 audioRecorder;
	/**
	 * Periodic elapsed-time broadcast of the running recording; cancelled by RECORD_STOP and by a
	 * following RECORD_START.
	 */
	private ScheduledFuture<?> chronometerTask;

	protected AppController appController;

	protected NotificationManager mNotificationManager;

	protected List<Integer> activeNotificationsList = new ArrayList();

	/**
	 * Fixed notification ID of the ongoing-recording notification, so repeated displays replace
	 * one another.
	 */
	private static final int NOTIFICATION_RECORDING = 123;
	/**
	 * Only selects the notification type in displayNotification; scheduled notifications are
	 * posted under the ID carried by the message.
	 */
	private static final int NOTIFICATION_RECORDING_SCHEDULED = 124;

	private ServiceBroadcast serviceBroadcast;
	/**
	 * Single thread that runs the chronometer ticks, so ticks never overlap.
	 */
	private ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledExecutorService scheduleForPreviewer = Executors.newSingleThreadScheduledExecutor();
	private RecordingsPlayer internalPlayer;
	private boolean playingUpdateThreadIsSetup = false;

	/**
	 * Set by GPS_SET_COORDS_FOR_FILE and not cleared in this class, so each later RECORD_START
	 * passes the current coordinates to the recorder.
	 */
	protected boolean setCoordsForNewFile = false;

	/**
	 * Fixed 400 x 300 size set in onCreate and handed to the low-pass and normalize workers.
	 */
	private Point displayResolution;

	protected LocationReceiver2 locationReceiver2;

	/**
	 * Created by startPositionUpdateThread and nulled by stopPositionUpdateThread, so each
	 * playback start gets a fresh thread.
	 */
	protected HandlerThread intervalThread;
	protected Handler intervalHandler;

	/**
	 * Latitude and longitude as decimal strings from the last fix; empty strings after an unknown
	 * location, null before any fix.
	 */
	protected String currentCoordsX, currentCoordsY;

	private ScheduledFuture<?> previewerTask;

	private AudioPreviewer audioPreviewer;

	public static final String APP_START_FROM_NOTIFICATION = "APP_START_FROM_NOTIFICATION";
	public static final String APP_START_FROM_ALARM = "APP_START_FROM_ALARM";

	/**
	 * Frequency-chart resolution (16 x 10) passed to both the recorder and the previewer.
	 */
	public static final int FREQUENCY_CHART_RES_X = 16;
	public static final int FREQUENCY_CHART_RES_Y = 10;

	/**
	 * Interval in milliseconds between playback-position broadcasts.
	 */
	protected int positionUpdateMillis = 100;
	protected boolean isUpdaterStarted = false;

	/**
	 * Set after each PLAYER_PLAY and cleared when playback completes; the position runnable
	 * reposts itself only while it is true.
	 */
	boolean isUpdateSliderActive;

	/**
	 * Loop condition of MyThread.
	 */
	private Boolean lifeStatus = true;

	/**
	 * Static, so it outlives a recreated service instance within the same process; -1 until the
	 * first message.
	 */
	private static int LAST_MESSAGE_ID = -1;

	/**
	 * Stop-alarm ID of the alarm-started recording in progress; -1 when the recording was not
	 * started by an alarm.
	 */
	protected int activeTaskId = -1;

	public static final int SERVICE_STATE_IDLE = 1;
	public static final int SERVICE_STATE_RECORDING = 2;
	public static final int SERVICE_STATE_RECORDING_PAUSED = 3;
	public static final int SERVICE_STATE_PLAYING = 4;
	public static final int SERVICE_STATE_PLAYING_PAUSED = 5;

	/**
	 * One of the five SERVICE_STATE values; plain field without a lock.
	 */
	private int serviceState;

	/**
	 * The two flags have separate locks because they are read from visual-data callbacks and
	 * delayed runnables as well as from message handling.
	 */
	private boolean isPreviewStarted = false;
	private boolean isRecordingStarted = false;
	private final Object lock = new Object();
	private final Object lockRec = new Object();

	/**
	 * Reads under the lock so a value written on another thread is seen.
	 */
	protected boolean getPreviewStarted() {
		boolean rv;
		synchronized (lock) {
			rv = this.isPreviewStarted;
		}
		return rv;
	}

	protected void setPreviewStarted(boolean value) {
		synchronized (lock) {
			this.isPreviewStarted = value;
		}
	}

	protected boolean getRecordingStarted() {
		boolean rv;
		synchronized (lockRec) {
			rv = this.isRecordingStarted;
		}
		return rv;
	}

	protected void setRecordingStarted(boolean value) {
		synchronized (lockRec) {
			this.isRecordingStarted = value;
		}
	}

	/**
	 * Rebuilt on each PLAYER_PLAY; PLAYER_RESUME_FROM_PAUSE reuses the last one built.
	 */
	protected Runnable positionUpdater;

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast requires the application class to be AppController.
		appController = ((AppController) this.getApplicationContext());
		// Loaded only when no activity has loaded the preferences in this process yet: a reload
		// would drop values the activity holds unsaved (the start counter of the rate prompt).
		if (appController.appPreferences == null) {
			appController.init();
		}

		serviceBroadcast = new ServiceBroadcast(AudioService.this, true);

		Log.v(TAG, "in onCreate()");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Fixed size used for the effect workers.
		displayResolution = new Point(400, 300);

		this.setServiceState(SERVICE_STATE_IDLE);

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log(TAG, "Service onStartCommand");
		if (intent.getAction().contentEquals("eu.renmetra.prorecord.MESSAGE_FOR_SERVICE")) {
			// A message without an "ID" extra counts as -1. Example: IDs 5, 5, 6 in a row process
			// 5, skip the second 5, then process 6.
			int messageId = -1;
			if (intent.getExtras().containsKey("ID")) {
				messageId = intent.getExtras().getInt("ID");
			}
			Logger.log(TAG, "Message ID (for Service): " + messageId);
			// a message with the same id as the previous one is skipped
			if (messageId != LAST_MESSAGE_ID) {
				LAST_MESSAGE_ID = messageId;
				processMessages(AudioService.this, intent);
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "in onDestroy(). Interrupting threads and cancelling notifications");
		Logger.log(TAG, "AudioService stops.");
		if (mNotificationManager != null) {
			// Cancels every notification of the app, scheduled ones included.
			mNotificationManager.cancelAll();
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "in onBind()");
		return null;
	}

	/**
	 * The recording type uses the fixed ID, no vibration and SINGLE_TOP|CLEAR_TOP so an existing
	 * Main is reused. The scheduled type uses _additional as its ID, so several can be shown at
	 * once.
	 */
	private void displayNotification(int _type, int _additional) {
		switch (_type) {
		case NOTIFICATION_RECORDING:
			final int notificationId = NOTIFICATION_RECORDING;
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.button_rec)
					.setContentTitle(getString(R.string.notification_recording_title))
					.setContentText(getString(R.string.notification_recording_content))
					.setVibrate((long[]) null );
			final Intent resultIntent = new Intent(AudioService.this, Main.class);
			resultIntent.putExtra(APP_START_FROM_NOTIFICATION, true);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(AudioService.this);

			stackBuilder.addParentStack(Main.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);

			mNotificationManager.notify(notificationId, mBuilder.build());

			break;

		case NOTIFICATION_RECORDING_SCHEDULED:
			final int customnotificationId = _additional;
			Logger.log(TAG, "displayNotification (" + _type + "," + customnotificationId + ")");
			NotificationCompat.Builder mBuilderSchedule = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.button_rec)
					.setContentTitle(getString(R.string.notification_scheduled_recording_title))
					.setContentText(getString(R.string.notification_scheduled_recording_content))
					.setVibrate(new long[] {0, 200, 50, 200, 50});
			final Intent resultIntentSchedule = new Intent(AudioService.this, Main.class);
			resultIntentSchedule.putExtra(APP_START_FROM_NOTIFICATION, true);
			TaskStackBuilder stackBuilderSchedule = TaskStackBuilder.create(AudioService.this);
			stackBuilderSchedule.addParentStack(Main.class);
			stackBuilderSchedule.addNextIntent(resultIntentSchedule);
			PendingIntent resultPendingIntentSchedule = stackBuilderSchedule.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilderSchedule.setContentIntent(resultPendingIntentSchedule);

			mNotificationManager.notify(customnotificationId, mBuilderSchedule.build());
			break;
		}
	}


	/**
	 * Cancels only the ongoing-recording notification; scheduled notifications stay.
	 */
	private void cancelNotification() {
		mNotificationManager.cancel(NOTIFICATION_RECORDING);
	}

	/**
	 * taskId is an index into the manager's task list. For each of the seven days, the
	 * notification ID is cancelled only when it is above 0.
	 */
	private void cancelSelectedNotification(int taskId) {
		TimeRecordingsManager trm = new TimeRecordingsManager(getApplicationContext());
		TimeRecordingsItem myTask = trm.getTasks().get(taskId);
		for (int i = 0; i < 7; i++) {
			if (myTask.getAlarmNotificationIdForDay(i) > 0) {
				mNotificationManager.cancel(myTask.getAlarmNotificationIdForDay(i));
			}
		}
	}

	private void startPlayer(String filename) {
		RecordingsPlayer.getInstance(this, filename);
	}

	private void startSimpleTask() {
		new MyThread().start();
	}

	/**
	 * Prints a random number every 2 s while lifeStatus holds; an interrupt is printed and the
	 * loop continues.
	 */
	private class MyThread extends Thread {

		@Override
		public void run() {
			while (lifeStatus) {
				System.out.println(Math.random());
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("Konczymy watek.");
		}
	}

	/**
	 * Message names are distinct, so each message matches at most one branch across the two
	 * if-chains. Unknown names do nothing.
	 */
	private void processMessages(Context context, Intent intent) {
		MessageBundle message = serviceBroadcast.processRecevied(context, intent);

		Logger.log(TAG, "Processing action: " + intent.getAction());

		if (message.getMessage().equals("eu.renmetra.prorecord.GPS_LOCATION_START")) {
			Logger.log(TAG, "Received request to start location services.");
			// Each start creates a new receiver and overwrites the field, so GPS_LOCATION_STOP
			// reaches only the latest one.
			locationReceiver2 = new LocationReceiver2(getApplicationContext());
			locationReceiver2.setOnLocationReceiverListener(new ILocationReceiverListener() {

				@Override
				public void onLocationReceived(Location location) {
					if (location != null) {
						Logger.log(TAG, "Location: " + location.getLatitude() + " / "
								+ location.getLongitude());
						currentCoordsX = Double.toString(location.getLatitude());
						currentCoordsY = Double.toString(location.getLongitude());
					} else {
						Logger.log(TAG, "Location unknown");
						currentCoordsX = "";
						currentCoordsY = "";
					}
				}
			});
			locationReceiver2.start();

		} else if (message.getMessage().equals("eu.renmetra.prorecord.GPS_LOCATION_STOP")) {
			Logger.log(TAG, "Received request to stop location services.");
			if (locationReceiver2 != null) {
				locationReceiver2.stop();
			}
		} else if (message.getMessage().equals(
				"eu.renmetra.prorecord.GPS_SET_COORDS_FOR_FILE")) {
			setCoordsForNewFile = true;
		} else if (message.getMessage().equals(
				"eu.renmetra.prorecord.RECORD_NOTIFICATION_SHOW")) {
				Logger.log(TAG, "on message notification_show");
				// messageInfo must be a decimal notification ID; anything else throws
				// NumberFormatException out of processMessages.
				int notificationId = Integer.parseInt(message.getMessageInfo());
				displayNotification(NOTIFICATION_RECORDING_SCHEDULED, notificationId);
		}
		if (message.getMessage().equals("eu.renmetra.prorecord.RECORD_NOTIFICATION_CANCEL")) {
			Logger.log(TAG, "on message notification cancel");
			cancelNotification();
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PREVIEW_START")) {
			Logger.log(TAG, "Preview start called.");
			// Preview starts only when neither a recording nor a preview is running.
			if (!getRecordingStarted() && !getPreviewStarted()) {
				setPreviewStarted(true);
				this.startPreview();
			}
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PREVIEW_STOP")) {
			// Stopping needs both an existing previewer and the preview flag.
			if (audioPreviewer != null && getPreviewStarted()) {

				this.stopPreview();

			}
		} else if (message.getMessage().equals("eu.renmetra.prorecord.APPLICATION_EXITING")) {

			// Leaving the app while recording shows the ongoing notification, which leads back to
			// Main.
			if (this.getServiceState() == SERVICE_STATE_RECORDING
					|| this.getServiceState() == SERVICE_STATE_RECORDING_PAUSED) {
				displayNotification(NOTIFICATION_RECORDING, -1);
			}

		} else if (message.getMessage().equals(
				"eu.renmetra.prorecord.RECORD_START")) {
			// Set before stopping the preview, so the previewer's callback stops forwarding data
			// and the recorder's callback begins.
			this.setRecordingStarted(true);
			if (this.getPreviewStarted()) {
				this.stopPreview();
			}
			// For an alarm start, messageData holds the start-alarm ID. The search scans every
			// task; break leaves only the day loop, so a later task with the same ID wins.
			// Example: day 3 of task 2 has start ID 42, giving taskId 2 and stopId equal to day
			// 3's stop ID. With no match, both stay -1 and RECORD_STOP reschedules nothing.
			if (message.getMessageInfo().equals(APP_START_FROM_ALARM)) {
				int tId = Integer.parseInt(message.getMessageData());
				int taskId = -1;
				int stopId = -1;
				TimeRecordingsManager trm = new TimeRecordingsManager(getApplicationContext());
				for (int i = 0; i < trm.getTasks().size(); i++) {
					TimeRecordingsItem item = trm.getTasks().get(i);
					for (int j = 0; j < 7; j++) {
						if (item.getAlarmStartIdForDay(j) == tId) {
							taskId = i;
							stopId = item.getAlarmStopIdForDay(j);
							break;
						}
					}
				}
				if (taskId > -1) {
					cancelSelectedNotification(taskId);
				}
				// Holds the stop alarm ID of that day, the kind rescheduleTaskFromId matches;
				// RECORD_STOP passes it on.
				activeTaskId = stopId;
				Logger.log(TAG, "ActiveTaskId ustawiony na: " + activeTaskId);
				displayNotification(NOTIFICATION_RECORDING, -1);
			}

			// Confirmed before the recorder is created.
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_RECORD_START");

			// A start while recording (an alarm during a recording) ends the running recording
			// and its clock first.
			if (chronometerTask != null) chronometerTask.cancel(true);
			if (audioRecorder != null) audioRecorder.stopRecording();

			if (setCoordsForNewFile) {
				Logger.log(TAG, "Coords: " + currentCoordsX + " x " + currentCoordsY);
				// Coordinates are the last received ones: null before any fix, empty after an
				// unknown location.
				audioRecorder = AudioRecorder3.getInstanceWithCoords(this, appController,
						FREQUENCY_CHART_RES_X, FREQUENCY_CHART_RES_Y, currentCoordsX,
						currentCoordsY);
			} else {
				audioRecorder = AudioRecorder3.getInstance(this, appController,
						FREQUENCY_CHART_RES_X, FREQUENCY_CHART_RES_Y);
			}

			// Recorder data goes out under the same PREVIEW_DATA name as preview data, so the UI
			// needs one receiver for both.
			audioRecorder
					.setOnVisualDataChangedListener(new AudioRecorder3.OnVisualDataChangedListener() {

						@Override
						public void onDataChanged(String loudness, String frequency) {
							if (getRecordingStarted() && !getPreviewStarted()) {
								serviceBroadcast.sendMessage(
										"eu.renmetra.prorecord.PREVIEW_DATA", loudness,
										frequency);
							}
						}
					});

			// 500 ms is both the start delay and the chronometer period.
			final int delayTime = 500;
			// A Handler made without a looper binds to the calling thread's looper; here that is
			// the one running onStartCommand.
			Handler delay = new Handler();
			final AudioRecorder3 recorder = audioRecorder;

			// Started only if no stop or newer start came during the delay.
			delay.postDelayed(new Runnable() {
				public void run() {
					if (getRecordingStarted() && recorder == audioRecorder)
						recorder.startRecording();
				}
			}, delayTime);

			// Time counts from this moment, 500 ms before the recorder starts. Example: a tick
			// 10,000 ms later with 2,000 ms paused shows readableDuration(8000).
			final long startTime = System.currentTimeMillis();

			// First tick runs at once, then every 500 ms on scheduleExecutor. It reads the
			// audioRecorder field, not the local recorder, so it follows a later replacement.
			chronometerTask = scheduleExecutor.scheduleAtFixedRate(new Runnable() {

				@Override
				public void run() {
					long passedTime = System.currentTimeMillis() - startTime
							- audioRecorder.getTotalTimeWhenPaused();
					serviceBroadcast.sendMessage(
							"eu.renmetra.prorecord.RECORD_UPDATE_VISUALIZATION", "",
							TextFormatterHelper.readableDuration((int) passedTime));
				}
			}, 0, delayTime, TimeUnit.MILLISECONDS);
			this.setServiceState(SERVICE_STATE_RECORDING);
		} else if (message.getMessage().equals("eu.renmetra.prorecord.RECORD_STOP")) {
			// Expects an earlier RECORD_START; chronometerTask and audioRecorder are dereferenced
			// without null checks.
			chronometerTask.cancel(true);
			cancelNotification();
			audioRecorder.stopRecording();
			audioRecorder.setOnVisualDataChangedListener(null);

			// Reschedules the alarm-started task by its stop-alarm ID, then clears the ID so a
			// later manual stop reschedules nothing.
			if (activeTaskId > -1) {
				TimeRecordingsManager recordingsManager = new TimeRecordingsManager(context);
				recordingsManager.rescheduleTaskFromId(activeTaskId);
				recordingsManager.closeManager();
				activeTaskId = -1;
			}

			// Cleared before startPreview so the previewer's callback, which needs recording off,
			// forwards data; a pending delayed recorder start also sees it and does not run.
			setRecordingStarted(false);

			// Preview is restarted after every stop, whatever its state before the recording.
			this.startPreview();

			// Resets the displayed duration to zero.
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.RECORD_UPDATE_VISUALIZATION",
					"", TextFormatterHelper.readableDuration(0L));

			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_RECORD_STOP");
			this.setServiceState(SERVICE_STATE_IDLE);
		} else if (message.getMessage().equals("eu.renmetra.prorecord.RECORD_STILL")) {
			// messageInfo is the press time in milliseconds. The message toggles: it pauses a
			// running recorder or resumes a paused one. Pause confirms with
			// CONFIRMED_RECORD_STILL; resume confirms with CONFIRMED_SERVICE_STATE carrying "2".
			// Without a recorder nothing is sent.
			long timeOfPress = Long.valueOf(message.getMessageInfo());
			if (audioRecorder != null && !audioRecorder.isRecordingPaused()) {
				audioRecorder.pauseRecording(timeOfPress);
				serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
						"eu.renmetra.prorecord.CONFIRMED_RECORD_STILL");
				this.setServiceState(SERVICE_STATE_RECORDING_PAUSED);
			} else {
				if (audioRecorder != null && audioRecorder.isRecordingPaused()) {
					audioRecorder.resumeRecording(timeOfPress);
					this.setServiceState(SERVICE_STATE_RECORDING);
					serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
							"eu.renmetra.prorecord.CONFIRMED_SERVICE_STATE",
							Integer.toString(this.getServiceState()));
				}
			}
		} else if (message.getMessage().equals("eu.renmetra.prorecord.UPDATE_FILE_INFO")) {
			// Only confirms; nothing else happens here.
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_UPDATE_FILE_INFO");
		} else if (message.getMessage().equals("eu.renmetra.prorecord.SERVICE_CLOSE")) {
			// Only confirms; the service is not stopped here.
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_SERVICE_CLOSE");
		} else if (message.getMessage().equals("eu.renmetra.prorecord.SERVICE_STATE")) {
			// State goes out as a decimal string, e.g. "4" while playing.
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_SERVICE_STATE",
					Integer.toString(this.getServiceState()));
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PLAYER_SEEK")) {
			// Relies on an earlier PLAYER_INIT having set internalPlayer.
			int progress = Integer.parseInt(message.getMessageInfo());
			internalPlayer.setPosition(progress);
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PLAYER_INIT")) {
			// The confirmation carries the file duration; the meta duration is only logged.
			String filename = message.getMessageInfo();
			internalPlayer = RecordingsPlayer.getInstance(this, filename);
			if (internalPlayer != null) {
				internalPlayer.initMediaPlayer();
			} else {
				Logger.log(TAG, "Player is null.. ??");
			}
			long metaDuration = internalPlayer.getMetaDuration();
			long fileDuration = internalPlayer.getFileDuration();
			Logger.log(TAG, "File duration: " + metaDuration);
			Logger.log(TAG, "File duration2: " + fileDuration);
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_PLAYER_INITIALIZED",
					Long.toString(fileDuration));
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PLAYER_PLAY")) {
			// Playing needs an initialized player; otherwise only an error is logged.
			if (internalPlayer != null && internalPlayer.isInitialized()) {
				internalPlayer.setOnPlayerStateListener(new RecordingsPlayer.OnPlayerStateListener() {

					@Override
					public void onPlayingComplete() {
						// On completion the player is reset, position updates stop, and the UI
						// gets CONFIRMED_PLAYER_STOPPED.
						internalPlayer.resetPlayer();
						isUpdateSliderActive = false;
						stopPositionUpdateThread();
						Logger.log(TAG, "Wysylamy: message_player_stopped");
						serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
								"eu.renmetra.prorecord.CONFIRMED_PLAYER_STOPPED");
						Log.d(TAG, "Konczymy odtwarzanie. Utwor zakonczony.");
					}
				});
				internalPlayer.startPlayer();
				serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
						"eu.renmetra.prorecord.CONFIRMED_PLAYER_PLAYING",
						Long.toString(internalPlayer.getDuration()));
				if (!playingUpdateThreadIsSetup) {
				}
				// Reposts itself every positionUpdateMillis (100 ms) while isUpdateSliderActive stays
				// true; onPlayingComplete clears it.
				positionUpdater = new Runnable() {

					@Override
					public void run() {

						// Position and duration are sent only while the player is actually
						// playing, but the runnable keeps reposting until isUpdateSliderActive is
						// cleared.
						if (internalPlayer != null && internalPlayer.isPlaying()) {
							serviceBroadcast.sendMessage(
									"eu.renmetra.prorecord.PLAYER_POSITION",
									Long.toString(internalPlayer.getPosition()),
									Long.toString(internalPlayer.getDuration()));
						}
						if (isUpdateSliderActive) {
							postUpdatePosition(positionUpdater, positionUpdateMillis);
						}
					}
				};
				// The first run is posted with a 100 ms delay.
				startPositionUpdateThread(positionUpdater, positionUpdateMillis);
				this.setServiceState(SERVICE_STATE_PLAYING);
			} else {
				Log.e(TAG, "Przed uzyciem player wymaga inicjalizacji");
			}
			// Set after the first run was posted with its 100 ms delay, so that run finds it true
			// and keeps reposting.
			isUpdateSliderActive = true;
		} else if (message.getMessage()
				.equals("eu.renmetra.prorecord.PLAYER_RESUME_FROM_PAUSE")) {
			// Reuses the runnable from the last PLAYER_PLAY; it reposts only if
			// isUpdateSliderActive is still true.
			internalPlayer.resumeFromPause();
			startPositionUpdateThread(positionUpdater, positionUpdateMillis);
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_PLAYER_PLAYING",
					Long.toString(internalPlayer.getDuration()));
			this.setServiceState(SERVICE_STATE_PLAYING);
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PLAYER_STOP")) {
			// Updates stop before the player is stopped and released, so no run queries a released
			// player.
			stopPositionUpdateThread();
			internalPlayer.stopPlaying();
			internalPlayer.releasePlayer();
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_PLAYER_STOPPED");
			this.setServiceState(SERVICE_STATE_IDLE);
		} else if (message.getMessage().equals("eu.renmetra.prorecord.PLAYER_PAUSE")) {
			// Pausing stops position updates; resume starts a new update thread.
			stopPositionUpdateThread();
			internalPlayer.pausePlaying();
			serviceBroadcast.sendMessage("eu.renmetra.prorecord.CONFIRMATION",
					"eu.renmetra.prorecord.CONFIRMED_PLAYER_PAUSED");
			this.setServiceState(SERVICE_STATE_PLAYING_PAUSED);
		} else if (message.getMessage().equals("eu.renmetra.prorecord.EFFECT_SILENCE")) {
			// Each effect branch takes the file URI from messageInfo and the storage directory
			// from preferences, then runs its worker on a new thread. Only the listener's
			// two-argument callback sends an *_APPLIED message with the worker's data.
			Logger.log(TAG, "Processing Silence effect task on Service side...");

			String sFileURI = message.getMessageInfo();

			String fileDir = appController.appPreferences
					.getCurrentValue("STORAGE_DIR");

			String silenceLevel = appController.appPreferences.getCurrentValue("AUDIO_CUTSILENCE_VALUE");
			SilenceWorker worker = new SilenceWorker(getApplicationContext(), fileDir, sFileURI, silenceLevel);
			worker.setWorkerRunCompleteListener(new IWorkerRunCompleteListener() {

				@Override
				public void onRunComplete(ProcessingWorker worker) {

				}
				@Override
				public void onRunComplete(ProcessingWorker worker, String data) {
					Logger.log(TAG, "Sending message that work is complete...");
					serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_SILENCE_APPLIED", data);
				}
			});

			new Thread(worker).start();

		} else if (message.getMessage().equals("eu.renmetra.prorecord.EFFECT_LOWPASS")) {

			String sFileURI = message.getMessageInfo();

			String fileDir = appController.appPreferences
					.getCurrentValue("STORAGE_DIR");

			// No completion listener is set, so this effect sends no applied message.
			LowPassFilterWorker worker = new LowPassFilterWorker(getApplicationContext(), fileDir, sFileURI, displayResolution);

			new Thread(worker).start();

		} else if (message.getMessage().equals("eu.renmetra.prorecord.EFFECT_NORMALIZE")) {

			String sFileURI = message.getMessageInfo();

			String fileDir = appController.appPreferences
					.getCurrentValue("STORAGE_DIR");

			String normalizeValue = appController.appPreferences.getCurrentValue("AUDIO_NORMALIZE_VALUE");
			NormalizeWorker worker = new NormalizeWorker(getApplicationContext(), fileDir, sFileURI, normalizeValue, displayResolution);
			worker.setWorkerRunCompleteListener(new IWorkerRunCompleteListener() {

				@Override
				public void onRunComplete(ProcessingWorker worker) {

				}
				@Override
				public void onRunComplete(ProcessingWorker worker, String data) {
					Logger.log(TAG, "Sending message that work is complete...");
					serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_NORMALIZE_APPLIED", data);
				}
			});

			new Thread(worker).start();

		} else if (message.getMessage().equals("eu.renmetra.prorecord.EFFECT_GAIN")) {

			String sFileURI = message.getMessageInfo();

			String fileDir = appController.appPreferences
					.getCurrentValue("STORAGE_DIR");

			String gainLevel = this.appController.appPreferences.getCurrentValue("AUDIO_GAIN_VALUE");
			GainWorker worker = new GainWorker(getApplicationContext(), fileDir, sFileURI, gainLevel);
			worker.setWorkerRunCompleteListener(new IWorkerRunCompleteListener() {

				@Override
				public void onRunComplete(ProcessingWorker worker) {

				}
				@Override
				public void onRunComplete(ProcessingWorker worker, String data) {
					Logger.log(TAG, "Sending message that work is complete...");
					serviceBroadcast.sendMessage("eu.renmetra.prorecord.EFFECT_GAIN_APPLIED", data);
				}
			});

			new Thread(worker).start();

		}

	}



	/**
	 * Synchronized with the stop and post methods on the service instance. It does nothing when
	 * already started. HandlerThread.getLooper waits until the started thread has its looper.
	 */
	protected synchronized void startPositionUpdateThread(Runnable updater,
			long intervalMillis) {
		if (!isUpdaterStarted) {

			if (intervalThread == null) {
				intervalThread = new HandlerThread("intervalThread");
			}
			// A Thread can be started only once; stopPositionUpdateThread nulls this field, so the
			// next start creates a new one.
			intervalThread.start();
			if (intervalHandler == null) {
				intervalHandler = new Handler(intervalThread.getLooper());
			}
			isUpdaterStarted = true;
			postUpdatePosition(updater, intervalMillis);
		}

	}

	/**
	 * Drops pending runs, quits the looper so the thread ends, and clears isUpdaterStarted so a
	 * repost from a run already in progress is ignored.
	 */
	protected synchronized void stopPositionUpdateThread() {
		if (isUpdaterStarted) {
			if (intervalHandler != null) {
				intervalHandler.removeCallbacksAndMessages(null);
				intervalHandler.getLooper().quit();
				intervalHandler = null;
			}

			if (intervalThread != null) {
				intervalThread.interrupt();
				intervalThread = null;
			}

			isUpdaterStarted = false;
		}

	}

	/**
	 * Posts only while the updater is started and its thread and handler exist; otherwise the
	 * runnable is dropped.
	 */
	protected synchronized void postUpdatePosition(Runnable aRunnable, long millisDelay) {
		if (isUpdaterStarted && intervalThread != null) {

			if (intervalHandler != null) {
				intervalHandler.postDelayed(aRunnable, millisDelay);
			}
		}

	}

	/**
	 * Called for PREVIEW_START and after RECORD_STOP. It does not check the recording flag itself,
	 * and the previewer starts after 500 ms only if the preview flag is still set.
	 */
	protected void startPreview() {
		this.setPreviewStarted(true);
		Handler delay = new Handler();
		audioPreviewer = AudioPreviewer.getInstance(this , appController, FREQUENCY_CHART_RES_X, FREQUENCY_CHART_RES_Y);

		audioPreviewer
				.setOnVisualDataChangedListener(new AudioPreviewer.OnPreviewerVisualDataChangedListener() {

					@Override
					public void onDataChanged(String loudness, String frequency) {
						if (getPreviewStarted() && !getRecordingStarted()) {
							serviceBroadcast.sendMessage("eu.renmetra.prorecord.PREVIEW_DATA",
									loudness, frequency);
						}
					}
				});

		final int delayTime = 500;

		// Started only if no stop came during the delay.
		delay.postDelayed(new Runnable() {
			public void run() {
				if (getPreviewStarted())
					audioPreviewer.startRecording();
			}
		}, delayTime);

	}

	/**
	 * Expects audioPreviewer to be non-null. Detaching the listener stops any further data from
	 * being forwarded.
	 */
	protected void stopPreview() {
		audioPreviewer.stopRecording();
		audioPreviewer.setOnVisualDataChangedListener(null);
		this.setPreviewStarted(false);
	}

	/**
	 * No lock; state is set and read during message handling.
	 */
	public void setServiceState(int state) {
		serviceState = state;
	}
	
	public int getServiceState(){
		return serviceState;
	}

}

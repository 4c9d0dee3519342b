/*
 * Repaints the record widget from a state value carried in the update broadcast. The state picks a
 * text and a background colour, and both are applied through one RemoteViews. Broadcasts without
 * the state extra, and any other action, fall through to the standard AppWidgetProvider handling.
 */
package eu.renmetra.prorecord.activities.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.service.AudioService;

/**
 * Home-screen widget showing the recorder state. MainFragment sends ACTION_APPWIDGET_UPDATE with
 * EXTRA_APPWIDGET_IDS and an int extra "STATE": 1 idle, 2 recording, 3 paused, and the service
 * states 4 playing and 5 playback paused. Every other intent goes to AppWidgetProvider.
 */
public class RecordWidget extends AppWidgetProvider {
    private static final String TAG = "RecordWidget";
    private static final String EXTRA_STATE = "STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                && intent.hasExtra(EXTRA_STATE)) {
            // The default applies only when the extra is not an int, since hasExtra was already
            // checked.
            int state = intent.getIntExtra(EXTRA_STATE, AudioService.SERVICE_STATE_IDLE);
            Logger.log(TAG, "State: " + state);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (ids == null) {
                // Without explicit ids, the update goes to every instance of this provider.
                ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, RecordWidget.class));
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_record);
            views.setTextViewText(R.id.widgetState, context.getText(getStateText(state)));
            // RemoteViews holds no View, so setBackgroundColor is named and later invoked on the
            // widget's view with the resolved colour value.
            views.setInt(R.id.widgetState, "setBackgroundColor", ContextCompat.getColor(context, getStateColor(state)));
            // The same views object is pushed to all ids and replaces each widget's layout.
            appWidgetManager.updateAppWidget(ids, views);
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Any value not listed, such as an unknown 9, shows the idle text.
     */
    private static int getStateText(int state) {
        switch (state) {
            case AudioService.SERVICE_STATE_RECORDING: return R.string.widget_state_recording;
            case AudioService.SERVICE_STATE_RECORDING_PAUSED: return R.string.widget_state_paused;
            case AudioService.SERVICE_STATE_PLAYING: return R.string.widget_state_playing;
            case AudioService.SERVICE_STATE_PLAYING_PAUSED: return R.string.widget_state_playing_paused;
            default: return R.string.widget_state_idle;
        }
    }

    /**
     * Uses the same cases as getStateText, so the text and colour stay paired; for example, the
     * recording state gives widget_recording.
     */
    private static int getStateColor(int state) {
        switch (state) {
            case AudioService.SERVICE_STATE_RECORDING: return R.color.widget_recording;
            case AudioService.SERVICE_STATE_RECORDING_PAUSED: return R.color.widget_paused;
            case AudioService.SERVICE_STATE_PLAYING: return R.color.widget_playing;
            case AudioService.SERVICE_STATE_PLAYING_PAUSED: return R.color.widget_playing_paused;
            default: return R.color.widget_idle;
        }
    }
}

package eu.renmetra.prorecord.service.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.service.AudioService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries messages between the activity side and AudioService.
 * Client side (new ServiceBroadcast(ctx)): every message starts AudioService with an explicit
 * intent and the action ACTION_MESSAGE_FOR_SERVICE; this is what starts the service.
 * Service side (new ServiceBroadcast(ctx, true)): every message is a LocalBroadcastManager
 * broadcast with the action ACTION_MESSAGE_FROM_SERVICE, the one registerReceiverMessages listens
 * for.
 * Both directions put the message name, its info and its data into the extras, plus an int "ID"
 * taken from one counter shared by the whole process, so no two messages carry the same ID and
 * none carries -1 (both ends drop a message whose ID equals the previous one).
 */
public class ServiceBroadcast {

    private static final String TAG = "ServiceBroadcast";

    public static final String ACTION_MESSAGE_FOR_SERVICE = "eu.renmetra.prorecord.MESSAGE_FOR_SERVICE";
    public static final String ACTION_MESSAGE_FROM_SERVICE = "eu.renmetra.prorecord.MESSAGE_FROM_SERVICE";

    public static final String EXTRA_ID = "ID";
    public static final String EXTRA_MESSAGE = "MESSAGE";
    public static final String EXTRA_MESSAGE_INFO = "MESSAGE_INFO";
    public static final String EXTRA_MESSAGE_DATA = "MESSAGE_DATA";

    private static final AtomicInteger messageCounter = new AtomicInteger(0);

    private final Context context;
    private final boolean isService;

    /**
     * Client side. Registers nothing, so it may be built from a receiver's context.
     */
    public ServiceBroadcast(Context context) {
        this(context, false);
    }

    public ServiceBroadcast(Context context, boolean isService) {
        this.context = context;
        this.isService = isService;
    }

    /**
     * The IDs never repeat in the process and are never negative (the mask keeps them at 0 or
     * above after the counter wraps).
     */
    private static int nextMessageId() {
        return messageCounter.incrementAndGet() & Integer.MAX_VALUE;
    }

    /**
     * Registers the receiver for the messages the service sends. The caller unregisters it through
     * LocalBroadcastManager.
     */
    public void registerReceiverMessages(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter(ACTION_MESSAGE_FROM_SERVICE));
    }

    public void sendMessage(String message) {
        sendMessage(message, null, null);
    }

    public void sendMessage(String message, String info) {
        sendMessage(message, info, null);
    }

    public void sendMessage(String message, String info, String data) {
        int id = nextMessageId();
        Intent intent;
        if (isService) {
            intent = new Intent(ACTION_MESSAGE_FROM_SERVICE);
        } else {
            intent = new Intent(context, AudioService.class).setAction(ACTION_MESSAGE_FOR_SERVICE);
        }
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_MESSAGE, message);
        if (info != null) {
            intent.putExtra(EXTRA_MESSAGE_INFO, info);
        }
        if (data != null) {
            intent.putExtra(EXTRA_MESSAGE_DATA, data);
        }

        Logger.log(TAG, "Message " + id + (isService ? " from service: " : " for service: ") + message);

        if (isService) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Reads a message sent by the other side. Info and data are "" when they were not sent.
     */
    public MessageBundle processRecevied(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return new MessageBundle("", "", "");
        }
        return new MessageBundle(extras.getString(EXTRA_MESSAGE, ""),
                extras.getString(EXTRA_MESSAGE_INFO, ""),
                extras.getString(EXTRA_MESSAGE_DATA, ""));
    }
}

/*
 * Checks the round trip of ServiceBroadcast. Messages a client sends start AudioService with an
 * intent that processRecevied decodes back into a MessageBundle. A sender built with the true flag
 * reaches the receiver the client registered. Robolectric records started services and queues
 * broadcasts until the main looper is idled.
 */
package eu.renmetra.prorecord.service.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import eu.renmetra.prorecord.service.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceBroadcastTest {

    @Test
    public void messagesStartTheServiceAndComeBackAsBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceBroadcast client = new ServiceBroadcast(app);
        client.sendMessage("eu.renmetra.prorecord.PLAYER_SEEK", "1500");
        client.sendMessage("eu.renmetra.prorecord.PLAYER_SEEK", "1500");

        // Robolectric hands back started-service intents in order, so first and second are the two
        // sendMessage calls.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), first.getComponent().getClassName());
        assertEquals("eu.renmetra.prorecord.MESSAGE_FOR_SERVICE", first.getAction());
        assertNotEquals(-1, first.getIntExtra("ID", -1));
        // Each send carries its own ID, so two identical messages still get different IDs.
        assertNotEquals(first.getIntExtra("ID", -1), second.getIntExtra("ID", -1));
        MessageBundle message = client.processRecevied(app, first);
        assertEquals("eu.renmetra.prorecord.PLAYER_SEEK", message.getMessage());
        assertEquals("1500", message.getMessageInfo());
        // The two-argument sendMessage leaves the data part empty, and it decodes as "" rather
        // than null.
        assertEquals("", message.getMessageData());

        final List<Intent> received = new ArrayList<>();
        client.registerReceiverMessages(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        new ServiceBroadcast(app, true).sendMessage("eu.renmetra.prorecord.PREVIEW_DATA", "1;2;3;", "");
        // Broadcasts are delivered on the main looper; without idling, received stays empty and
        // get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();

        MessageBundle reply = client.processRecevied(app, received.get(0));
        assertEquals("eu.renmetra.prorecord.PREVIEW_DATA", reply.getMessage());
        // The trailing ";" gives no empty fourth element.
        assertArrayEquals(new String[] {"1", "2", "3"}, MessageBundle.unpack(reply.getMessageInfo()));
    }
}

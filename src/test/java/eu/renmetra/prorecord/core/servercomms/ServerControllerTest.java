/*
 * Checks ServerController against a local HTTP server: a request's body arrives, and the server's
 * reply reaches the listener on the main looper. After the server stops, a second request's answer
 * comes back with null data. Answers are gathered in a list that the listener fills and
 * awaitAnswer polls.
 */
package eu.renmetra.prorecord.core.servercomms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerControllerTest {
    private final List<String> answers = new ArrayList<>();

    private final ServerController.ResponseListener listener = new ServerController.ResponseListener() {
        @Override
        public void onResponse(String account, int requestCode, String data) {
            // The controller must deliver responses on the main thread.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            answers.add(account + " " + requestCode + " " + data);
        }
    };

    private void awaitAnswer() throws InterruptedException {
        // Polls for up to 200 rounds of 20 ms, about 4 s, idling the main looper each round so
        // posted callbacks run.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requestReachesTheServerAndItsReplyComesBackOrNullWhenNothingListens() throws Exception {
        final List<String> packets = new ArrayList<>();
        // A local HTTP server records each request body and replies with a fixed JSON array; it is
        // stopped in the finally block even if the wait fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            packets.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            byte[] reply = "[\"100\",\"x\"]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        ServerController controller = ServerController.getInstance(RuntimeEnvironment.getApplication());
        try {
            controller.getServerAlive("user@example.com", listener);
            awaitAnswer();
        } finally {
            server.stop(0);
        }

        // The listener gets the account, request code 3 and the reply body as received.
        assertEquals("user@example.com 3 [\"100\",\"x\"]", answers.get(0));
        // The body is URL-safe Base64 of a JSON string array whose first element is the packet
        // header.
        String[] packet = new Gson().fromJson(new String(Base64.decode(packets.get(0), Base64.URL_SAFE)), String[].class);
        assertEquals(PacketHeader.headerFactory("user@example.com", PacketHeader.REQUEST_GET_SERVER_ALIVE), packet[0]);

        answers.clear();
        controller.getFeaturesForAccount("user@example.com", listener);
        awaitAnswer();
        // With nothing listening, the features request still answers, with code 1 and null data.
        assertEquals("user@example.com 1 null", answers.get(0));
    }
}

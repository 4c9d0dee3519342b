package eu.renmetra.prorecord.core.servercomms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.core.features.FeaturesOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.IOUtils;

/** Client of the licence and purchase server.
 * Each request is one HTTP POST to the URL in R.string.server_url. The request body is the
 * packet made by PacketBuilder.packetFactory (text/plain, UTF-8); the response body is the JSON
 * array that ResponsePacketDecoder reads.
 * The request runs on a background thread. The listener is always called back on the main thread
 * with the plain account name, the request code that was sent and the response body, or with
 * null data when the request failed (no connection, a status other than 200, an I/O error).
 */
public class ServerController {

    private static final String TAG = "ServerController";

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static ServerController instance;

    public interface ResponseListener {
        void onResponse(String account, int requestCode, String data);
    }

    private final String serverUrl;
    private final ExecutorService executor;
    private final Handler mainHandler;

    public static synchronized ServerController getInstance(Context context) {
        if (instance == null) {
            instance = new ServerController(context.getApplicationContext());
        }
        return instance;
    }

    private ServerController(Context context) {
        serverUrl = context.getString(R.string.server_url);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ServerController");
                thread.setDaemon(true);
                return thread;
            }
        });
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Asks whether the server is reachable and answers for this account.
     * The answer is read by ResponsePacketDecoder.decodeIsAlivePacket.
     */
    public void getServerAlive(final String account, ResponseListener listener) {
        request(account, PacketHeader.REQUEST_GET_SERVER_ALIVE, new PacketSource() {
            @Override
            public String build() {
                return PacketBuilder.packetFactory(account, PacketHeader.REQUEST_GET_SERVER_ALIVE);
            }
        }, listener);
    }

    /** Asks for the features stored on the server for this account.
     * The answer is read by ResponsePacketDecoder.decodeFeaturesPacket.
     */
    public void getFeaturesForAccount(final String account, ResponseListener listener) {
        request(account, PacketHeader.REQUEST_GET_FEATURE_INFO, new PacketSource() {
            @Override
            public String build() {
                return PacketBuilder.packetFactory(account, PacketHeader.REQUEST_GET_FEATURE_INFO);
            }
        }, listener);
    }

    /** Sends the state of all features of this account to the server.
     */
    public void updateFeaturesForAccount(final String account, final FeaturesOption[] features, ResponseListener listener) {
        request(account, PacketHeader.REQUEST_SET_FEATURE_INFO, new PacketSource() {
            @Override
            public String build() {
                return PacketBuilder.packetFactory(account, PacketHeader.REQUEST_SET_FEATURE_INFO,
                        features, FeaturesOption[].class);
            }
        }, listener);
    }

    /** Registers a purchase payload (InAppBilling.generatePayload) before the billing buy intent.
     * The answer is read by ResponsePacketDecoder.decodeSetPurchaseResponse.
     */
    public void startBuyProcess(final String account, final String payload, ResponseListener listener) {
        request(account, PacketHeader.REQUEST_START_PURCHASE, new PacketSource() {
            @Override
            public String build() {
                return PacketBuilder.packetFactory(account, PacketHeader.REQUEST_START_PURCHASE,
                        payload, String.class);
            }
        }, listener);
    }

    /** Sends the encoded purchase data and its signature after the billing flow.
     * The answer is read by ResponsePacketDecoder.decodeSetPurchaseResponse.
     */
    public void finalizeBuyProcess(final String account, final String encodedPurchase, ResponseListener listener) {
        request(account, PacketHeader.REQUEST_FINALIZE_PURCHASE, new PacketSource() {
            @Override
            public String build() {
                return PacketBuilder.packetFactory(account, PacketHeader.REQUEST_FINALIZE_PURCHASE,
                        encodedPurchase, String.class);
            }
        }, listener);
    }

    /** Builds the packet lazily, on the background thread (the encoding is not cheap).
     */
    private interface PacketSource {
        String build();
    }

    private void request(final String account, final int requestCode, final PacketSource packetSource,
                         final ResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String data = null;
                try {
                    data = post(packetSource.build());
                } catch (IOException e) {
                    Logger.log(TAG, "Request " + requestCode + " failed: " + e);
                } catch (RuntimeException e) {
                    Logger.log(TAG, "Request " + requestCode + " failed: " + e);
                }

                final String response = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(account, requestCode, response);
                    }
                });
            }
        });
    }

    /** @return the response body, or null when the status is not 200
     */
    private String post(String packet) throws IOException {
        byte[] body = packet.getBytes(UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.log(TAG, "Server answered HTTP " + status);
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                String response = IOUtils.toString(in, UTF_8);
                Logger.log(TAG, "Server response: " + response);
                return response;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}

// Stand-in for the maker's licence and purchase server: it always refuses every request.
package eu.renmetra.prorecord.stubs;

import com.garvidex.basetools.Logger;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import eu.renmetra.prorecord.core.servercomms.PacketEncoder;
import eu.renmetra.prorecord.core.servercomms.PacketHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * A small HTTP server on the loopback interface that answers the requests of ServerController.
 * It reads the request packet (PacketBuilder format) only far enough to learn the account and the
 * request code, and answers every request, whatever its code, with the refusal
 * ["-101", encode(account)] (PacketHeader.CONFIRMATION_NOT_FOUND and the account signature),
 * so the decoders see a well-formed answer that is not a confirmation:
 * decodeIsAlivePacket and decodeSetPurchaseResponse give false, decodeFeaturesPacket gives no
 * features (null). A request that cannot be read gets HTTP 400 with an empty body.
 * It never confirms anything, stores nothing and makes no key.
 */
public class RefusingLicenceServer {

    private static final String TAG = "RefusingLicenceServer";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private HttpServer server;

    /**
     * Starts listening on 127.0.0.1 at the given port (the one in R.string.server_url).
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        Logger.log(TAG, "Listening on port " + port);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** @return the port the server listens on, or -1 when it is stopped */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : -1;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String reply = null;
        try {
            InputStream in = exchange.getRequestBody();
            String packet = IOUtils.toString(in, UTF_8).trim();
            in.close();
            reply = refusalFor(packet);
        } catch (RuntimeException e) {
            Logger.log(TAG, "Unreadable request: " + e);
        }

        byte[] body = reply != null ? reply.getBytes(UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply != null ? 200 : 400, body.length > 0 ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The request is Base64 of the JSON array [header, content?]; the header is the JSON array
     * [encode(account), requestCode].
     */
    private String refusalFor(String packet) {
        Gson gson = new Gson();
        String[] parts = gson.fromJson(PacketEncoder.fromBase64(packet), String[].class);
        String[] header = gson.fromJson(parts[0], String[].class);
        String account = PacketEncoder.decode(header[0], String.class);
        int requestCode = Integer.parseInt(header[1]);
        Logger.log(TAG, "Refusing request " + requestCode + " for account " + account);

        return gson.toJson(new String[] {
                Integer.toString(PacketHeader.CONFIRMATION_NOT_FOUND),
                PacketEncoder.encode(account, String.class)
        });
    }
}

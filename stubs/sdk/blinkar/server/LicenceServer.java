/*
 * Stand-in for the SDK's licence server (the init call of ArLorbenor.initOnline and initHybrid).
 * It grants no licence: every request is answered 401 with a plain-text message. Point the SDK at
 * it with the system property sdk.blinkar.backend set to getUrl().
 */
package sdk.blinkar.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static final String MESSAGE = "Licence refused: unknown client key";

    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on 127.0.0.1 on a free port.
     */
    public static LicenceServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    while (in.read() != -1) ;
                }
                byte[] body = MESSAGE.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(401, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return new LicenceServer(server);
    }

    /**
     * Base URL, e.g. "http://127.0.0.1:41234".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The HTTP server itself, so that other stand-ins can answer their own paths on the same port.
     */
    public HttpServer getServer() {
        return server;
    }

    public void stop() {
        server.stop(0);
    }
}

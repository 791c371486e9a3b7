/*
 * Stand-in for the link service that com.jaldelor.mondadorihub.ActivityMain asks about every
 * scanned URL (POST isexternal under the assets API, form field url). The service cannot be had,
 * so this is a small working replacement on the JDK's HTTP server: it answers from its own table
 * of asset URLs, each with where it redirects, its title and whether it opens outside the app.
 * A URL not in the table gets 404. attach() puts it on a server that other stand-ins share; the
 * sdk.blinkar.backend setting points at that server.
 */
package com.jaldelor.mondadorihub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LinkService {
    /**
     * The path ActivityMain's base URL and Api give the lookup.
     */
    public static final String PATH = "/api/assets/isexternal";

    private final Map<String, JsonObject> links = new LinkedHashMap<>();
    private int requests;

    /**
     * A service that knows the portal's sample assets.
     */
    public static LinkService withPortalAssets() {
        return new LinkService()
                .add("http://qr.edu-portal.example/a/1001", "https://www.edu-portal.example/books/grammar-1", "Grammar 1", false)
                .add("http://qr.edu-portal.example/a/1002", "https://video.edu-portal.example/watch/1002", "History in video", true)
                .add("http://qr.edu-portal.example/a/1003", "", "Exercises", false);
    }

    /**
     * Adds or replaces the answer for one asset URL; an empty redirect means the URL stays.
     */
    public synchronized LinkService add(String url, String redirect, String title, boolean external) {
        JsonObject link = new JsonObject();
        link.addProperty("redirect", redirect);
        link.addProperty("title", title);
        link.addProperty("external", external);
        links.put(url, link);
        return this;
    }

    public void attach(HttpServer server) {
        server.createContext(PATH, this::handle);
    }

    /**
     * How many lookups have arrived so far.
     */
    public synchronized int getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && "url".equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8)))
                url = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        JsonObject link;
        synchronized (this) {
            requests++;
            link = links.get(url);
        }
        int code;
        String answer;
        if (link == null) {
            code = 404;
            answer = "{\"error\":\"unknown asset\"}";
        } else {
            code = 200;
            answer = link.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

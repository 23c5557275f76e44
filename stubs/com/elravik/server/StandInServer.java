package com.elravik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stand-ins for the maker's login and pay servers (which can't be had here): a small
 * HTTP server on this machine, at the port and paths of its addresses in the app's settings, that
 * answers form posts with JSON, and fail for any request that it can't read.
 */
public abstract class StandInServer implements HttpHandler {
    protected static final String FAIL = "{\"status\":\"fail\"}";
    protected final String mKey;
    protected final String mSecret;
    private final HttpServer mServer;

    /** Starts serving the urls, which share one port; key and secret are the app's pair that it accepts. */
    protected StandInServer(String key, String secret, String... urls) throws IOException {
        mKey = key;
        mSecret = secret;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(urls[0]).getPort()), 0);
        for (String url : urls) {
            mServer.createContext(URI.create(url).getPath(), this);
        }
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (Exception e) {
            answer = FAIL;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Whether the request carries the app's uapi_key and uapi_secret. */
    protected boolean isApp(Map<String, String> form) {
        return mKey.equals(form.get("uapi_key")) && mSecret.equals(form.get("uapi_secret"));
    }

    /** The JSON answer to a form posted to path. */
    protected abstract String answer(String path, Map<String, String> form) throws Exception;
}

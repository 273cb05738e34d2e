/*
 * Stand-in for the ThingSpeak server, for runs and tests on this machine: an HTTP server on
 * loopback with the one call the app makes, POST /channels.json. It keeps the channels it creates
 * in memory, gives each the next id and a fresh write key and read key. Not the real service.
 */
package thingspeak_standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThingSpeakServer {
    private final HttpServer server;
    // the channels created so far, as answered
    public final List<JSONObject> channels = new ArrayList<>();

    /** Starts serving on loopback; port 0 takes a free one. */
    public ThingSpeakServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/channels.json", this::createChannel);
        server.start();
    }

    /** The address to put in UtilityFunctions.thingspeak_server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void createChannel(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                throw new IllegalArgumentException("POST only");
            }
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (channels) {
                JSONObject channel = new JSONObject()
                        .put("id", channels.size() + 1)
                        .put("name", request.getString("name"))
                        .put("api_keys", new JSONArray()
                                .put(new JSONObject().put("api_key", newKey()).put("write_flag", true))
                                .put(new JSONObject().put("api_key", newKey()).put("write_flag", false)));
                channels.add(channel);
                answer = channel.toString();
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = "{\"error\": \"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }
}

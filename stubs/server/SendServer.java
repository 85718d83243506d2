/*
 * Stand-in for the app's data server, which is outside this code: an HTTP server on loopback
 * that takes what SendActivity posts, answers 400 to a body that is not a JSON object with a
 * "location" object and a "records" array of objects with "id" and "activity", keeps every body it
 * accepted and answers 200 {"ok":true}. It needs org.json on the class path (android-all has it).
 * Run: see README.md.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SendServer {

    private final HttpServer _server;
    private final List<JSONObject> _received = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts listening on the loopback address; port 0 takes a free one.
     */
    public SendServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /**
     * The address to put in the app's SERVER_URL setting.
     */
    public String getUrl() {
        InetSocketAddress address = _server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/send";
    }

    public List<JSONObject> getReceived() {
        return _received;
    }

    public void stop() {
        _server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject json = new JSONObject(body);
                json.getJSONObject("location");
                JSONArray records = json.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    records.getJSONObject(i).getString("id");
                    records.getJSONObject(i).getInt("activity");
                }
                _received.add(json);
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] answer = ("{\"ok\":" + (status == 200) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        SendServer server = new SendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listening: " + server.getUrl());
    }
}

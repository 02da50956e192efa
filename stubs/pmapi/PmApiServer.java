/*
 * Stand-in for the site's pm_api JSON-RPC server (DeviceRegistrar.SERVICE_URL can't be had).
 * It listens on loopback; the app reaches it through the JVM's proxy settings
 * (http.proxyHost, http.proxyPort). It keeps the registered devices and their positions.
 */
package pmapi;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PmApiServer {
    /** Registered devices by registration_id: the params they registered with, and their positions. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PmApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pm_api/", this::handle);
        server.start();
    }

    /** Points the JVM's HTTP at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops the server and points the JVM's HTTP back at the network. */
    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        try {
            JSONObject request = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            response.put("jsonrpc", "2.0").put("id", request.opt("id"));
            String call = exchange.getRequestURI().getPath() + " " + request.optString("method");
            JSONObject params = request.optJSONObject("params");
            String device = params == null ? "" : params.optString("registration_id");
            if (device.isEmpty()) {
                throw new IllegalArgumentException("registration_id is required");
            }
            JSONObject result = new JSONObject().put("registration_id", device);
            if (call.equals("/pm_api/c2dm_registration register")) {
                devices.put(device, params.put("positions", new JSONArray()));
            } else if (call.equals("/pm_api/c2dm_unregistration register")) {
                result.put("removed", devices.remove(device) != null);
            } else if (call.equals("/pm_api/positions_c2dm/ new_position")) {
                JSONObject known = devices.get(device);
                if (known == null) {
                    throw new IllegalArgumentException("unknown device " + device);
                }
                known.getJSONArray("positions").put(new JSONObject()
                    .put("latitude", params.get("latitude")).put("longitude", params.get("longitude")));
                result.put("message", "position " + known.getJSONArray("positions").length() + " saved");
            } else {
                throw new IllegalArgumentException("no method " + call);
            }
            response.put("result", result);
        } catch (JSONException | IllegalArgumentException e) {
            try {
                response.put("error", new JSONObject().put("code", -32000).put("message", e.getMessage()));
            } catch (JSONException impossible) {
                throw new IOException(impossible);
            }
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

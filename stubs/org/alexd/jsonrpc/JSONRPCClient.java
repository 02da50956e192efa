/*
 * Stand-in for the JSON-RPC client library (the library is not served): a JSON-RPC 2.0 call
 * by HTTP POST. The response's result object is returned; its error, or any transport
 * failure, is thrown as JSONRPCException.
 */
package org.alexd.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONRPCClient {
    public enum Versions { VERSION_2 }

    private static final AtomicInteger ids = new AtomicInteger();
    private final String url;
    private int connectionTimeout;
    private int soTimeout;

    private JSONRPCClient(String url) {
        this.url = url;
    }

    /**
     * The version argument is ignored, and every call is sent as JSON-RPC 2.0. The library instead
     * uses the version to choose between its 1.0 and 2.0 request formats.
     */
    public static JSONRPCClient create(String url, Versions version) {
        return new JSONRPCClient(url);
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public JSONObject callJSONObject(String method, JSONObject params) throws JSONRPCException {
        try {
            JSONObject request = new JSONObject().put("jsonrpc", "2.0")
                .put("id", ids.incrementAndGet()).put("method", method).put("params", params);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(soTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new JSONRPCException("HTTP " + code, null);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (in) {
                in.transferTo(body);
            }
            JSONObject response = new JSONObject(body.toString(StandardCharsets.UTF_8));
            if (!response.isNull("error")) {
                throw new JSONRPCException(response.get("error").toString(), null);
            }
            return response.optJSONObject("result");
        } catch (IOException | JSONException e) {
            throw new JSONRPCException(e.getMessage(), e);
        }
    }
}

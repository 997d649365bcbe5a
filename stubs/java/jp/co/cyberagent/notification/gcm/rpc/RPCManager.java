/*
 * Small working replacement for the push-notification SDK's RPCManager
 * (jp.co.cyberagent.notification.gcm), which no registry serves: makes JSON-RPC 2.0 calls for one
 * user to the push server (PUSH_URL) on a thread of its own, and gives the answer to the listener
 * on the main thread.
 */
package jp.co.cyberagent.notification.gcm.rpc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

public class RPCManager {

    public static final String PUSH_URL = "http://push.melvoza.jp/rpc";

    private final String mUserId;

    public RPCManager(Context context, String userId) {
        mUserId = userId;
    }

    /** Calls the method with the params and the user's id; the listener may be null. */
    public <T> void call(final String method, final Map<String, Object> params, final Class<T> resultType,
            final RequestListener<T> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = post(method, params, resultType);
                    if (listener != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(result);
                            }
                        });
                    }
                } catch (final Exception e) {
                    if (listener != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(e);
                            }
                        });
                    }
                }
            }
        }, "RPCManager-" + method).start();
    }

    @SuppressWarnings("unchecked")
    private <T> T post(String method, Map<String, Object> params, Class<T> resultType) throws IOException {
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("jsonrpc", "2.0");
        request.put("id", 1);
        request.put("method", method);
        Map<String, Object> withUser = new LinkedHashMap<String, Object>(params);
        withUser.put("userId", mUserId);
        request.put("params", withUser);

        HttpURLConnection connection = (HttpURLConnection) new URL(PUSH_URL).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.encode(request).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + PUSH_URL);
            }
            Map<String, Object> response;
            try (InputStream in = connection.getInputStream()) {
                response = JSON.decode(in);
            }
            Map<String, Object> error = (Map<String, Object>) response.get("error");
            if (error != null) {
                throw new IOException(method + ": " + error.get("message"));
            }
            Object result = response.get("result");
            return result == null || resultType == Void.class ? null : (T) new JSON().convert(result, resultType);
        } finally {
            connection.disconnect();
        }
    }
}

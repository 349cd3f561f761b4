/*
 * Runs each request on a cached thread pool, where a blocking HTTP POST sends the JSON body and
 * the reply is parsed. The outcome is then posted to a handler on the main looper, so callbacks
 * never run on the worker thread. The server address is read on the calling thread when the
 * request is made.
 */
package sh.lilith.lilithchat.common.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sh.lilith.lilithchat.sdk.SdkState;

/**
 * Posts JSON requests to the chat server whose address the host set, off the main thread. A reply
 * carries result (0 = ok) and info; a network failure or an unreadable reply is result -1.
 */
public class ApiClient {
    /**
     * Stands for an I/O or parse failure, and also for a parsed reply that has no result field.
     */
    public static final int RESULT_NETWORK_ERROR = -1;

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void request(final String path, final String json, final ApiCallback callback) {
        // Read before the thread hop, so a queued request keeps the address that was current when
        // it was made.
        final String address = SdkState.getInstance().getServerAddress();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                String info;
                try {
                    // Address and path are joined with no separator added, so each path must bring
                    // its own leading slash.
                    reply = new JSONObject(post(address + path, json));
                    info = reply.optString("info");
                } catch (IOException | JSONException e) {
                    info = e.toString();
                }
                final JSONObject response = reply;
                // A reply that parsed but lacks result also counts as -1.
                final int result = reply != null ? reply.optInt("result", RESULT_NETWORK_ERROR) : RESULT_NETWORK_ERROR;
                final String message = info;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response, result, message);
                    }
                });
            }
        });
    }

    private static String post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits 5 s to connect and 10 s for each read; a timeout surfaces as an IOException
            // and so as result -1.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();

            // HttpURLConnection throws here on an HTTP error status, so such replies also end as
            // network errors.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}

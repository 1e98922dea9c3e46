/*
 * Bound service that fetches an app's configuration JSON: requestAppConfig runs an HTTP GET on a
 * new thread and posts the outcome to the handler on the main looper. Cancelling the returned
 * WebRequest does not stop the GET; it only makes the posted callback choose onFail.
 */
package de.ixlavan.sophia.service.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.service.LocalServiceBinder;
import de.ixlavan.sophia.util.ResourceUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the server (AppState.getServerURL) off the main thread; answers on the main looper.
 */
public class WebService extends Service {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    public WebRequest requestAppConfig(final ResultHandler handler, final String packageName, final String versionName, final String langCode) {
        final WebRequest request = new WebRequest();
        final String serverURL = AppState.getServerURL(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    // Each value is URL-encoded as UTF-8; an encoding, network, HTTP status or
                    // JSON error leaves result null, which later becomes onFail.
                    result = new JSONObject(get(serverURL + "/config.json?package=" + URLEncoder.encode(packageName, "UTF-8")
                            + "&version=" + URLEncoder.encode(versionName, "UTF-8") + "&lang=" + URLEncoder.encode(langCode, "UTF-8")));
                } catch (Exception ignored) { // reported as a failure
                }

                final JSONObject answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, so a request cancelled even while the GET
                        // was running never reaches onResult.
                        if (answer == null || request.isCanceled()) {
                            handler.onFail(request);
                        } else {
                            handler.onResult(request, answer);
                        }
                    }
                });
            }
        }, "WebRequest").start();

        return request;
    }

    private static String get(String url) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Only 200 succeeds; any other status, even another 2xx code, throws and ends as a
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // readText closes the stream, and the finally block disconnects whether reading
            // succeeded or threw.
            return ResourceUtil.readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}

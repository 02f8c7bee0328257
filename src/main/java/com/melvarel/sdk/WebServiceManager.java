/*
 * Sends signed HTTP requests to the platform. sendEvent serializes the event on the caller's
 * thread and posts the request to the shared executor; getInAppContents runs on the caller's
 * thread. Both go through request, which builds the URL from settings.url, adds a bearer token,
 * and returns the UTF-8 body of a 200 answer or null.
 */
package com.melvarel.sdk;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the platform. Every request is signed with a Json Web Token of the settings' keys.
 */
class WebServiceManager {

    /**
     * The one thread that the requests run on, in the order they are made.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    CryptographyHelper getCryptographyHelper() {
        return new CryptographyHelper();
    }

    /**
     * Posts the event to the platform off the main thread; a failure is logged.
     *
     * @param context The context of the caller
     * @param event The event to send
     */
    void sendEvent(Context context, SMEvent event) {
        // The event is turned into JSON before it is queued, so later changes to the object are
        // not sent.
        final String body = new Gson().toJson(event);
        executor.execute(() -> request("POST", "/events", body));
    }

    /**
     * Asks the platform for the in-app contents. Not to be called on the main thread.
     *
     * @param since The time of the last fetch, 0 for all
     * @return The JSON array of the contents' payloads, or null on failure
     */
    String getInAppContents(long since) {
        // Blocks until the answer arrives. InAppContentManager.fetch calls it from a task that is
        // already on the executor.
        return request("GET", "/inappcontents?since=" + since, null);
    }

    private String request(String method, String path, String body) {
        SMSettings settings = getSMManager().getSettings();
        // Without settings or a URL nothing is sent and null is returned, so events made before
        // start are dropped.
        if (settings == null || settings.url == null) {
            SMLog.d("SM_SDK", "SMManager is not started, no request is sent");
            return null;
        }
        String url = settings.url + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A new token is made for each request from the full URL and method, signed with the
            // settings' private key and client id.
            connection.setRequestProperty("Authorization", "Bearer " + getCryptographyHelper().getJsonWebToken(settings.privateKey, settings.clientId, url, method));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Any code other than 200, including other 2xx codes, counts as a failure.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                SMLog.d("SM_SDK", method + " " + url + " answered " + code);
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the answer in reads of up to 4096 bytes until read returns -1 at the end
                // of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Request " + method + " " + url + " failed", e);
            return null;
        } finally {
            // disconnect runs on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

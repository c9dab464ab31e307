/*
 * Runs each HTTP request on a new background thread with HttpURLConnection and hands the outcome
 * to the main thread through a Handler. get and post both go through request, which leaves the
 * body string null on any non-2xx status or any exception; that null is what chooses
 * onRestResultFailed over onRestResultSuccess. Requests share no state, and when several run at
 * once their callbacks may arrive in any order.
 */
package com.lorsalia.schs.restapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Calls to the cloud. Each request runs on a thread of its own and returns at once. The listener,
 * which may be null, is called on the main thread: the callers go on from there with Bluetooth
 * connections, handlers and an AsyncTask, as they do from the UI.
 */
public class RestUtils {

    private static final String TAG = RestUtils.class.getSimpleName();

    /**
     * Set separately for connecting and for reading, so one request can take longer than this in
     * total.
     */
    private static final int TIMEOUT = 15000; //milli seconds

    public interface RestResultListener {
        /** A 2xx answer, with its body ("" when empty). */
        void onRestResultSuccess(String body);

        /** Any other answer, or no answer. */
        void onRestResultFailed();
    }

    public static void get(String url, RestResultListener listener) {
        // A null body means no output stream is opened and no Content-Type header is sent.
        request("GET", url, null, listener);
    }

    /**
     * Sends json as the body, with Content-Type application/json.
     */
    public static void post(String url, String json, RestResultListener listener) {
        request("POST", url, json, listener);
    }

    private static void request(final String method, final String url, final String json,
                                final RestResultListener listener) {
        // A new thread for every call, with no pool and no limit on how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a 2xx answer is read in full; null then marks failure.
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod(method);
                    // An empty json string still counts as a body: it sets the header and writes
                    // zero bytes.
                    if (json != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream out = connection.getOutputStream();
                        out.write(json.getBytes("UTF-8"));
                        out.close();
                    }
                    // Integer division groups the status by its first digit: 204 gives 2 and
                    // succeeds, while 304 gives 3 and fails.
                    if (connection.getResponseCode() / 100 == 2) {
                        // "\\A" makes the whole answer one token.
                        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                        // An empty stream has no token, so success always carries a non-null
                        // string.
                        body = scanner.hasNext() ? scanner.next() : "";
                        scanner.close();
                    } else {
                        Log.w(TAG, method + " " + url + " answered " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, method + " " + url + " failed", e);
                }

                // body is assigned more than once, so a final copy is needed before the anonymous
                // Runnable can capture it.
                final String result = body;
                if (listener != null) {
                    // The Handler is bound to the main looper, so the listener runs on the UI
                    // thread after this worker thread has posted the result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                listener.onRestResultSuccess(result);
                            } else {
                                listener.onRestResultFailed();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}

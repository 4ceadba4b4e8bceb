/*
 * Runs one form POST off the main thread and hands the response body to a listener on the main
 * thread; the constructor's map becomes the request body, the first URL passed to execute is the
 * target, and the listener gets null for any failure.
 */
package com.aldatia.serverutil;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/** POSTs a form-encoded map to the URL given to execute; the result is the body, null on failure. */
public class HttpPostAsyncTask extends AsyncTask<String, Void, String> {
    private static final int TIMEOUT_MS = 15000;

    public interface OnPostFinishedListener {
        void onPostFinished(String result);
    }

    private final Map<String, String> data;
    private final OnPostFinishedListener listener;

    public HttpPostAsyncTask(Map<String, String> data, OnPostFinishedListener listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Example: the entry "a b" to "x&y" encodes as a+b=x%26y; pairs follow the map's
                // own iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "utf-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try {
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("utf-8"));
                out.close();
                // The whole body is read as one token; an empty body or an error status throws
                // here and is returned as null.
                return new Scanner(conn.getInputStream(), "utf-8").useDelimiter("\\A").next();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onPostFinished(result);
        }
    }
}

/*
 * Runs one suggestion request per execute. doInBackground builds the query URL from the first
 * argument, reads the whole response and turns element 1 of the JSON array into a String array.
 * onPostExecute then passes a non-null result to the subclass's onResult. Failures become null
 * inside doInBackground, which keeps onResult from running.
 */
package com.velraria.suggest;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches search suggestions for a text off the UI thread and hands them to onResult on the UI
 * thread. The service answers in the OpenSearch suggestions form: [query, [s1, s2, ...]]. On a
 * network or parse failure the error is logged and onResult is not called.
 */
public abstract class TextSearchTask extends AsyncTask<String, Void, String[]> {

    private static final String SUGGEST_URL =
            "http://suggestqueries.google.com/complete/search?client=firefox&q=";

    public abstract void onResult(String[] result);

    @Override
    protected String[] doInBackground(String... texts) {
        HttpURLConnection connection = null;
        try {
            // Only texts[0] is used. URLEncoder turns spaces into plus signs and other non-ASCII
            // text into UTF-8 percent escapes.
            URL url = new URL(SUGGEST_URL + URLEncoder.encode(texts[0], "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            // Allows five seconds each to connect and to read. A timeout throws and ends as a
            // logged failure.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // A response with no element 1, or one that isn't an array there, throws and gives
            // null. An empty suggestion list gives an empty array, which still reaches onResult.
            JSONArray suggestions = new JSONArray(body.toString("UTF-8")).getJSONArray(1);
            String[] result = new String[suggestions.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = suggestions.getString(i);
            }
            return result;
        } catch (Exception e) {
            Log.e("TextSearchTask", "suggestions failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (result != null) {
            onResult(result);
        }
    }
}

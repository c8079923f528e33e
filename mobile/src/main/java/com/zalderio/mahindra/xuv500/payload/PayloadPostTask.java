package com.zalderio.mahindra.xuv500.payload;

import android.os.AsyncTask;

import com.zalderio.mahindra.xuv500.greendreiveutils.ALog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts the form fields it is given to its URL on a background thread and hands the JSON reply to
 * the listener on the main thread. The listener gets null when the post fails or the reply is not
 * a JSON object. A cancelled task does not call the listener.
 */
public class PayloadPostTask extends AsyncTask<List<NameValuePair>, Void, JSONObject> {

    private static final String LOG_TAG = "PayloadPostTask";

    private final TaskListener listener;
    private final String url;
    private final boolean interactive;

    /**
     * @param listener    receives the reply
     * @param url         the service address
     * @param interactive true when a screen waits on the reply (history, rank): the post then
     *                    gives up after 15 s instead of the 60 s allowed to background syncs
     */
    public PayloadPostTask(TaskListener listener, String url, boolean interactive) {
        this.listener = listener;
        this.url = url;
        this.interactive = interactive;
    }

    @Override
    protected JSONObject doInBackground(List<NameValuePair>... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params[0]) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            int timeout = interactive ? 15000 : 60000;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ALog.logError(LOG_TAG, "HTTP " + connection.getResponseCode() + " from " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            ALog.logError(LOG_TAG, String.valueOf(e.getMessage()), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        listener.onResponse(response);
    }

    /**
     * Receives the service's reply.
     */
    public interface TaskListener {
        /**
         * @param response the reply, or null when the post failed
         */
        void onResponse(JSONObject response);
    }
}

/*
 * Sends one POST request on its own thread and hands the answer back on the main thread. A
 * subclass supplies the path. execute() builds the URL from a stored base, and post() writes
 * mDataToPost and reads the whole answer. The text is stored in mResult before observers are told,
 * so update() can read it with getmResult(). Every failure comes back as text built by error(),
 * never as an exception.
 */
package com.draledex.lib.comm.ObservableTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.studilib.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Observable;

/**
 * One request to the server, sent off the main thread. When it ends, the observers are notified
 * on the main thread with the request code as the argument, and getmResult() holds the answer, or
 * a {"ERROR": "..."} text for any failure.
 */
public abstract class AbstractObservableTask extends Observable {

    /**
     * Key of the default SharedPreferences that overrides R.string.forum_server_url.
     */
    public static final String PREF_SERVER_URL = "forum_server_url";
    protected final Context mContext;
    protected final int mRequestCode;
    protected final String mDataToPost;
    protected final String mId;
    private String mResult;

    protected AbstractObservableTask(final Context context, final int requestCode, final String dataToPost, final String id) {
        // The application context is kept so that a running request holds no Activity.
        mContext = context.getApplicationContext();
        mRequestCode = requestCode;
        mDataToPost = dataToPost;
        mId = id;
    }

    /**
     * The path of the request under the server's base URL.
     */
    protected abstract String getPath();

    protected void execute() {
        // getPath() is appended to the stored base with no separator. For example, a base ending
        // in "/" plus "forum/105?id=42" gives the full URL.
        final String url = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREF_SERVER_URL, mContext.getString(R.string.forum_server_url)) + getPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each execute() starts a new thread. mResult is set before the notification is
                // posted, so observers always find it filled.
                mResult = post(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // notifyObservers does nothing unless setChanged was called first, and it
                        // clears the flag again.
                        setChanged();
                        notifyObservers(mRequestCode);
                    }
                });
            }
        }).start();
    }

    private String post(final String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Writing a body makes HttpURLConnection send a POST. A null mDataToPost sends an
            // empty body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write((mDataToPost == null ? "" : mDataToPost).getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as success. A 201 gives {"ERROR":"HTTP 201"} and a 404 gives
            // {"ERROR":"HTTP 404"}.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return error("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            // Connect and read timeouts (10 s and 20 s), a bad URL and I/O errors all end here.
            return error(e.toString());
        }
    }

    private static String error(final String message) {
        // Gson escapes the message, so quotes in it still give valid JSON that starts with
        // {"ERROR":.
        JsonObject error = new JsonObject();
        error.addProperty("ERROR", message);
        return error.toString();
    }

    public String getmDataToPost() {
        return mDataToPost;
    }

    /**
     * null until the request has ended.
     */
    public String getmResult() {
        return mResult;
    }

    public String getmId() {
        return mId;
    }
}

/*
 * Starts a local forum server process for the tests, builds question JSON in the form the app
 * reads, and drives the Robolectric main looper. The constructor writes the questions to a temp
 * file, reserves a port, starts the script and stores the server address in the app's preferences,
 * so an activity built afterwards talks to it. close stops the process. waitFor runs the looper in
 * small steps while requests finish on real threads.
 */
package com.draledex.lib.ui.forum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draledex.lib.utils.UtilDate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/forum_server.py on a free 127.0.0.1 port with the given questions, and points the
 * app at it through its SharedPreferences setting.
 */
class ForumServer implements AutoCloseable {
    private final Process mProcess;

    ForumServer(JsonArray questions) throws Exception {
        // The script receives this file's path and reads the questions as UTF-8 JSON text.
        File data = File.createTempFile("questions", ".json");
        Files.write(data.toPath(), questions.toString().getBytes("UTF-8"));
        int port;
        // Binding port 0 lets the system pick a free port, which is read and then released for the
        // script to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mProcess = new ProcessBuilder("python3", "stubs/forum_server.py", String.valueOf(port), data.getPath(), "moi")
                .redirectErrorStream(true).start();
        // Blocks until the process writes its first output line, so no request is sent before the
        // script has started printing; stderr is merged in, so an error line also ends the wait.
        new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
        // commit writes synchronously, so the setting is in place before the caller builds an
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("forum_server_url", "http://127.0.0.1:" + port + "/").commit();
    }

    /**
     * Question n, updated n minutes before the others' start, so a higher n is older.
     */
    static JsonObject question(int n, String title) {
        // Each step of n takes one minute off the base time: question 1 is one minute before it,
        // question 3 three minutes.
        String date = UtilDate.getIsoForApiFromTimeStamp(String.valueOf(1772359200000L - n * 60000L), null);
        // Score is n, and the Body's \n is a JSON escape that becomes a real newline after
        // parsing; the title is inserted unescaped.
        return JsonParser.parseString("{\"Id\": " + n + ", \"Title\": \"" + title + "\", \"Body\": \"Corps\\nde " + title
                + "\", \"Tags\": \"Java;Android\", \"CreationDate\": \"" + date + "\", \"UpdateDate\": \"" + date
                + "\", \"Score\": " + n + ", \"ViewCount\": 0, \"AnswersCount\": 1, \"mIsHandled\": false,"
                + " \"category\": {\"id\": 4, \"code\": \"Cours\"}, \"OwnerUser\": {\"pseudo\": \"alice\", \"isInterne\": false}}").getAsJsonObject();
    }

    static JsonArray questions(int count) {
        JsonArray questions = new JsonArray();
        // Ids and titles run from 1 up, so the list's newest-first order matches this order.
        for (int n = 1; n <= count; n++) {
            questions.add(question(n, "Sujet " + n));
        }
        return questions;
    }

    /**
     * Runs the main looper, whose clock moves on a little each turn, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is in real time because the looper clock is virtual and moves only when idled.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling advances the virtual clock by 20 ms and runs what became due, and the real
            // sleep lets server calls on other threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // One more turn after success runs what the change posted; with an always-true condition,
        // waitFor is just this single turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * What pulling the list down does: runs the refresh layout's listener.
     */
    static void pullToRefresh(SwipeRefreshLayout refresh) throws Exception {
        // The listener field is private, so it is read by reflection; getDeclaredField throws
        // NoSuchFieldException if SwipeRefreshLayout has no field by that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Override
    public void close() throws Exception {
        mProcess.destroy();
        // Waiting for the exit frees the port before the next test starts its own server.
        mProcess.waitFor();
    }
}

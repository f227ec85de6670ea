/*
 * Exercises MyTimer's time tracking under Robolectric by reading what it writes into the default
 * SharedPreferences as JSON arrays under a global key and a course key. Each test lets a span grow
 * with short sleeps, then calls stopTracking or reportTimerCourses and inspects the stored
 * entries. The tests cover several cases: spans from the same day merging into one entry, course
 * reports with their ids and creation time, idle callbacks not adding time, reset leaving nothing
 * to store, and a ninety-minute idle dialog on the forum screen.
 */
package com.draledex.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.draledex.R;
import com.draledex.lib.ui.forum.ForumActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyTimerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    @Before
    public void startSpan() {
        // The return value is ignored. The call is made only for its effect on MyTimer before
        // every test, and the timings asserted later count from calls like this one.
        MyTimer.getDuration();
    }

    private JsonArray stored(String key) {
        // A missing key reads as "[]", so callers get an empty array of size 0 rather than a parse
        // failure.
        return JsonParser.parseString(mPrefs.getString(key, "[]")).getAsJsonArray();
    }

    @Test
    public void stopsOnOneDayMergeAndAnotherDayStaysApart() throws Exception {
        // Seeds one entry with time 500 for a day other than today. commit writes synchronously,
        // so MyTimer sees it on the next call.
        mPrefs.edit().putString("tracking.global.json.array", "[{\"time\": 500, \"date\": \"2026-01-02T08:00:00.000Z\"}]").commit();
        Thread.sleep(30);
        MyTimer.stopTracking(mContext);
        // A stop leaves getDuration at 0, yet the next sleep and stop still add time to today's
        // entry.
        assertEquals(0, MyTimer.getDuration());
        Thread.sleep(30);
        MyTimer.stopTracking(mContext);

        JsonArray global = stored("tracking.global.json.array");
        // There are two entries, not three, because both stops fall on today's date and merge into
        // one entry, while the seeded entry stays first with its 500 unchanged.
        assertEquals(2, global.size());
        assertEquals(500, global.get(0).getAsJsonObject().get("time").getAsLong());
        JsonObject today = global.get(1).getAsJsonObject();
        // The entry holds at least 60 ms because both 30 ms sleeps are added to this one entry.
        assertTrue(today.get("time").getAsLong() >= 60);
        String now = UtilDate.getIsoForApiFromTimeStamp(String.valueOf(System.currentTimeMillis()), mContext);
        // Only the first 10 characters are compared, which is the date part of the ISO strings, so
        // the time of day cannot fail the check.
        assertEquals(now.substring(0, 10), today.get("date").getAsString().substring(0, 10));
    }

    @Test
    public void aCourseReportStoresItsSpanFromItsStart() throws Exception {
        long start = System.currentTimeMillis();
        MyTimer.getDuration();
        Thread.sleep(30);
        MyTimer.reportTimerCourses(mContext, true, "7", "8", "9");

        JsonObject report = stored("tracking.courses.json.array").get(0).getAsJsonObject();
        long duration = report.get("duree").getAsLong();
        assertTrue(duration >= 30);
        // The ids are passed as strings and read back from the JSON as integers.
        assertEquals(7, report.get("ressource_id").getAsInt());
        assertEquals(8, report.get("ressource_object_id").getAsInt());
        assertEquals(9, report.get("ressource_version_id").getAsInt());
        long dateCreate = Long.parseLong(UtilDate.getTimeStampStringFromIsoServer(report.get("date_create").getAsString(), mContext));
        // The creation time must fall between the span's start and one second after it.
        assertTrue(dateCreate >= start && dateCreate <= start + 1000);
        // A course report also adds its span to the global entry, so the global time is at least
        // the reported duree.
        assertTrue(stored("tracking.global.json.array").get(0).getAsJsonObject().get("time").getAsLong() >= duration);
    }

    @Test
    public void aCourseSpanIsStoredOnceAndTheIdleTimeNever() throws Exception {
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the idle callback for this Activity with the same three ids the reports use.
        MyTimer.initDisconnectCallback(reader, true, "7", "8", "9");
        long start = System.currentTimeMillis();
        MyTimer.getDuration();
        Thread.sleep(30);
        MyTimer.reportTimerCourses(mContext, false, "7", "8", "9");
        Thread.sleep(30);
        // Runs the idle callback directly instead of waiting for it. It stores its own course
        // entry.
        MyTimer.disconnectCallbackIdle.run();
        MyTimer.reportTimerCourses(mContext, false, "7", "8", "9");

        long elapsed = System.currentTimeMillis() - start;
        JsonArray courses = stored("tracking.courses.json.array");
        // Three entries are stored: the first report, the idle callback, and the report made after
        // it.
        assertEquals(3, courses.size());
        assertTrue(courses.get(0).getAsJsonObject().get("duree").getAsLong() >= 30);
        assertTrue(courses.get(1).getAsJsonObject().get("duree").getAsLong() >= 30);
        // The report right after the idle callback stores 0, so the idle time is not counted a
        // second time.
        assertEquals(0, courses.get(2).getAsJsonObject().get("duree").getAsLong());
        long total = 0;
        for (int i = 0; i < 3; i++) {
            total += courses.get(i).getAsJsonObject().get("duree").getAsLong();
        }
        // A total no larger than the wall-clock time since start shows that no span was counted
        // twice.
        assertTrue(total <= elapsed);
        assertTrue(stored("tracking.global.json.array").get(0).getAsJsonObject().get("time").getAsLong() >= 60);
    }

    @Test
    public void afterAResetStoppingStoresNothing() {
        // After reset, stopTracking writes nothing, so stored() falls back to its empty array.
        MyTimer.getInstance().reset();
        MyTimer.stopTracking(mContext);
        assertEquals(0, stored("tracking.global.json.array").size());
    }

    @Test
    public void ninetyIdleMinutesShowTheDialogAndStoreTheSpan() throws Exception {
        // Setting up ForumActivity arms its idle timeout on the paused main looper.
        Robolectric.buildActivity(ForumActivity.class).setup();
        Thread.sleep(30);
        // idleFor advances the looper clock without real waiting, and at 89 minutes the timeout
        // has not fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89));
        assertEquals(null, ShadowDialog.getLatestDialog());
        // One more minute reaches 90, which fires the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // By the time the dialog shows, the span has already been written as one global entry.
        assertEquals(1, stored("tracking.global.json.array").size());
        // Cancelling hides the dialog and re-arms the timeout, so another 90 minutes shows a new
        // dialog.
        dialog.findViewById(R.id.cancel_disconnect).performClick();
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }
}

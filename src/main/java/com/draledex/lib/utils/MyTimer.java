/*
 * Measures time spent in the app as spans between timestamps held in static fields, and appends
 * each span as a JSON record to one of two arrays in the default SharedPreferences. One is a
 * global session log; the other is a course log tagged with resource ids. mLast marks the start of
 * the open span: getDuration closes it and starts a new one, while getCurrentDuration reads it
 * without moving mLast. stopTracking saves the open span, passes the global log to TrackerService
 * and sets a stop flag, so the next getDuration returns 0 and restarts from now. An idle Runnable
 * on a Handler fires after 90 minutes unless resetDisconnectTimer reposts it, and shows a blocking
 * dialog whose button resumes tracking.
 */
package com.draledex.lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.draledex.R;
import com.draledex.lib.services.stats.TrackerService;

import java.sql.Timestamp;
import java.util.Calendar;

public class MyTimer {
    /**
     * Creating the instance here runs the private constructor during class initialisation.
     * mCurrent and mLast have no initialisers of their own, so the constructor's values are kept.
     * Adding an initialiser to either would overwrite them afterwards.
     */
    private static final MyTimer INSTANCE = new MyTimer();
    private static Timestamp mCurrent;
    private static Timestamp mLast;
    /**
     * Set by stopTracking and cleared only by the next getDuration call, which then returns 0.
     */
    private static boolean mStopTracking = false;
    /**
     * End of the span last stored as course time, which is later than mLast when no global report
     * moved mLast since.
     */
    private static Timestamp mLastCourseReport;
    /**
     * 90 × 60 × 1000 = 5,400,000 ms.
     */
    private static final long DISCONNECT_TIMEOUT =  90 * 60 * 1000; // 90 min idle and show dialog if activity is open
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * the idle callback runs on that thread.
     */
    private static Handler disconnectHandler = new Handler();
    /**
     * Null until initDisconnectCallback runs, which must happen before resetDisconnectTimer posts
     * it.
     */
    public static Runnable disconnectCallbackIdle;

    private MyTimer(){
        mCurrent = new Timestamp(System.currentTimeMillis());
        mLast = new Timestamp(System.currentTimeMillis());
    }
    public static MyTimer getInstance(){
        return INSTANCE;
    }

    /**
     * Returns the milliseconds since mLast and moves mLast to now. For example, with mLast at
     * 10:00:00 and a call at 10:05:00, it returns 300000. After reset or stopTracking it returns 0
     * and only restarts the span.
     */
    public static long getDuration() {
        long diff ;
        if (mLast != null && !mStopTracking) {
            mCurrent = new Timestamp(System.currentTimeMillis());
            diff = mCurrent.getTime() - mLast.getTime();
            mLast = new Timestamp(System.currentTimeMillis());
        }else {
            mStopTracking = false;
            diff = 0;
            mLast = new Timestamp(System.currentTimeMillis());
        }
        return diff;
    }

    /**
     * This does not read the clock, so every caller sets mCurrent to now first. After reset there
     * is no span, and it returns 0.
     */
    public static long getCurrentDuration() {
        return mLast == null ? 0 : mCurrent.getTime() - mLast.getTime();
    }

    /**
     * After this, getCurrentDuration returns 0, and the next getDuration returns 0 while starting
     * a fresh span.
     */
    public void reset(){
        mLast = null;
    }

    public static void stopTracking(Context context){
        // mCurrent is set first so the saved span ends now, and it is saved before
        // concatGlobalTimes so the last span is included. The flag is set last.
        mCurrent = new Timestamp(System.currentTimeMillis());
        saveSessionTimer(getCurrentDuration(), context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TrackerService.concatGlobalTimes(prefs, context);
        mStopTracking = true;
    }

    public static void saveSessionTimer(long duration, Context context) {
        // A zero span adds no record, so a reset or stopped timer leaves the log unchanged. The
        // whole array is read, appended to, and written back with a synchronous commit.
        if (duration != 0) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            String globalTimesJson = prefs.getString("tracking.global.json.array", "");
            JsonArray globalTimes;
            JsonElement globalTimersUnit = createJsonElementForGlobalReport(duration, context);
            if (!globalTimesJson.equals("")) {
                globalTimes = new JsonParser().parse(globalTimesJson).getAsJsonArray();
                globalTimes.add(globalTimersUnit);
            } else {
                globalTimes = new JsonArray();
                globalTimes.add(globalTimersUnit);
            }
            editor.putString("tracking.global.json.array", globalTimes.toString()).commit();
            Log.e("saveSessionTimer", globalTimes.toString());
        }
    }

    /**
     * duration is in milliseconds, from every caller here.
     */
    private static JsonElement createJsonElementForGlobalReport(long duration, Context context) {

        // The date is the moment of saving, that is, the end of the span.
        String dateCreate = UtilDate.getIsoForApiFromTimeStamp(String.valueOf(System.currentTimeMillis()), context);
        String jsonOut = "{\"time\": " +
                duration +
                ", \"date\": \"" +
                dateCreate + "\"}";

        return new JsonParser().parse(jsonOut);
    }

    public static void initDisconnectCallback(final Activity activity, final boolean isTrack, final String ecoleUserDeviceId, final String ressourceObjecId, final String ressourceVersionId){
        // Only builds the callback; nothing is scheduled until resetDisconnectTimer posts it.
        disconnectCallbackIdle = new Runnable() {
            @Override
            public void run() {
                // If the activity is gone, nothing happens and tracking is not stopped.
                if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
                    dialog.setContentView(R.layout.inactivity_detected_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    Button cancelBtn = dialog.findViewById(R.id.cancel_disconnect);
                    dialog.show();
                    // Course time is reported before stopTracking, because once the stop flag is
                    // set the course record would be stored as 0.
                    if (isTrack) {
                        mCurrent = new Timestamp(System.currentTimeMillis());
                        reportCoursesTimer(getCurrentDuration(), activity.getApplicationContext(), ecoleUserDeviceId, ressourceObjecId, ressourceVersionId);
                    }
                    stopTracking(activity);

                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With the stop flag set, this returns 0, clears the flag and moves
                            // mLast to now, so the idle time is never counted. The idle timer is
                            // then re-armed.
                            getDuration();
                            resetDisconnectTimer();
                            dialog.cancel();
                        }
                    });
                }
            }
        };
    }

    public static void resetDisconnectTimer(){
        // Removing first keeps at most one pending post, so each call pushes the deadline to 90
        // minutes from now.
        disconnectHandler.removeCallbacks(disconnectCallbackIdle);
        disconnectHandler.postDelayed(disconnectCallbackIdle, DISCONNECT_TIMEOUT);
    }

    public static void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallbackIdle);
    }

    public static void reportTimerCourses(Context context, boolean isGlobalReport, String idEcoleUserDevice, String idRessourceOjb, String idRessourceVersion ){
        // Cancels the idle callback so it cannot fire after this report; callers must re-arm it
        // with resetDisconnectTimer.
        stopDisconnectTimer();
        mCurrent = new Timestamp(System.currentTimeMillis());
        reportCoursesTimer(getCurrentDuration(), context, idEcoleUserDevice, idRessourceOjb, idRessourceVersion);
        // getDuration stores the span since mLast in the global log and moves mLast to now, so the
        // next report starts here. If tracking was stopped it yields 0 and nothing is stored.
        if(isGlobalReport)
            saveSessionTimer(getDuration(), context);
    }

    private static void reportCoursesTimer(long duration, Context context, String idEcoleUserDevice, String idRessourceOjb, String idRessourceVersion) {
            // duration runs from mLast to mCurrent. The stopped period is no course time, so while
            // tracking is stopped 0 is stored, and a span already stored as course time is left out.
            if (mStopTracking) {
                duration = 0;
            } else if (mLastCourseReport != null && mLast != null && mLastCourseReport.after(mLast)) {
                // Example: mLast is 10:00 and a course report at 10:10 stores 10 minutes without a
                // global report. A second course report at 10:15 then stores only 5 minutes,
                // measured from the 10:10 mark.
                duration = mCurrent.getTime() - mLastCourseReport.getTime();
            }
            // Updated even when 0 was stored, so the next course report starts here.
            mLastCourseReport = mCurrent;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            String coursesTimesJson = prefs.getString("tracking.courses.json.array", "");
            JsonArray coursesTimes;
            JsonElement coursesTimersUnit = createJsonElementCoursesReport(duration, idEcoleUserDevice, idRessourceOjb, idRessourceVersion, context);
            if (!coursesTimesJson.equals("")) {
                coursesTimes = new JsonParser().parse(coursesTimesJson).getAsJsonArray();
                coursesTimes.add(coursesTimersUnit);
            } else {
                coursesTimes = new JsonArray();
                coursesTimes.add(coursesTimersUnit);
            }
            // Unlike the global log, this write is asynchronous.
            editor.putString("tracking.courses.json.array", coursesTimes.toString()).apply();
            Log.e("reportCoursesTimer", coursesTimes.toString());
    }

    private static JsonElement createJsonElementCoursesReport(long duration, String idEcoleUserDevice, String idRessourceOjb, String idRessourceVersion, Context context) {

        // date_create is now minus the duration, the start of the span. For example, 60000 ms
        // reported at 10:01 gives 10:00.
        String dateCreate = UtilDate.getIsoForApiFromTimeStamp(String.valueOf(Calendar.getInstance().getTimeInMillis() - duration), context);
        String jsonOut = "{\"duree\": " +
                duration +
                ", \"ecole_user_device_id\": " +
                "0" +
                ", \"ressource_id\": " +
                idEcoleUserDevice +
                ", \"ressource_object_id\": " +
                idRessourceOjb +
                ", \"ressource_version_id\": " +
                idRessourceVersion +
                ", \"date_create\": \"" +
                dateCreate + "\"}";
        return new JsonParser().parse(jsonOut);
    }
}

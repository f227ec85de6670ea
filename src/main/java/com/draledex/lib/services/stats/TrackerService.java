package com.draledex.lib.services.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackerService {

    private static final String GLOBAL_TIMES = "tracking.global.json.array";

    private TrackerService() {
    }

    /**
     * Merges the entries of the global times that fall on the same day (the date part of their
     * "date") into one entry, dated as the first of them, whose "time" is their sum.
     */
    public static void concatGlobalTimes(SharedPreferences prefs, Context context) {
        String globalTimesJson = prefs.getString(GLOBAL_TIMES, "");
        if (globalTimesJson.equals("")) {
            return;
        }
        Map<String, JsonObject> days = new LinkedHashMap<>();
        for (JsonElement element : JsonParser.parseString(globalTimesJson).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            String day = entry.get("date").getAsString().substring(0, 10);
            JsonObject sameDay = days.get(day);
            if (sameDay == null) {
                days.put(day, entry);
            } else {
                sameDay.addProperty("time", sameDay.get("time").getAsLong() + entry.get("time").getAsLong());
            }
        }
        JsonArray merged = new JsonArray();
        for (JsonObject entry : days.values()) {
            merged.add(entry);
        }
        prefs.edit().putString(GLOBAL_TIMES, merged.toString()).commit();
    }
}

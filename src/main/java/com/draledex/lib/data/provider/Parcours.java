/*
 * Reads one parcours row from CourseProvider into a plain object that holds its title, code and id
 * as strings.
 */
package com.draledex.lib.data.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Parcours {
    public String mTitle;
    public String mCode;
    public String mDbId;

    public static class ParcoursM {
        public static final Uri CONTENT_URI = CourseProvider.contentUri("parcours");

        /**
         * null when no parcours has this id.
         */
        public static Parcours getParcoursFromDBId(Context context, String dbId) {
            // _id is the primary key, so at most one row matches.
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, "_id = ?", new String[]{dbId}, null);
            Parcours parcours = null;
            if (cursor.moveToFirst()) {
                parcours = new Parcours();
                // getString returns the integer _id as text, for example "3".
                parcours.mDbId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                parcours.mTitle = cursor.getString(cursor.getColumnIndexOrThrow("parcours_title"));
                parcours.mCode = cursor.getString(cursor.getColumnIndexOrThrow("parcours_code"));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
            return parcours;
        }
    }
}

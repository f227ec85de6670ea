/*
 * Stores parcours, matières and modules in one SQLite database and serves them through a content
 * provider. Each row points to its parent by id (matiere.parcours_id, module.matiere_id) and has
 * an order column. getChildren sends the "children of one parent, in order" query through the
 * ContentResolver, which lands in query(). insert() notifies the table's URI, so cursors that
 * query() returned for that URI learn of the change.
 */
package com.draledex.lib.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's local course database: parcours, their matières and the matières' modules. Each
 * table is reached at content://com.studilib.courses/TABLE, for query and insert.
 */
public class CourseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.studilib.courses";
    private static final String DATABASE_NAME = "courses.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper mHelper;

    static Uri contentUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily: the first getReadableDatabase or
        // getWritableDatabase call creates courses.db and runs onCreate below.
        mHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE parcours (_id INTEGER PRIMARY KEY AUTOINCREMENT, parcours_title TEXT, parcours_code TEXT, parcours_order INTEGER)");
                db.execSQL("CREATE TABLE matiere (_id INTEGER PRIMARY KEY AUTOINCREMENT, parcours_id INTEGER REFERENCES parcours(_id), matiere_title TEXT, matiere_code TEXT, matiere_order INTEGER)");
                db.execSQL("CREATE TABLE module (_id INTEGER PRIMARY KEY AUTOINCREMENT, matiere_id INTEGER REFERENCES matiere(_id), module_title TEXT, module_code TEXT, module_order INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table is the URI's only path segment; selection takes its values as selectionArgs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The last path segment is used as the table name, so a name that is not one of the three
        // tables makes SQLite throw.
        Cursor cursor = mHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws on a failed insert instead of returning -1, so the returned URI
        // always carries a real row id, for example .../matiere/7.
        long id = mHelper.getWritableDatabase().insertOrThrow(uri.getLastPathSegment(), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * The rows of table whose parent column is parentId, in their order.
     */
    static Cursor getChildren(Context context, String table, String parentColumn, String parentId) {
        // The sort column is the table name plus "_order", for example "module_order". This relies
        // on each table naming its order column that way.
        return context.getContentResolver().query(contentUri(table), null, parentColumn + " = ?",
                new String[]{parentId}, table + "_order");
    }
}

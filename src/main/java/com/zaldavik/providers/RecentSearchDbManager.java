/*
 * Keeps recent searches in their own SQLite database, one row per category and location pair as
 * long as rows are written through addRecentSearchItem. createOnlyInstance builds one shared
 * instance that opens the writable database once, and get returns it, or null before that. Saving
 * a search first looks for a row with the same category and location and reuses its id. Repeating
 * a search therefore refreshes its date, text and sort order instead of adding a row.
 */
package com.zaldavik.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.zaldavik.data.SearchItem;
import com.zaldavik.utils.ApplicationState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecentSearchDbManager {

    static final String TABLE_NAME = "recent";
    private static final String KEY_ID = "_id";
    public static final String KEY_CAT_NAME = "col_category";
    private static final String KEY_CAT_ID = "col_cat_id";
    private static final String KEY_LOC_ID = "col_loc_id";
    private static final String KEY_FREETEXT = "col_free_text";
    public static final String KEY_DATE = "col_date";
    private static final String KEY_ORDER_BY = "col_orderby";
    public static final String KEY_LOC_NAME = "col_loc_name";

    /**
     * Raising this makes onUpgrade drop the table, losing every stored search.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "ibws.recent.db";

    private final SQLiteDatabase mDb;
    private final RecentSearchDBHelper mDbHelper;
    private static RecentSearchDbManager mCategoryDbManager = null;

    /**
     * Only the first call uses ctx; later calls return the existing instance.
     */
    public static RecentSearchDbManager createOnlyInstance(Context ctx) {
        if (mCategoryDbManager == null) {
            mCategoryDbManager = new RecentSearchDbManager(ctx);
        }
        return mCategoryDbManager;
    }

    public static RecentSearchDbManager get() {
        return mCategoryDbManager;
    }

    private RecentSearchDbManager(Context ctx) {
        mDbHelper = new RecentSearchDBHelper(ctx);
        mDb = mDbHelper.getWritableDatabase();
    }

    public long addRecentSearchItem(SearchItem searchItem) {
        // Only the day is kept, as year-month-day text.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        // The location name is resolved at save time and stored with the id.
        String loc_name = ApplicationState.getLocationNameFromId(searchItem.getLocationId());

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, dateFormat.format(date));
        values.put(KEY_CAT_ID, searchItem.getCategoryId());
        values.put(KEY_CAT_NAME, searchItem.getCategoryName());
        values.put(KEY_FREETEXT, searchItem.getFreeText());
        values.put(KEY_ORDER_BY, searchItem.getOrderBy());
        values.put(KEY_LOC_ID, searchItem.getLocationId());
        values.put(KEY_LOC_NAME, loc_name);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        // Only category and location form the match, so two searches that differ just in free text
        // or sort order share one row.
        qb.appendWhere(KEY_CAT_ID + "=" + searchItem.getCategoryId() +
                " AND " + KEY_LOC_ID + " = " + searchItem.getLocationId());

        Cursor rowCursor = qb.query(mDb, null, null, null, null, null, null);
        rowCursor.moveToFirst();

        // Reuse the row id of an existing search for the same category and location
        if (rowCursor.getCount() >= 1) {
            // Putting the found _id into values makes the replace below overwrite that row instead
            // of adding one.
            int itemId = rowCursor.getInt(rowCursor.getColumnIndex(KEY_ID));
            values.put(KEY_ID, itemId);
        }
        // The cursor is only needed for the id lookup, so it is closed before the write.
        rowCursor.close();

        // replace deletes any row with a conflicting _id and inserts these values, returning the
        // row id or -1 on error. When no match was found, _id is absent and SQLite assigns a new
        // one.
        return mDb.replace(TABLE_NAME, null, values);
    }

    public Cursor fetchRecentSearchItems() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        // No sort order is given, so rows come back in whatever order SQLite returns; the caller
        // must close the cursor.
        Cursor c = qb.query(mDb, null, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private static final class RecentSearchDBHelper extends SQLiteOpenHelper {

        RecentSearchDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        private static final String DATABASE_CREATE = "CREATE TABLE " +
            TABLE_NAME +
            " (" + KEY_ID + " INTEGER PRIMARY KEY, " +
            KEY_CAT_ID + " INTEGER, " +
            KEY_LOC_ID + " INTEGER, " +
            KEY_FREETEXT + " TEXT, " +
            KEY_ORDER_BY + " TEXT, " +
            KEY_CAT_NAME + " TEXT, " +
            KEY_LOC_NAME + " TEXT, " +
            KEY_DATE + " DATE);";

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Any version change drops and recreates the table empty rather than migrating its
            // rows.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(sqLiteDatabase);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }
}

/*
 * Stores saved ads in a SQLite database with two tables: one row per ad in the main table and
 * image-name rows linked to it by the ad id. createOnlyInstance builds one process-wide instance
 * that opens the writable database once. get returns that instance and gives null until
 * createOnlyInstance has run. Saving an ad replaces any main row with the same ad id and, when the
 * ad carries images, its image rows. The fetch methods return cursors already moved to their first
 * row.
 */
package com.zaldavik.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.zaldavik.data.AdImageObject;
import com.zaldavik.data.AdItem;
import com.zaldavik.utils.ApplicationState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FavoriteAdsDbManager {

    static final String TABLE_NAME = "watchlist";
    static final String TABLE_NAME_IMAGE = "watchlist_image";
    private static final String KEY_ID = "_id";
    public static final String KEY_HEADING = "col_heading";
    private static final String KEY_LOC_ID = "col_loc_id";
    public static final String KEY_TYPE = "col_type";
    public static final String KEY_DATE = "col_date";
    public static final String KEY_AD_ID = "col_ad_id";
    public static final String KEY_LOC_NAME = "col_loc_name";
    public static final String KEY_FREETEXT = "col_free_text";
    public static final String KEY_PRICE = "col_price";
    public static final String KEY_CONDITION = "col_cond_id";
    public static final String KEY_IMAGE_NAME = "col_image_name";
    public static final String KEY_THUMB_NAME = "col_thumb_name";
    /**
     * Written to the type column by addWatchlistItem to tell the two kinds of saved ad apart
     * within one table.
     */
    public static final int TYPE_FAVORITE = 0;
    public static final int TYPE_WATCHLIST = 1;

    /**
     * Raising this makes onUpgrade drop both tables, so all saved ads and images are lost on the
     * next open.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "ibws.watchlist.db";

    private final SQLiteDatabase mDb;
    private final WatchlistDBHelper mDbHelper;
    /**
     * Shared by every caller through get, so all reads and writes go through one open database.
     */
    private static FavoriteAdsDbManager mWatchlistDbManager = null;

    /**
     * Only the first call uses ctx; later calls return the existing instance unchanged.
     */
    public static FavoriteAdsDbManager createOnlyInstance(Context ctx) {
        if (mWatchlistDbManager == null) {
            mWatchlistDbManager = new FavoriteAdsDbManager(ctx);
        }
        return mWatchlistDbManager;
    }

    public static FavoriteAdsDbManager get() {
        return mWatchlistDbManager;
    }

    private FavoriteAdsDbManager(Context ctx) {
        mDbHelper = new WatchlistDBHelper(ctx);
        // Opening here runs onCreate or onUpgrade on first use, so the tables exist before any
        // method queries them.
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Deletes by the row's _id, not the ad id, and returns the number of rows removed, 0 when none
     * match.
     */
    public int removeWatchlistItem(int rowIndex) {
        return mDb.delete(TABLE_NAME, KEY_ID + "=" + rowIndex, null);
    }

    public long addWatchlistItem(AdItem adItem, int type) {
        // Only the day is kept, as year-month-day text, so saves on the same day store the same
        // date value.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        // The location name is looked up once at save time and stored next to the id, so fetches
        // need no lookup.
        String loc_name = ApplicationState.getLocationNameFromId(adItem.getLocationId());

        System.out.println("FavoriteAdsDbManager.addWatchlistItem() loc_id= " + adItem.getLocationId() +
                " loc_name= " + loc_name);

        ArrayList<AdImageObject> adImageList = adItem.getAdImagesObjects();
        // Image rows are rewritten only when the ad has images; with a null or empty list, image
        // rows from an earlier save stay as they were.
        if (adImageList != null && adImageList.size() > 0) {

            // Clearing this ad's old image rows first keeps a repeated save from adding a second
            // set.
            mDb.delete(TABLE_NAME_IMAGE, KEY_AD_ID + "=" + adItem.getAdId(), null);

            for (AdImageObject item : adImageList) {
                ContentValues values2 = new ContentValues();
                values2.put(KEY_AD_ID, adItem.getAdId());
                values2.put(KEY_IMAGE_NAME, item.mAdImage);
                values2.put(KEY_THUMB_NAME, item.mAdThumbImage);
                mDb.insert(TABLE_NAME_IMAGE, null, values2);
            }
        }

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, dateFormat.format(date));
        values.put(KEY_HEADING, adItem.getHeading());
        // Price and currency symbol are joined into one text value, so a price of 150 with symbol
        // "€" is stored as "150€".
        values.put(KEY_PRICE, "" + adItem.mPrice + adItem.getCurrencySymbol());
        values.put(KEY_CONDITION, adItem.getConditionId());
        values.put(KEY_FREETEXT, adItem.getFreeText());
        values.put(KEY_LOC_ID, adItem.getLocationId());
        values.put(KEY_AD_ID, adItem.getAdId());
        values.put(KEY_LOC_NAME, loc_name);
        values.put(KEY_TYPE, type);

        // Removing any row with this ad id before inserting keeps one row per ad, so saving again
        // refreshes its date and type; insert returns the new _id, or -1 on failure.
        mDb.delete(TABLE_NAME, KEY_AD_ID + "=" + adItem.getAdId(), null);
        return mDb.insert(TABLE_NAME, null, values);
    }

    public Cursor fetchWatchlistItems() {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        Cursor c = qb.query(mDb,  null, null, null, null, null, null);
        // The caller owns the returned cursor and must close it.
        c.moveToFirst();
        return c;
    }
    
    public Cursor fetchWatchlistItem(int rowIndex) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        // Matches the row _id, the same key removeWatchlistItem deletes by.
        qb.appendWhere(KEY_ID + " = " + rowIndex);
        Cursor c = qb.query(mDb,  null, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    public Cursor fetchWatchlistItemImages(int rowIndex) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME_IMAGE);
        // Matches the ad id column that addWatchlistItem links images by, so the argument must be
        // an ad id rather than a row _id.
        qb.appendWhere(KEY_AD_ID + " = " + rowIndex);
        Cursor c = qb.query(mDb, null, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private static final class WatchlistDBHelper extends SQLiteOpenHelper {
        WatchlistDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        private static final String DATABASE_CREATE = "CREATE TABLE " +
                TABLE_NAME + " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_HEADING + " INTEGER, " +
                KEY_LOC_ID + " INTEGER, " +
                KEY_TYPE + " INTEGER, " +
                KEY_AD_ID + " INTEGER, " +
                KEY_FREETEXT + " TEXT, " +
                KEY_PRICE + " INTEGER, " +
                KEY_CONDITION + " TEXT, " +
                KEY_LOC_NAME + " TEXT, " +
                KEY_DATE + " DATE);";

        private static final String DATABASE_CREATE_IMAGES = "CREATE TABLE " +
                TABLE_NAME_IMAGE + " (" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_AD_ID + " INTEGER, " +
                KEY_IMAGE_NAME + " TEXT, " +
                KEY_THUMB_NAME + " TEXT);";

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(DATABASE_CREATE);
            sqLiteDatabase.execSQL(DATABASE_CREATE_IMAGES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Any version change drops and recreates both tables empty instead of migrating their
            // rows.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_IMAGE);
            onCreate(sqLiteDatabase);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }
}

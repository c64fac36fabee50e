/*
 * Stores wish-list wines in their own SQLite file, with a smaller table than the cellar, and
 * mirrors DbAdapter's open, create, update, delete and query methods. It borrows DbAdapter's now,
 * text and firstInt, so dates are in seconds, missing text becomes "" and the puid lookup closes
 * its own cursor. open must come before any other call, and callers own and close the Cursors
 * returned.
 */
package com.syviza.winefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The wish list table. Columns by position: 0 _id, 1 name, 2 puid, 3 varietal, 4 year, 5 rating,
 * 6 date_created, 7 last_update, 8 note, 9 upc, 10 int1 (the sku).
 */
public class WishDb
{
    private static final String DATABASE_NAME = "wish.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "wish";
    /**
     * Screens read these positions, so new columns go at the end.
     */
    private static final String[] COLUMNS = {"_id", "name", "puid", "varietal", "year", "rating",
            "date_created", "last_update", "note", "upc", "int1"};

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // upc takes the place of the cellar's barcode column, and int1 carries the sku. puid
            // and the dates have no default, and no column is unique.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', "
                    + "puid TEXT, varietal INTEGER DEFAULT 0, year INTEGER DEFAULT -1, rating REAL DEFAULT -1, "
                    + "date_created INTEGER, last_update INTEGER, note TEXT NOT NULL DEFAULT '', "
                    + "upc TEXT NOT NULL DEFAULT '', int1 INTEGER DEFAULT -1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    public WishDb(Context ctx)
    {
        this.mCtx = ctx;
    }

    public WishDb open()
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }

    /**
     * Static because it reads no instance state. puid and the dates are left for the caller to
     * add.
     */
    private static ContentValues values(String name, int varietal, int year, float rating, String note, String upc, int sku)
    {
        ContentValues values = new ContentValues();
        values.put("name", DbAdapter.text(name));
        values.put("varietal", varietal);
        values.put("year", year);
        values.put("rating", rating);
        values.put("note", DbAdapter.text(note));
        values.put("upc", DbAdapter.text(upc));
        values.put("int1", sku);
        return values;
    }

    public long createNote(String name, String puid, int varietal, int year, float rating, String note, String upc, int sku)
    {
        // One clock reading stamps both dates, narrowed from long seconds to int.
        int now = (int) DbAdapter.now();
        return createNote(name, puid, varietal, year, rating, now, now, note, upc, sku);
    }

    public long createNote(String name, String puid, int varietal, int year, float rating, int dateCreated,
                           int lastUpdate, String note, String upc, int sku)
    {
        ContentValues values = values(name, varietal, year, rating, note, upc, sku);
        values.put("puid", puid);
        values.put("date_created", dateCreated);
        values.put("last_update", lastUpdate);
        // Returns the new _id, or -1 when the insert fails.
        return mDb.insert(TABLE, null, values);
    }

    public boolean updateNote(long rowId, String name, int varietal, int year, float rating, String note, String upc, int sku)
    {
        ContentValues values = values(name, varietal, year, rating, note, upc, sku);
        // puid and date_created stay as they were; only last_update moves to now.
        values.put("last_update", DbAdapter.now());
        return mDb.update(TABLE, values, "_id = ?", new String[]{Long.toString(rowId)}) > 0;
    }

    // Keyed on puid, for a restore that carries its own modified date.
    public boolean updateNote(String puid, int lastUpdate, String name, int varietal, int year, float rating,
                              String note, String upc, int sku)
    {
        ContentValues values = values(name, varietal, year, rating, note, upc, sku);
        // last_update takes the value passed in, so a restore keeps the backup's modified date.
        // Every row with this puid is rewritten.
        values.put("last_update", lastUpdate);
        return mDb.update(TABLE, values, "puid = ?", new String[]{puid}) > 0;
    }

    public boolean deleteNote(long rowId)
    {
        return mDb.delete(TABLE, "_id = ?", new String[]{Long.toString(rowId)}) > 0;
    }

    public Cursor fetchNote(long rowId)
    {
        return mDb.query(TABLE, COLUMNS, "_id = ?", new String[]{Long.toString(rowId)}, null, null, null);
    }

    public Cursor getCount()
    {
        return mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
    }

    // The wish list has one order, by name; sort is kept for the callers that pass it.
    public Cursor getItemsSorted(int sort)
    {
        return mDb.query(TABLE, COLUMNS, null, null, null, null, "name COLLATE NOCASE");
    }

    public Cursor getItemsAsc()
    {
        // Sorted by _id, so rows come back in the order they were inserted.
        return mDb.query(TABLE, COLUMNS, null, null, null, null, "_id ASC");
    }

    // 0 when no wish-list wine has this puid.
    public int lastUpdated(String puid)
    {
        // When several rows share the puid, the first row the query returns wins.
        return DbAdapter.firstInt(mDb, "SELECT last_update FROM " + TABLE + " WHERE puid = ?", puid, 0);
    }
}

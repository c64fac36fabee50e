/*
 * Stores the cellar's wines in one SQLite table and hands screens Cursors over a fixed column
 * list, plus sorted and filtered counts and a few aggregates for statistics. open must be called
 * before any query, and close when done. Every returned Cursor belongs to the caller to close;
 * firstInt is the exception and closes its own. Writes go through values, which turns null text
 * into "" and fills the shared columns. Create and update paths then add the date stamps: a plain
 * create sets both to now, an update moves only last_update.
 */
package com.syviza.winefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The wine table. Screens read its columns by position, so the order of COLUMNS is fixed:
 * 0 _id, 1 name, 2 puid, 3 varietal, 4 year, 5 rating, 6 date_created, 7 last_update, 8 note,
 * 9 quantity, 10 price, 11 country, 12 region, 13 text1, 14 text2, 15 text3, 16 int1, 17 int2.
 * -1 marks an int or real that was not given; dates are in seconds.
 */
public class DbAdapter
{
    private static final String DATABASE_NAME = "wine.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "wine";
    /**
     * This order decides the column positions that screens read, so a new column belongs at the
     * end.
     */
    private static final String[] COLUMNS = {"_id", "name", "puid", "varietal", "year", "rating",
            "date_created", "last_update", "note", "quantity", "price", "country", "region",
            "text1", "text2", "text3", "int1", "int2"};

    // One ORDER BY for each entry of R.array.sort_prefs, in the same order.
    private static final String[] SORTS = {"name COLLATE NOCASE", "varietal, name COLLATE NOCASE",
            "year, name COLLATE NOCASE", "rating DESC, name COLLATE NOCASE",
            "price DESC, name COLLATE NOCASE", "quantity DESC, name COLLATE NOCASE",
            "date_created DESC", "text1 COLLATE NOCASE, name COLLATE NOCASE",
            "region COLLATE NOCASE, name COLLATE NOCASE", "country COLLATE NOCASE, name COLLATE NOCASE"};

    /**
     * Keeps every row whose quantity is not exactly 0, so wines with an unset quantity (-1) still
     * show.
     */
    private static final String HIDE_EMPTY = "quantity != 0";

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Creates the table the first time the file is opened. The column defaults supply -1 and ""
     * for anything an insert leaves out.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // puid has no default and no column is unique, so two rows may share a puid.
            // date_created and last_update stay null unless set.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL DEFAULT '', "
                    + "puid TEXT, varietal INTEGER DEFAULT 0, year INTEGER DEFAULT -1, rating REAL DEFAULT -1, "
                    + "date_created INTEGER, last_update INTEGER, note TEXT NOT NULL DEFAULT '', "
                    + "quantity INTEGER DEFAULT -1, price REAL DEFAULT -1, country TEXT NOT NULL DEFAULT '', "
                    + "region TEXT NOT NULL DEFAULT '', text1 TEXT NOT NULL DEFAULT '', text2 TEXT NOT NULL DEFAULT '', "
                    + "text3 TEXT NOT NULL DEFAULT '', int1 INTEGER DEFAULT -1, int2 INTEGER DEFAULT -1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    public DbAdapter(Context ctx)
    {
        this.mCtx = ctx;
    }

    public DbAdapter open()
    {
        mDbHelper = new DatabaseHelper(mCtx);
        // Opens or creates wine.db, running onCreate on the first open. Every query below depends
        // on this having run.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        mDbHelper.close();
    }

    static long now()
    {
        // Turns milliseconds into whole seconds, dropping the remainder: 5999 ms becomes 5.
        return System.currentTimeMillis() / 1000;
    }

    // Text columns are NOT NULL, here and in WishDb, so a missing text is stored as "".
    static String text(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Fills the columns shared by every create and update path. puid and the two dates are left to
     * the caller, so each path chooses them.
     */
    private ContentValues values(String name, int varietal, int year, float rating, String note, int quantity,
                                 float price, String country, String region, String text1, String text2,
                                 String text3, int int1, int int2)
    {
        ContentValues values = new ContentValues();
        values.put("name", text(name));
        values.put("varietal", varietal);
        values.put("year", year);
        values.put("rating", rating);
        values.put("note", text(note));
        values.put("quantity", quantity);
        values.put("price", price);
        values.put("country", text(country));
        values.put("region", text(region));
        values.put("text1", text(text1));
        values.put("text2", text(text2));
        values.put("text3", text(text3));
        values.put("int1", int1);
        values.put("int2", int2);
        return values;
    }

    public long createNote(String name, String puid, int varietal, int year, float rating, String note, int quantity,
                           float price, String country, String region, String producer, String contact,
                           String barcode, int drinkBy, int sku)
    {
        // One clock reading stamps both date_created and last_update. It is narrowed from long to
        // int to match the other overload.
        int now = (int) now();
        return createNote(name, puid, varietal, year, rating, now, now, note, quantity, price,
                country, region, producer, contact, barcode, drinkBy, sku);
    }

    public long createNote(String name, String puid, int varietal, int year, float rating, int dateCreated,
                           int lastUpdate, String note, int quantity, float price, String country, String region,
                           String text1, String text2, String text3, int int1, int int2)
    {
        ContentValues values = values(name, varietal, year, rating, note, quantity, price, country, region,
                text1, text2, text3, int1, int2);
        values.put("puid", puid);
        values.put("date_created", dateCreated);
        values.put("last_update", lastUpdate);
        // Returns the new _id, or -1 when SQLiteDatabase.insert fails.
        return mDb.insert(TABLE, null, values);
    }

    public boolean updateNote(long rowId, String name, int varietal, int year, float rating, String note, int quantity,
                              float price, String country, String region, String producer, String contact,
                              String barcode, int drinkBy, int sku)
    {
        // Here producer, contact, barcode, drinkBy and sku are stored in text1, text2, text3, int1
        // and int2.
        ContentValues values = values(name, varietal, year, rating, note, quantity, price, country, region,
                producer, contact, barcode, drinkBy, sku);
        // An edit never touches puid or date_created; only last_update moves to now.
        values.put("last_update", now());
        // True when at least one row matched the id.
        return mDb.update(TABLE, values, "_id = ?", new String[]{Long.toString(rowId)}) > 0;
    }

    // Keyed on puid, for a restore that carries its own modified date.
    public boolean updateNote(String puid, int lastUpdate, String name, int varietal, int year, float rating,
                              String note, int quantity, float price, String country, String region, String text1,
                              String text2, String text3, int int1, int int2)
    {
        ContentValues values = values(name, varietal, year, rating, note, quantity, price, country, region,
                text1, text2, text3, int1, int2);
        values.put("last_update", lastUpdate);
        // Every row with this puid is rewritten, and last_update takes the value passed in, not
        // the clock.
        return mDb.update(TABLE, values, "puid = ?", new String[]{puid}) > 0;
    }

    public boolean updateQty(long rowId, int quantity)
    {
        ContentValues values = new ContentValues();
        values.put("quantity", quantity);
        // Changing only the bottle count still moves last_update.
        values.put("last_update", now());
        return mDb.update(TABLE, values, "_id = ?", new String[]{Long.toString(rowId)}) > 0;
    }

    public boolean deleteNote(long rowId)
    {
        return mDb.delete(TABLE, "_id = ?", new String[]{Long.toString(rowId)}) > 0;
    }

    public Cursor fetchNote(long rowId)
    {
        return mDb.query(TABLE, COLUMNS, "_id = ?", new String[]{Long.toString(rowId)}, null, null, null);
    }

    /**
     * Returns one row with one column; the caller reads getInt(0) after moveToFirst, then closes
     * the Cursor.
     */
    public Cursor getCount()
    {
        return mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
    }

    public Cursor getCountHide()
    {
        return mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + HIDE_EMPTY, null);
    }

    public Cursor getCountBarcode(String barcode)
    {
        return mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE text3 = ?", new String[]{barcode});
    }

    public Cursor getItemsSorted(int sort, int hide)
    {
        // sort must be a valid index into SORTS (0 to 9), or this throws. A hide of 1 applies
        // HIDE_EMPTY; any other value shows all rows.
        return mDb.query(TABLE, COLUMNS, hide == 1 ? HIDE_EMPTY : null, null, null, null, SORTS[sort]);
    }

    public Cursor getItems()
    {
        return mDb.query(TABLE, COLUMNS, null, null, null, null, null);
    }

    public Cursor getItemsAsc()
    {
        return mDb.query(TABLE, COLUMNS, null, null, null, null, "_id ASC");
    }

    private static final String MATCH = "(name LIKE ? OR note LIKE ? OR region LIKE ? OR country LIKE ? OR text1 LIKE ?)";

    public Cursor getItemsSearch(String search)
    {
        return search(search, null);
    }

    public Cursor getItemsSearchCategory(String search, String category)
    {
        return search(search, category);
    }

    private Cursor search(String search, String category)
    {
        // Wraps the text for a substring match, so "tat" matches the name "Estate". A % or _
        // inside the search text still acts as a LIKE wildcard.
        String like = "%" + search + "%";
        if (category == null)
        {
            return mDb.query(TABLE, COLUMNS, MATCH, new String[]{like, like, like, like, like}, null, null, SORTS[0]);
        }
        // category is bound as text, and SQLite applies the varietal column's integer affinity to
        // it, so "3" matches varietal 3.
        return mDb.query(TABLE, COLUMNS, MATCH + " AND varietal = ?",
                new String[]{like, like, like, like, like, category}, null, null, SORTS[0]);
    }

    public Cursor getItemsBarcode(String barcode)
    {
        // Matches text3, the barcode column, exactly. Several wines with one barcode all come
        // back, in name order.
        return mDb.query(TABLE, COLUMNS, "text3 = ?", new String[]{barcode}, null, null, SORTS[0]);
    }

    public int getSku(String puid)
    {
        // Returns -1 when no wine has this puid, the same value the column uses for an unset sku.
        return firstInt(mDb, "SELECT int2 FROM " + TABLE + " WHERE puid = ?", puid, -1);
    }

    // 0 when no wine has this puid.
    public int lastUpdated(String puid)
    {
        return firstInt(mDb, "SELECT last_update FROM " + TABLE + " WHERE puid = ?", puid, 0);
    }

    /**
     * Runs a one-argument query and returns column 0 of its first row, or none when there are no
     * rows. The Cursor is closed even if reading throws.
     */
    static int firstInt(SQLiteDatabase db, String sql, String arg, int none)
    {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try
        {
            return c.moveToFirst() ? c.getInt(0) : none;
        }
        finally
        {
            c.close();
        }
    }

    public Cursor getAverage()
    {
        // rating > 0 leaves out unrated (-1) and zero ratings. With no rated wine, AVG yields
        // NULL.
        return mDb.rawQuery("SELECT AVG(rating) FROM " + TABLE + " WHERE rating > 0", null);
    }

    public Cursor getCellar()
    {
        return mDb.rawQuery("SELECT name, varietal, quantity, year FROM " + TABLE + " ORDER BY name COLLATE NOCASE", null);
    }

    public Cursor getCellarValue()
    {
        // Example: price 12.5 with 4 bottles adds 50. Unset or zero price and quantity are left
        // out, and with no rows left SUM is NULL.
        return mDb.rawQuery("SELECT SUM(price * quantity) FROM " + TABLE + " WHERE price > 0 AND quantity > 0", null);
    }

    public Cursor getTop()
    {
        // Counts wines per varietal, most common first; ties go to the lower varietal number.
        return mDb.rawQuery("SELECT varietal, COUNT(*) AS cnt FROM " + TABLE + " GROUP BY varietal ORDER BY cnt DESC, varietal", null);
    }

    public Cursor getDrinkBy()
    {
        // int1 holds the drink-by value. Rows without one (-1) are skipped, and the smallest value
        // comes first.
        return mDb.rawQuery("SELECT name, varietal, quantity, year, int1 FROM " + TABLE
                + " WHERE int1 > 0 ORDER BY int1, name COLLATE NOCASE", null);
    }
}

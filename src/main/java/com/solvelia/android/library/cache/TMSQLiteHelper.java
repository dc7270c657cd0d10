/*
 * Creates and versions the SQLite file that holds the cache table, and also offers direct
 * key/value methods that bypass the content provider. The schema has an autoincrement id, a text
 * key with a unique constraint and a text value. TMDataProvider opens this helper and relies on
 * that constraint for its replace-on-insert behaviour. The direct methods are synchronized on the
 * helper and route statements through an instrumentation wrapper. They also close the database
 * after each call, so every call reopens it.
 */
package com.solvelia.android.library.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class TMSQLiteHelper extends SQLiteOpenHelper {

    // database parametres
    public static final int database_VERSION = 1;
    public static final String database_NAME = "solvelia";
    public static final String table_CACHE = "cache";
    public static final String cache_ID = "id";
    public static final String cache_KEY = "key";
    public static final String cache_VALUE = "value";
    public static final String[] cacheCOLUMNS = { cache_ID, cache_KEY, cache_VALUE };
    private static final String TAG = "SOLVELIA TMCache";

    public TMSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            // The unique constraint on key is what makes a second insert with the same key a
            // conflict that the provider's replace strategy resolves.
            String CREATE_CACHE_TABLE = "CREATE TABLE " + table_CACHE + " ("
                    + cache_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + " " + cache_KEY + " TEXT, "
                    + cache_VALUE + " TEXT, "
                    + " CONSTRAINT key_unique UNIQUE (" + cache_KEY + ")"
                    + ")";
            if(!(db instanceof SQLiteDatabase))
                db.execSQL(CREATE_CACHE_TABLE);
            else
                SQLiteInstrumentation.execSQL(db, CREATE_CACHE_TABLE);
        }
        catch (Exception e) {
            // Errors are only logged and never reach SQLiteOpenHelper, so database creation still
            // completes from its point of view.
            Log.e(TAG, "Error creating db: " + e.getMessage());
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps through each version after oldVersion up to newVersion one at a time, so each case
        // handles only its own step; for example, going from 1 to 3 runs cases 2 and 3 in order.
        // The version 1 step drops the cache table and recreates it, which discards all cached
        // data.
        int upgradeTo = oldVersion + 1;
        while (upgradeTo <= newVersion) {
            switch (upgradeTo)
            {
                case 1:
                    // delete this database and create new one
                    if(!(db instanceof SQLiteDatabase))
                        db.execSQL("DROP TABLE IF EXISTS " + table_CACHE);
                    else
                        SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + table_CACHE);
                    onCreate(db);
                    break;
            }
            upgradeTo++;
        }
    }


    /**
     * Returns true only when the insert yields a positive row id. The delete and the insert are
     * separate calls, not one transaction, so a failed insert leaves the key absent.
     */
    synchronized public boolean setItem(String key, String data) {
        deleteItem(key); // need to do this because this method used for both inserting and updating items with same key
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(cache_KEY, key);
        values.put(cache_VALUE, data);
        long id = -1;
        if(!(db instanceof SQLiteDatabase))
            id = db.insert(table_CACHE, null, values);
        else
            id = SQLiteInstrumentation.insert(db, table_CACHE, null, values);
        db.close();
        return (id > 0);

    }

    /**
     * Returns the value column of the first row matching the key, or null when nothing matches.
     * The unique key allows at most one match.
     */
    synchronized public String getItem(String key) {
        String selection = "" + cache_KEY + " = ?";
        String[] selectionArgs = {key};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =
                (!(db instanceof SQLiteDatabase))
                        ? db.query(table_CACHE, cacheCOLUMNS, selection, selectionArgs,
                        null, null, null)
                        : SQLiteInstrumentation.query(db,
                        table_CACHE, cacheCOLUMNS, selection, selectionArgs, null, null, null);
        String result = null;
        if (cursor != null) {
            if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                result = cursor.getString(cursor.getColumnIndex(cache_VALUE));
            }
            cursor.close();
        }
        db.close();
        return result;
    }

    // Deleting single item
    synchronized public boolean deleteItem(String key) {
        String selection = "" + cache_KEY + " = ?";
        String[] selectionArgs = {key};
        SQLiteDatabase db = this.getWritableDatabase();
        if(!(db instanceof SQLiteDatabase))
            db.delete(table_CACHE, selection, selectionArgs);
        else
            SQLiteInstrumentation.delete(db, table_CACHE, selection, selectionArgs);
        db.close();
        return true;
    }


    /**
     * A where clause of "1" matches every row and, being non-null, makes the delete report the
     * real number of rows removed. The result is true whenever that delete returns.
     */
    synchronized public boolean clearCache() {
        SQLiteDatabase db = this.getWritableDatabase();

        int result;
        if (!(db instanceof SQLiteDatabase))
            result = db.delete(table_CACHE, "1", null);
        else
            result = SQLiteInstrumentation.delete(db, table_CACHE, "1", null);
        db.close();
        return (result >= 0);
    }

}

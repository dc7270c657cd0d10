/*
 * Exposes one key/value cache table through a content provider, and wraps it in static helpers
 * that callers use with just a Context. Each helper builds the table URI from the package name and
 * goes through the ContentResolver into query, insert or delete here. Those methods match the URI
 * against a lazily built static matcher, then act on the database that TMSQLiteHelper manages.
 * Inserts replace any row with the same key, so setCacheItem works as an upsert. The read helpers
 * catch failures, report them through SolveLiaError and return null or an empty array.
 */
package com.solvelia.android.library.cache;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.solvelia.android.library.exceptions.SolveLiaError;

@Instrumented
public class TMDataProvider extends ContentProvider {

    private static final String TAG = "TMDataProvider";

    // database parametres
    public static final String CACHE = "cache";
    public static final String CACHE_KEY = "key";
    public static final String CACHE_VALUE = "value";

    private static UriMatcher sMatcher = null;
    private static final int CACHE_TABLE_PATH = 1;

    private TMSQLiteHelper mOpenHelper;

    /**
     * The authority is the package name, so the provider must be registered under that same
     * authority for the resolver calls below to reach this class.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName();
    }

    /**
     * Built once, on first use, because the authority needs a Context; synchronized so that two
     * concurrent first calls cannot create two matchers. Any URI outside the registered cache path
     * gives NO_MATCH, which each operation turns into IllegalArgumentException.
     */
    private static synchronized UriMatcher getUriMatcher(Context context) {
        if (sMatcher == null) {
            sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            sMatcher.addURI(getAuthority(context), CACHE + '/', CACHE_TABLE_PATH);
        }

        return sMatcher;
    }

    @NonNull
    public static final Uri getCacheTableUri(Context context) {
        // Uses the same authority and cache path that getUriMatcher registers, which is what
        // routes the static helpers into query, insert and delete.
        return Uri.parse("content://" + getAuthority(context) + '/' + CACHE + '/');
    }


    @Override
    public boolean onCreate() {
        // Only constructs the helper. The database itself is opened by the first
        // getReadableDatabase or getWritableDatabase call made in an operation below.
        mOpenHelper = new TMSQLiteHelper(getContext(), TMSQLiteHelper.database_NAME, null, TMSQLiteHelper.database_VERSION);

        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int uriType = getUriMatcher(getContext()).match(uri);
        switch (uriType) {
            case CACHE_TABLE_PATH:
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                // The caller's projection, selection and sort order pass straight through, with no
                // grouping, having or limit.
                return db.query(CACHE, projection, selection, selectionArgs, null, null, sortOrder,
                        null);
            default:
                throw new java.lang.IllegalArgumentException("Unrecognised URI");
        }
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        switch (getUriMatcher(getContext()).match(uri)) {
            case CACHE_TABLE_PATH:
                return "android.cursor.dir/";
            default:
                throw new IllegalArgumentException("Unrecognised URI");
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (getUriMatcher(getContext()).match(uri)) {
            case CACHE_TABLE_PATH:
                // Either missing column throws before the database is touched, so this path never
                // stores a row without both a key and a value.
                if (!values.containsKey(CACHE_KEY)) {
                    throw new IllegalArgumentException("Missing Key");
                }
                if (!values.containsKey(CACHE_VALUE)) {
                    throw new IllegalArgumentException("Missing Value");
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // CONFLICT_REPLACE together with the unique key constraint turns a repeated key
                // into a delete of the old row plus an insert with a new row id. A failed insert
                // returns -1, which the caller sees as a null URI. Otherwise the id is appended,
                // e.g. .../cache/7 for row 7.
                long res = db.insertWithOnConflict(CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return (res < 0) ? (null) : Uri.withAppendedPath(uri, String.valueOf(res));
            default:
                throw new IllegalArgumentException("Unrecognised URI");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (getUriMatcher(getContext()).match(uri)) {
            case CACHE_TABLE_PATH:
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // A null selection removes every row, which is how clearCache empties the table.
                // The return value is the number of rows deleted.
                return db.delete(CACHE, selection, selectionArgs);
            default:
                throw new java.lang.IllegalArgumentException("Unrecognised URI");
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changing a value goes through insert instead, because its replace-on-conflict already
        // overwrites an existing key.
        throw new java.lang.IllegalArgumentException("Update not supported yet");

    }

    /**
     * Queries only the value column for an exact key match and returns the first row's value. It
     * returns null when no row matches or the lookup throws. The finally block closes the cursor
     * even on the early return. Any exception, including an unrecognised URI, is reported through
     * SolveLiaError instead of being propagated.
     */
    @Nullable
    public static String getCacheItem(Context context, String key) {
        try {
            Uri uri = getCacheTableUri(context);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] {CACHE_VALUE},
                        CACHE_KEY + "= ?",
                        new String[] {key},
                        null);
                if((cursor != null) && (cursor.getCount() > 0)) {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            new SolveLiaError.Builder(TAG, "Error trying in TMDataProvider.getCacheItem(" + key + ")", e).build().send();
        }

        return null;

    }

    /**
     * The result is true whenever delete returns, even when no row matched, because a count of
     * zero still passes the check. Exceptions are not caught here.
     */
    public synchronized static boolean removeCacheItem(Context context, String key) {

        return context.getContentResolver().delete(
                getCacheTableUri(context),
                CACHE_KEY + " = ?",
                new String[]{key}
        ) >= 0;

    }

    /**
     * Matches with LIKE on the prefix plus '%', so prefix "img" removes keys "img1" and "imgA".
     * Any '%' or '_' inside the prefix is not escaped and acts as a wildcard too.
     */
    public synchronized static boolean removeCacheItemsByPrefix(Context context, String prefix) {

        return context.getContentResolver().delete(
                getCacheTableUri(context),
                CACHE_KEY + " like ?",
                new String[]{prefix + "%"}
        ) >= 0;

    }

    /**
     * Returns the values, not the keys, of every row whose key starts with the prefix, in cursor
     * order. The array is sized from getCount, so each row fills exactly one slot. If nothing
     * matches, or an exception occurs before the resize, the zero-length array is returned.
     */
    public synchronized static String[] getCacheItemsByPrefix(Context context, String prefix) {

        String[] results = new String[0];

        try {
            Uri uri = getCacheTableUri(context);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] {CACHE_VALUE},
                        CACHE_KEY + " like ?",
                        new String[] {prefix + "%"},
                        null);
                if((cursor != null) && (cursor.getCount() > 0)) {
                    results = new String[cursor.getCount()];
                    int count=0;
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        results[count]=cursor.getString(0);
                        count++;
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            new SolveLiaError.Builder(TAG, "Error trying in TMDataProvider.getCacheItemByPrefix(" + prefix + ")", e).build().send();
        }

        return results;

    }

    /**
     * Empties the table through the null-selection path of delete and returns true once that call
     * returns.
     */
    public synchronized static boolean clearCache(Context context) {

        context.getContentResolver().delete(getCacheTableUri(context), null, null);

        return true;

    }

    /**
     * Returns false only when the provider gives back a null URI, which happens when the
     * underlying insert reported a negative id.
     */
    public synchronized static boolean setCacheItem(Context context, String key, String value) {

        ContentValues cv = new ContentValues();

        cv.put(TMDataProvider.CACHE_KEY, key);
        cv.put(TMDataProvider.CACHE_VALUE, value);

        Uri result = context.getContentResolver().insert(getCacheTableUri(context), cv);

        return result != null;

    }


}

/*
 * Looks up translated strings in the cache under keys prefixed with "i18n.", expecting each cached
 * value to be wrapped in double quotes, which are stripped. A missing or badly formatted entry is
 * reported to the ExceptionHandler, and the caller's default is returned instead.
 */
package com.solvelia.android.library.cache.dataaccess;

import android.content.Context;

import com.solvelia.android.library.cache.TMDataProviderAdapter;
import com.solvelia.android.library.exceptions.ExceptionHandler;

public class TranslationData {
    public static final TranslationData instance = new TranslationData(
        TMDataProviderAdapter.DefaultImpl.instance,
        ExceptionHandler.ForApplication.instance
    );

    private static final String TAG = "TranslationData";

    private final TMDataProviderAdapter tmDataProvider;
    private final ExceptionHandler exceptionHandler;

    public TranslationData(TMDataProviderAdapter tmDataProvider, ExceptionHandler exceptionHandler) {
        this.tmDataProvider = tmDataProvider;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * For example, key "title" reads "i18n.title": a cached "\"Hello\"" gives Hello, while a
     * cached Hello without quotes gives defaultValue. Because any RuntimeException is caught,
     * errors raised by the provider also fall back to the default.
     */
    public String get(Context context, String key, String defaultValue) {
        try {
            return doGet(context, "i18n." + key);
        } catch (RuntimeException e) {
            exceptionHandler.handle(TAG, e);
            return defaultValue;
        }
    }

    private String doGet(Context context, String key) {
        String translation = tmDataProvider.getCacheItem(context, key);
        if (translation == null) {
            throw new IllegalStateException("No translation for key: " + key);
        }

        // A value that is a single quote character passes both checks, and substring(1, 0) then
        // throws, which get turns into the default.
        if (translation.startsWith("\"") && translation.endsWith("\"")) {
            return translation.substring(1, translation.length() - 1);
        } else {
            throw new IllegalStateException(
                String.format("Invalid format for value (key `%s` and value `%s`)", key, translation)
            );
        }
    }
}

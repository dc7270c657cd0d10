/*
 * Interface over the cache's get, remove and set operations, so callers can be handed another
 * implementation. DefaultImpl forwards each call unchanged to the static TMDataProvider helpers.
 */
package com.solvelia.android.library.cache;

import android.content.Context;
import android.support.annotation.Nullable;

public interface TMDataProviderAdapter {
    @Nullable String getCacheItem(Context context, String key);
    boolean removeCacheItem(Context context,  String key);
    boolean setCacheItem(Context context, String key, String value);
    class DefaultImpl implements TMDataProviderAdapter {
        /**
         * DefaultImpl holds no state, so this one shared instance can serve every caller.
         */
        public static final TMDataProviderAdapter instance = new DefaultImpl();
        @Nullable public String getCacheItem(Context context, String key) {
            return TMDataProvider.getCacheItem(context, key);
        }
        public boolean removeCacheItem(Context context,  String key) {
            return TMDataProvider.removeCacheItem(context, key);
        }
        public boolean setCacheItem(Context context, String key, String value) {
            return TMDataProvider.setCacheItem(context, key, value);
        }
    }
}

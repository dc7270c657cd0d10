/*
 * Keeps, for each tile UUID, the date each channel was last downloaded, as one shared instance
 * backed by TMDataProvider items keyed "currentTileDownloadInfo-<uuid>". Writes are first put in
 * pendingUpdates, and a single timer task flushes them after 10 quiet seconds; each new update
 * restarts that timer. The flush reloads each tile's stored map, applies the pending actions,
 * writes the JSON back and then drops the pending entry. Reads check pending updates first, then
 * the in-memory cache, loading the stored item on a miss. The public methods and the save path are
 * synchronized, so the timer thread and callers never interleave.
 */
package com.solvelia.android.library.net;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;
import com.solvelia.android.library.utils.DateUtils;
import com.solvelia.android.library.utils.TLog;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WorkerThread
@Instrumented
public class TileDownloadInfo {
    private static final String TAG = "TileDownloadInfo";

    private static final int MAX_TILES_CACHED = 100;
    private static final String DATABASE_KEY_PREFIX = "currentTileDownloadInfo";
    /**
     * The older single-item key; the constructor deletes that item and discards its content
     * without migrating it.
     */
    private static final String DEPRECATED_DATABASE_KEY = DATABASE_KEY_PREFIX + ".current";
    private static TileDownloadInfo currentTileDownloadInfo;
    private static final String CHANNEL_KEY = "channel_id";
    private static final String DATE_KEY = "date";
    /**
     * Pending actions per tile, mapped from channel ID to action; ConcurrentHashMap lets
     * savePendingChanges remove keys while it iterates keySet.
     */
    private final Map<String, Map<Integer, UpdateAction>> pendingUpdates = new ConcurrentHashMap<>();
    private final Context context;
    private final TileDownloadInfoCache cache = new TileDownloadInfoCache();
    private TimerTask saveTimerTask;
    private Timer saveTimer;

    private TileDownloadInfo(Context context) {
        this.context = context;
        String oldJson = TMDataProvider.getCacheItem(context, DEPRECATED_DATABASE_KEY);
        if (oldJson != null) {
            TMDataProvider.removeCacheItem(context, DEPRECATED_DATABASE_KEY);
        }
    }

    /**
     * Lazily creates the singleton, so the Context from the first caller is kept for every later
     * storage call.
     */
    public synchronized static TileDownloadInfo getInstance(Context context) {
        if (currentTileDownloadInfo == null) {
            currentTileDownloadInfo = new TileDownloadInfo(context);
        }
        return currentTileDownloadInfo;
    }

    /**
     * Replaces any pending action for the same channel, and every call restarts the 10-second
     * timer, so a burst of updates is coalesced into one save.
     */
    public synchronized void updateTileChannel(String tileUUID, int channelID, Date date) {
        Map<Integer, UpdateAction> tileUpdates;
        if (pendingUpdates.containsKey(tileUUID)) {
            tileUpdates = pendingUpdates.get(tileUUID);
        } else {
            tileUpdates = new HashMap<>();
        }
        tileUpdates.put(channelID, new UpdateAction(UpdateAction.UPDATE, date));
        pendingUpdates.put(tileUUID, tileUpdates);
        scheduleSave(context);
    }

    @Nullable
    public synchronized Date getTileChannelDate(String tileUUID, int channelID) {
        // A pending update is newer than the stored date.
        if (pendingUpdates.containsKey(tileUUID)
                && pendingUpdates.get(tileUUID).containsKey(channelID)
                && pendingUpdates.get(tileUUID).get(channelID).action == UpdateAction.UPDATE) {
            return pendingUpdates.get(tileUUID).get(channelID).getDate();
        }
        // On a miss, loadTile can store a null map for a tile with no item, which makes
        // containsKey true and is why the null check below is needed.
        if (!cache.containsKey(tileUUID)) {
            loadTile(tileUUID);
        }
        if (cache.containsKey(tileUUID)) {
            Map<Integer, Date> entriesForTile = cache.get(tileUUID);
            if (entriesForTile != null && entriesForTile.containsKey(channelID)) {
                return entriesForTile.get(channelID);
            }
        }
        return null;
    }

    /**
     * Forgets the in-memory entries, then removes stored items by prefix on a background thread,
     * including the older single item.
     */
    public synchronized void deleteAll() {
        // Memory is cleared at once, while removal from storage happens later on the background
        // executor.
        cache.clear();
        pendingUpdates.clear();
        Runnable delete = new Runnable() {
            @Override
            public void run() {
                TMDataProvider.removeCacheItemsByPrefix(context, DATABASE_KEY_PREFIX);
            }
        };

        BackGroundThreadExecutor.getInstance().execute(delete);
    }

    /**
     * Runs on the Timer thread and repeats until no updates remain, including ones added while it
     * runs. Reloading from storage before applying the actions merges them onto the stored data:
     * for example, stored {3: d1} plus pending {5: UPDATE d2} gives {3: d1, 5: d2}.
     */
    private synchronized void savePendingChanges() {
        while (!pendingUpdates.isEmpty()) {
            for (String key : pendingUpdates.keySet()) {
                loadTile(key);
                Map<Integer, Date> existingData = cache.get(key);
                if (existingData == null) {
                    existingData = new HashMap<>();
                }
                Map<Integer, UpdateAction> tileData = pendingUpdates.get(key);
                for (Integer channelID : tileData.keySet()) {
                    if (tileData.get(channelID).action == UpdateAction.DELETE) {
                        existingData.remove(channelID);
                    } else if (tileData.get(channelID).action == UpdateAction.UPDATE) {
                        existingData.put(channelID, tileData.get(channelID).getDate());
                    }
                }
                cache.put(key, existingData);
                saveTile(key);

                // The pending entry is removed only after its tile is written, so a read in
                // between still sees the newest date.
                pendingUpdates.remove(key);
            }
        }
    }

    private synchronized void saveTile(String tileUUID) {
        // The item key is the prefix plus "-" plus the UUID, for example
        // "currentTileDownloadInfo-abc"; removeCacheItemsByPrefix in deleteAll relies on this
        // shared prefix.
        String json = mapToJson(cache.get(tileUUID));
        TMDataProvider.setCacheItem(context, DATABASE_KEY_PREFIX + "-" + tileUUID, json);
    }

    /**
     * A missing or malformed item yields a null map, which is then stored as the tile's cache
     * value.
     */
    private synchronized void loadTile(String tileUUID) {
        String json = TMDataProvider.getCacheItem(context, DATABASE_KEY_PREFIX + "-" + tileUUID);
        Map<Integer, Date> data = mapFromJson(json);
        if (data == null) {
            cache.remove(tileUUID);
        }
        cache.put(tileUUID, data);
    }

    /**
     * One Timer thread is reused, and the previous task is cancelled so only the latest fires, 10
     * * 1000 ms = 10 s after the last update.
     */
    private void scheduleSave(Context context) {
        if (saveTimer == null) {
            saveTimer = new Timer();
        } else {
            saveTimerTask.cancel();
        }
        saveTimerTask = new TimerTask() {
            @Override
            public void run() {
                savePendingChanges();
            }
        };
        saveTimer.schedule(saveTimerTask, 10 * 1000);
    }

    @SuppressWarnings("all")
    private String mapToJson(Map<Integer, Date> map) {
        JSONArray data;
        try {
            data = new JSONArray();
            for (Integer channelID : map.keySet()) {
                JSONObject object = new JSONObject();
                object.put(CHANNEL_KEY, channelID);
                object.put(DATE_KEY, DateUtils.dateToIsoString(map.get(channelID)));
                data.put(object);
            }
        } catch (JSONException ex) {
            TLog.e(new SolveLiaError.Builder(TAG, "jsonerror", ex).build());

            data = new JSONArray();
        }
        return !(data instanceof JSONArray) ? data.toString() : JSONArrayInstrumentation.toString(data);
    }

    @Nullable
    private Map<Integer, Date> mapFromJson(String json) {
        if (json == null) {
            return null;
        }
        Map<Integer, Date> result = new HashMap<>();

        try {
            JSONArray data = new JSONArray(json);

            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                Integer channelID = object.getInt(CHANNEL_KEY);
                String isoDate = object.getString(DATE_KEY);
                Date date = new Date();
                try {
                    date = DateUtils.getDateFromIsoString(isoDate);
                } catch (ParseException ex) {
                    TLog.e(new SolveLiaError.Builder(TAG, "parseexcpetion", ex).build());
                }
                result.put(channelID, date);
            }
        } catch (JSONException ex) {
            TLog.e(new SolveLiaError.Builder(TAG, "jsonerror", ex).build());

            result = null;
        }

        return result;
    }

    /**
     * Uses insertion order, since LinkedHashMap defaults to it, so once there are more than 1000
     * tiles the earliest-inserted tile is evicted; re-putting an existing key does not move it.
     */
    private class TileDownloadInfoCache extends LinkedHashMap<String, Map<Integer, Date>> {
        private static final int MAX_ENTRIES = 1000;

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_ENTRIES;
        }
    }

    /**
     * Pairs an action code with a date. Only UPDATE entries have their date written or returned.
     */
    private class UpdateAction {
        public static final int UPDATE = 0;
        public static final int DELETE = 1;
        public final int action;
        private final Date date;
        private String isoDate;

        public UpdateAction(int action, Date date) {
            this.action = action;
            this.date = date;
        }

        @Nullable
        public Date getDate() {
            return date;
        }
    }
}

/*
 * Reads channel information from cached JSON strings fetched through a TMDataProviderAdapter. The
 * "client.model" entry supplies the ids of the selected channels, and the "r.channels" entry
 * supplies the id-to-name records. One shared instance is built on the default provider, and
 * isSelected is layered on getSelectedChannels. JSON parse errors are logged and never passed on
 * to callers.
 */
package com.solvelia.android.library.cache.dataaccess;

import android.content.Context;
import android.support.annotation.Nullable;

import com.solvelia.android.library.cache.TMDataProviderAdapter;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelData {
    private static final String TAG = "ChannelData";

    public static final ChannelData instance = new ChannelData(TMDataProviderAdapter.DefaultImpl.instance);

    private final TMDataProviderAdapter tmDataProvider;

    private ChannelData(TMDataProviderAdapter tmDataProvider) {
        this.tmDataProvider = tmDataProvider;
    }

    /**
     * Returns null when "client.model" is not cached, and an empty list when the cached model is
     * malformed, lacks a "channels" array or holds a non-integer entry; for example
     * {"channels":[3,7]} yields [3, 7].
     */
    public Collection<Integer> getSelectedChannels(Context context) {
        Collection<Integer> selectedChannels = null;
        String rawModel = tmDataProvider.getCacheItem(context, "client.model");
        if (rawModel != null) {
            try {
                JSONObject modelJson = new JSONObject(rawModel);
                JSONArray channels = modelJson.getJSONArray("channels");
                selectedChannels = new ArrayList<>(channels.length());
                for (int i = 0; i < channels.length(); ++i) {
                    selectedChannels.add(channels.getInt(i));
                }
            } catch (JSONException e) {
                TLog.e(TAG, e);
                // Replaces any partly filled list, so a failure mid-array never returns a subset
                // of the ids.
                selectedChannels = Collections.emptyList();
            }
        }

        return selectedChannels;
    }

    /**
     * Scans the "data" array for the first record whose "id" equals channelId and returns its
     * "name"; for example {"data":[{"id":5,"name":"News"}]} with 5 yields "News". The result is
     * null when nothing is cached, no record matches or a JSON error occurs before a match.
     */
    @Nullable
    public String getChannelName(Context context, int channelId) {
        String channelName = null;

        String rawChannels = tmDataProvider.getCacheItem(context, "r.channels");
        if (rawChannels != null) {
            try {
                JSONObject channelJson = new JSONObject(rawChannels);
                JSONArray channels = channelJson.getJSONArray("data");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.getJSONObject(i);
                    if (channel.getInt("id") == channelId) {
                        channelName = channel.getString("name");
                        break;
                    }
                }
            } catch (JSONException e) {
                TLog.e(TAG, e);
            }
        }

        return channelName;
    }

    public boolean isSelected(Context context, int channelId) {
        Collection<Integer> selectedChannels = getSelectedChannels(context);
        // A null result, meaning no cached model, counts as not selected, and channelId is
        // autoboxed for the contains lookup.
        return selectedChannels != null && selectedChannels.contains(channelId);
    }
}

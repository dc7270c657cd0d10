/*
 * Holds a signed-in user's auth token, client id and optional team id, with a shared current
 * instance backed by the JSON cache entry "userInfo.current". getCurrentUserInfo loads it lazily
 * under the class lock. setCurrentUserInfo assigns it at once and writes the cache on the
 * background executor, while deleteCurrentUserInfo removes the entry and clears the field only
 * when the executor runs. isLoggedIn is true whenever a current user can be found.
 * getSafetyBubbleRadius reads and rewrites a separate "proximity.radius" entry, never returning
 * less than 150 metres.
 */
package com.solvelia.android.library.info;

import android.content.Context;
import android.support.annotation.Nullable;

import com.solvelia.android.library.cache.TMDataProvider;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private static final String TEAM_ID = "teamId";
    private static final String AUTH_TOKEN = "authToken";
    private static final String CLIENT_ID = "clientId";
    private static final String PROXIMITY_RADIUS_KEY = "proximity.radius";
    private static final String KEY = "userInfo.current";
    /**
     * Lower bound for the bubble radius, and the value written back whenever no usable radius is
     * found.
     */
    private static final int MIN_RADIUS_METRES = 150;

    private final String authToken;
    private final String clientID;
    private final String teamID;

    public UserInfo(String authToken, String clientID, String teamID) {
        this.authToken = authToken;
        this.clientID = clientID;
        this.teamID = teamID;
    }

    private UserInfo(JSONObject userInfo) throws JSONException {
        // authToken and clientId are required, but teamId is optional and becomes null when
        // absent.
        this(userInfo.getString(AUTH_TOKEN), userInfo.getString(CLIENT_ID), userInfo.optString(TEAM_ID, null));
    }

    /**
     * Volatile, so the clear done on the executor thread by deleteCurrentUserInfo is seen by other
     * threads.
     */
    private static volatile UserInfo currentUserInfo;

    /**
     * Returns the default singleton instance
     */
    @Nullable
    public static synchronized UserInfo getCurrentUserInfo(Context context) {
        if (currentUserInfo == null) {
            try {
                String currentUserJsonString = TMDataProvider.getCacheItem(context, KEY);
                // A missing entry (null) makes this constructor throw NullPointerException, and
                // bad JSON throws JSONException; both are caught below and give null without
                // logging.
                JSONObject jsonObject = new JSONObject(currentUserJsonString);
                currentUserInfo = new UserInfo(jsonObject);
            } catch (JSONException | NullPointerException ignored) {
                return null;
            }
        }
        return currentUserInfo;
    }

    public static synchronized void deleteCurrentUserInfo(final Context context) {
        // Until this task runs, getCurrentUserInfo still returns the old user and isLoggedIn stays
        // true; the clear happens outside the class lock.
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TMDataProvider.removeCacheItem(context, KEY);
                currentUserInfo = null;
            }
        });
    }

    public static synchronized void setCurrentUserInfo(final UserInfo currentUserInfo, final Context context) {
        // Assigned at once, so a read made just after this returns sees the new user; only the
        // cache write runs on the executor.
        UserInfo.currentUserInfo = currentUserInfo;
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // JSONObject.put with a null teamID removes the key, and the private constructor's
                // optString then reads it back as null.
                TMDataProvider.setCacheItem(context, KEY, currentUserInfo.toJsonObject().toString());
            }
        });
    }

    public static synchronized boolean isLoggedIn(final Context context) {
           return getCurrentUserInfo(context) != null;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getClientID() {
        return clientID;
    }

    public String getTeamID() {
        return teamID;
    }

    private JSONObject toJsonObject() {
        JSONObject userInfo = new JSONObject();

        try {
            userInfo.put(AUTH_TOKEN, authToken);
            userInfo.put(CLIENT_ID, clientID);
            userInfo.put(TEAM_ID, teamID);
        } catch (JSONException ignored) {}

        return userInfo;
    }


    /***
     * Returns the users bubble radius
     * 1) If a user is logged in and a cached radius is set, return the larger of it and the minimum radius
     * 2) Otherwise, cache and return the minimum radius
     * @return radius in metres
     */
    public static float getSafetyBubbleRadius(Context context) {

        // Traced: signed in with cached "300" gives 300; cached "100" gives 150; cached "abc" or
        // nothing gives 150 and stores "150"; signed out always stores "150" and returns 150.
        int radius = MIN_RADIUS_METRES;

        UserInfo userInfo = UserInfo.getCurrentUserInfo(context);

        if (userInfo != null) {
            String cachedBubbleRadius = TMDataProvider.getCacheItem(context, PROXIMITY_RADIUS_KEY);
            try {
                // Integer.parseInt(null) throws NumberFormatException, so a missing entry also
                // lands in the catch and is reset to the minimum.
                int cachedRadius = Integer.parseInt(cachedBubbleRadius);
                radius = Math.max(MIN_RADIUS_METRES, cachedRadius);
            } catch (NullPointerException | NumberFormatException ignored) {
                TMDataProvider.setCacheItem(context, PROXIMITY_RADIUS_KEY, String.valueOf(MIN_RADIUS_METRES));
            }
        } else {
            // Signing out resets any stored radius to the minimum, so a later sign-in starts from
            // 150.
            TMDataProvider.setCacheItem(context, PROXIMITY_RADIUS_KEY, String.valueOf(MIN_RADIUS_METRES));
        }

        return radius;
    }
}

/*
 * Gathers the pieces the request classes share: default and range headers, URLs built from the
 * first configured server, the default retry policy, delayed retries after an HTTP 202, and a
 * status check that moves the app into maintenance or forced-upgrade state. Headers and URLs read
 * the current AppInfo and UserInfo from the Context on every call.
 */
package com.solvelia.android.library.net.requests;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.solvelia.android.library.TMHandler;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.AppState;
import com.solvelia.android.library.net.HttpCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RequestHelper {
    public static final int MAX_RETRY_WINDOW_FOR_202 = 8000;
    public static final int MAX_RETRY_WINDOW_FOR_202_IN_BG = 120000;

    public static final int MIN_WAIT_AFTER_HTTP_202 = 3000;
    public static final int MIN_WAIT_AFTER_HTTP_202_APP_IN_BG = 10000;

    /**
     * Each attempt waits up to 20 seconds. With 2 retries, a request can be sent three times in
     * all.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT_MS = 20000;
    private static final int DEFAULT_MAX_NUM_RETRIES = 2;

    // Request headers

    public static Map<String, String> getDefaultHeaders(Context context) {
        // Headers are added only for info that exists. Without AppInfo there is no X-AppID, and
        // without UserInfo there is no installation id or token. X-TeamID is added only when a
        // team id is set, so an empty map is possible.
        Map<String, String> headers = new HashMap<String, String>();

        AppInfo appInfo = AppInfo.getCurrentAppInfo(context);
        if (appInfo != null) {
            headers.put("X-AppID", appInfo.getAppId());
        }
        UserInfo userInfo = UserInfo.getCurrentUserInfo(context);
        if (userInfo != null) {
            headers.put("X-InstallationID", userInfo.getClientID());
            headers.put("Authorization", "Token token=" + userInfo.getAuthToken());
            if (userInfo.getTeamID() != null) {
                headers.put("X-TeamID", userInfo.getTeamID());
            }
        }
        return headers;
    }

    public static Map<String, String> getDefaultHeadersWithRange(Context context, String key, int inclusiveStartIndex, int inclusiveEndIndex) {
        Map<String, String> headers = RequestHelper.getDefaultHeaders(context);
        // Adds a Range header to the defaults. Key reports with 0 and 49 gives reports=0-49, and
        // Locale.US keeps the digits ASCII.
        headers.put("Range", String.format(Locale.US, "%s=%d-%d", key, inclusiveStartIndex, inclusiveEndIndex));
        return headers;
    }

    // Request URLs

    public static String createUrl(String apiRoot, String apiPath, Context context) throws AuthFailureError {
        // Joins base URL, root and path with single slashes, so api/v4 and tiles give
        // <base>/api/v4/tiles. It throws AuthFailureError when no AppInfo exists.
        return String.format(Locale.US, "%s/%s/%s", getServerBaseUrl(context), apiRoot, apiPath);
    }

    public static String createUrl(String apiRoot, String apiPath, Map<String, String> queryParams, Context context) throws AuthFailureError {
        /*
        We just use Uri to manage the query string and the base URL here.
        If other usage of Uri is needed we should find a less janky way of calculating urls.
         */
        Uri.Builder builder = Uri.parse(createUrl(apiRoot, apiPath, context)).buildUpon();
        // Uri.Builder encodes each entry. Because the map is a HashMap, parameter order in the URL
        // is not fixed.
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.toString();
    }

    // Retries
    public static RetryPolicy getDefaultRetryPolicy() {
        return new DefaultRetryPolicy(
                DEFAULT_REQUEST_TIMEOUT_MS,
                DEFAULT_MAX_NUM_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    // Used to retry a long-running request after waiting a few seconds
    public static void retryRequestAfter202(Runnable retryRequest, long waitBeforeRetryMillis) {
        // Hands the retry to TMHandler's postToUiThreadDelayed with the given wait in
        // milliseconds.
        TMHandler.getInstance().postToUiThreadDelayed(retryRequest, waitBeforeRetryMillis);
    }

    private static String getServerBaseUrl(Context context) throws AuthFailureError {
        /*
         TODO: deal with having multiple server base urls sensibly.
         */
        AppInfo appInfo = AppInfo.getCurrentAppInfo(context);
        if (appInfo == null) {
            throw new AuthFailureError();
        }
        // Only the first listed server is used.
        return appInfo.getServers().get(0);
    }

    /**
     * Returns false and sets the matching AppState for the maintenance or force-upgrade codes. Any
     * other status leaves the state alone and returns true.
     */
    public static boolean checkServerStatus(Context context, int statusCode){
        boolean isServerOk = true;
        AppState.State badState = null;
        if(statusCode == HttpCode.MAINTENANCE.getCode()){
            badState = AppState.State.MAINTENANCE;
        } else if(statusCode == HttpCode.FORCE_UPGRADE.getCode()){
            badState = AppState.State.FORCEUPGRADE;
        }
        if(badState != null){
            AppState.getInstance().setState(badState, true, context);
            isServerOk = false;
        }
        return isServerOk;
    }
}

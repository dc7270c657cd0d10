/*
 * Finds the tiles around the user's location and downloads, page by page, the loud reports in each
 * tile for every selected channel, so proximity alerts can be registered for them. load starts a
 * chain of requests: one tiles request, then one search-id request for each tile and channel pair,
 * then paged report requests for each search id. Each page is handed to the success callback, and
 * failures at any stage go to the fail callback. The shared tileLoadDate is set when the tiles
 * arrive and is stored for each tile and channel once its last page comes back empty.
 */
package com.solvelia.android.library.proximityalerting;

import android.content.Context;
import android.location.Location;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.cache.dataaccess.ChannelData;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.TileDownloadInfo;
import com.solvelia.android.library.net.WktHelper;
import com.solvelia.android.library.net.callbacks.FailCallback;
import com.solvelia.android.library.net.callbacks.SuccessCallback;
import com.solvelia.android.library.net.requestdata.ReportAppearance;
import com.solvelia.android.library.net.requestdata.ReportBasicData;
import com.solvelia.android.library.net.requestdata.ReportFilterInfo;
import com.solvelia.android.library.net.requests.ReportsByReportsSearchIdRequest;
import com.solvelia.android.library.net.requests.ReportsSearchIdRequest;
import com.solvelia.android.library.net.requests.TilesRequest;
import com.solvelia.android.library.net.tile.Tile;
import com.solvelia.android.library.net.tile.TileScale;
import com.solvelia.android.library.utils.TLog;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads all the nearby reports to register proximity alerts.
 */
public class ProximityReportDownloader {

    /**
     * Page n asks for reports n*100 through n*100+99, both ends inclusive.
     */
    private static final int REPORT_PAGE_SIZE = 100;
    private static final String TAG = "ProximityReportDownloader";

    private final Context context;
    private final RequestQueue queue;
    private final Location userLocation;
    private final SuccessCallback<Collection<ReportBasicData>> successListener;
    private final FailCallback<VolleyError> errorListener;
    private final ChannelData channelData;
    /**
     * Captured when the tile list arrives, before any report is requested, and written by
     * TileDownloadInfo for every tile and channel pair whose paging finishes after that.
     */
    private Date tileLoadDate;
    /**
     * 24*3600*1000*7 = 604,800,000 ms, which still fits in an int; cached responses with an older
     * server date are evicted before each request is queued.
     */
    private long ONE_WEEK_TIME = 24 * 3600 * 1000 * 7;

    public ProximityReportDownloader(Context context,
            RequestQueue queue,
            Location userLocation, SuccessCallback<Collection<ReportBasicData>> successListener,
            FailCallback<VolleyError> errorListener,
            ChannelData channelData) {
        this.userLocation = userLocation;
        this.successListener = successListener;
        this.errorListener = errorListener;
        this.context = context;
        this.queue = queue;
        this.channelData = channelData;
    }

    /**
     * Loads all the reports in the tiles around {@link #userLocation}
     * with one of the channels selected
     */
    public void load() {
        // With no selected channels nothing is requested and neither callback is ever called.
        Collection<Integer> channels = channelData.getSelectedChannels(context);

        if (channels == null || channels.isEmpty()) {
            return;
        }

        loadTiles(channels);
    }

    private void loadTiles(final Collection<Integer> channels) {


        final TileScale scale = TileScale.LOUD_REPORTS;

        // The square is centred on the user's position and sized by the loud-report tile scale,
        // then turned into WKT text for the tiles request.
        WktHelper.Square area = WktHelper.getSquareAroundLocation(
                new LatLng(userLocation.getLatitude(), userLocation.getLongitude()),
                scale.getScale());
        String areaWkt = WktHelper.rectToWktString(area);

        try {
            Request<JSONArray> request = new TilesRequest(
                    areaWkt,
                    scale,
                    new Response.Listener<Collection<Tile>>() {
                        @Override
                        public void onResponse(Collection<Tile> response) {
                            TLog.d(TAG, "response loadTiles: " + response.size() + " results");
                            tileLoadDate = new Date();
                            // Fans out one search-id request per pair, so 3 tiles and 2 channels
                            // give 6 independent chains that page on their own.
                            for (Tile tile : response) {
                                for (Integer channel : channels) {
                                    loadReportSearchId(tile, channel);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TLog.e(TAG, new Exception("error loadTiles", error));
                    // Only this request's chain stops; chains already started for other tiles keep
                    // running.
                    errorListener.onFail(error);
                }
            }, context);

            // Volley would otherwise answer from its stored response; removing entries whose
            // server date is more than a week old makes the queue fetch this URL again.
            Cache.Entry entry = queue.getCache().get(request.getUrl());
            if (entry != null && entry.serverDate < System.currentTimeMillis() - ONE_WEEK_TIME) {
                queue.getCache().remove(request.getUrl());
            }

            queue.add(request);
        } catch (AuthFailureError e) {
            // The exception comes from building the request, so nothing is queued and
            // errorListener is not called.
            onAuthFailureError(e);
        }
    }

    private void loadReportSearchId(final Tile tile, final int channelId) {
        try {
            // The filter covers one tile, one channel and loud reports only, and passes the date
            // stored for this tile and channel, which loadReports updates once paging ends.
            Request<JSONObject> request = new ReportsSearchIdRequest(
                    new ReportFilterInfo(
                            tile.getUuid(),
                            Collections.singleton(channelId),
                            ReportAppearance.LOUD,
                            TileDownloadInfo.getInstance(context).getTileChannelDate(tile.getUuid(),
                                    channelId)
                    ),
                    new Response.Listener<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                            TLog.d(TAG, "response loadReportSearchId" + response);
                            // The returned search id names the result set that loadReports then
                            // reads from page 0 onwards.
                            loadReports(response, tile, 0, channelId);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TLog.e(TAG, new Exception("error loadReportSearchId", error));
                    errorListener.onFail(error);
                }
            }, context);

            Cache.Entry entry = queue.getCache().get(request.getUrl());
            if (entry != null && entry.serverDate < System.currentTimeMillis() - ONE_WEEK_TIME) {
                queue.getCache().remove(request.getUrl());
            }

            queue.add(request);
        } catch (AuthFailureError e) {
            onAuthFailureError(e);
        }
    }

    private void loadReports(final int reportSearchId, final Tile tile, final int pageNum,
            final int channelId) {
        Response.Listener<Collection<ReportBasicData>> sucListener
                = new Response.Listener<Collection<ReportBasicData>>() {
            @Override
            public void onResponse(Collection<ReportBasicData> response) {
                TLog.d(TAG, "success loadReports (page " + pageNum + ")");
                // Every page, including the final empty one, reaches successListener, so callers
                // get several calls for each tile and channel.
                successListener.onSuccess(response);
                // Paging stops only on an empty page: 230 reports give pages of 100, 100 and 30,
                // then an empty page 3, so four requests run before the tile date is stored.
                if (response.size() > 0) {
                    loadReports(reportSearchId, tile, pageNum + 1, channelId);
                } else {
                    // The date is written only after an empty page, so a chain that fails partway
                    // leaves the earlier stored date in place.
                    TileDownloadInfo.getInstance(context)
                            .updateTileChannel(tile.getUuid(), channelId, tileLoadDate);
                }
            }
        };


        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TLog.e(TAG, new Exception("error loadReports", error));
                errorListener.onFail(error);
            }
        };
        // For page 2 this gives firstReport 200 and lastReport 299.
        int firstReport = pageNum * REPORT_PAGE_SIZE;
        int lastReport = firstReport + REPORT_PAGE_SIZE - 1;
        try {
            Request<JSONArray> request = new ReportsByReportsSearchIdRequest(
                    reportSearchId,
                    firstReport,
                    lastReport,
                    sucListener,
                    errListener,
                    context, queue, true);

            Cache.Entry entry = queue.getCache().get(request.getUrl());
            if (entry != null && entry.serverDate < System.currentTimeMillis() - ONE_WEEK_TIME) {
                queue.getCache().remove(request.getUrl());
            }

            queue.add(request);
        } catch (AuthFailureError e) {
            onAuthFailureError(e);
        }
    }

    private void onAuthFailureError(AuthFailureError e) {
        // A logged-out user's auth failure is dropped without any report or callback.
        if (UserInfo.isLoggedIn(context)) {
            new SolveLiaError.Builder()
                    .setMessage("Error loading proximity reports in background")
                    .setTag(TAG)
                    .setThrowable(e)
                    .build()
                    .send();
        }
    }
}

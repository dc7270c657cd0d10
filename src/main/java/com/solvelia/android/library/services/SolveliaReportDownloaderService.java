/*
 * Periodically fetches nearby reports in the background and passes them to proximity alerting.
 * restartService arms a repeating alarm that sends intents to the given subclass, and also
 * schedules one direct attempt about ten seconds later. Each intent queues an attempt on the
 * shared background executor. Every attempt first goes through canTryDownloadReports. The static
 * lastDownloadTry is shared by all these paths and is stamped when a download starts and again
 * when it succeeds or fails.
 */
package com.solvelia.android.library.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.android.volley.VolleyError;
import com.solvelia.android.library.TMLocationManager;
import com.solvelia.android.library.cache.dataaccess.ChannelData;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.net.ServerAPI;
import com.solvelia.android.library.net.callbacks.FailCallback;
import com.solvelia.android.library.net.callbacks.SuccessCallback;
import com.solvelia.android.library.net.requestdata.ReportBasicData;
import com.solvelia.android.library.proximityalerting.ProximityManager;
import com.solvelia.android.library.proximityalerting.ProximityReportDownloader;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;
import com.solvelia.android.library.utils.TLog;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class SolveliaReportDownloaderService extends IntentService {
    private static final String TAG = "SolveliaReportDownloaderService";

    private static final int MIN_DOWNLOAD_INTERVAL_SEC = 15 * 60; // 15 minutes
    /**
     * Minimum gap between attempts: 7 * 60 + 30 = 450 s, which is 450 000 ms.
     */
    private static final int MIN_GAP_AFTER_DOWNLOAD_INTERVAL_SEC = 7 * 60 + 30; // 7.5 minutes
    private static final long MIN_DOWNLOAD_INTERVAL_MS = MIN_DOWNLOAD_INTERVAL_SEC * 1000;
    private static final long MIN_GAP_AFTER_DOWNLOAD_INTERVAL_MS = MIN_GAP_AFTER_DOWNLOAD_INTERVAL_SEC * 1000;

    // Time of the last download attempt, used to throttle further attempts.
    private static Date lastDownloadTry = new Date(0);

    /**
     * Sets an inexact repeating alarm whose first trigger is now and whose period is 15 minutes.
     * ELAPSED_REALTIME_WAKEUP counts from boot and can wake the device. Separately, one attempt
     * runs after 10 000 ms on a new single-thread scheduler.
     */
    public static void restartService(Context context, Class<? extends SolveliaReportDownloaderService> clz) {
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, clz);
        // FLAG_CANCEL_CURRENT cancels a matching pending intent (request code 0, same target
        // class) before creating this one, so repeated restarts don't keep an older one alive.
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        service.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), MIN_DOWNLOAD_INTERVAL_MS, pending);

        TLog.d(TAG, "Service was asked to (re)start. Waiting a bit before starting...");

        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.schedule(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "(Re)starting report downloader service");
                attemptToDownloadReports(context);
            }
        }, 10000, TimeUnit.MILLISECONDS);
        // The scheduled attempt still runs; the thread ends after it.
        executorService.shutdown();
    }

    public SolveliaReportDownloaderService() {
        super("SolveliaReportDownloaderService");
    }

    /**
     * This runs on the IntentService worker thread, but the attempt is handed to the shared
     * background executor. The method therefore returns at once without waiting for the checks or
     * the download.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        TLog.d(TAG, "onHandleIntent was called");
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                attemptToDownloadReports(SolveliaReportDownloaderService.this);
            }
        });
    }

    /**
     * Shared entry for the alarm path and the delayed restart path. Runtime exceptions from the
     * checks or from starting the download are logged and swallowed here.
     */
    private static void attemptToDownloadReports(Context context) {
        try {
            if (!canTryDownloadReports(context)) {
                TLog.d(TAG, "Skipping background report downloads");
            } else {
                TLog.d(TAG, "**** Now updating reports ****");
                downloadReports(context);
            }
        } catch (RuntimeException e) {
            TLog.e(TAG, e);
        }
    }

    /**
     * Checks run in order and stop at the first failure, logging the reason: network, throttle,
     * location, app info, then user info. The result is true only when all of them pass.
     */
    private static boolean canTryDownloadReports(Context context) {
        boolean canTryDownloadReports = false;

        if (!hasAvailableInternetConnection(context)) {
            TLog.d(TAG, "No internet connection available");
        } else {
            // Example: an attempt stamped at time T blocks further attempts until T + 450 000 ms.
            // The initial Date(0) lies far in the past, so the throttle never blocks the first
            // attempt.
            Date earliestNextRetry = new Date(lastDownloadTry.getTime() + MIN_GAP_AFTER_DOWNLOAD_INTERVAL_MS);
            if (new Date().before(earliestNextRetry)) {
                TLog.d(TAG, "Already tried to download reports recently");
            } else if (getUserLocation(context) == null) {
                TLog.d(TAG, "No last user location");
            } else if (AppInfo.getCurrentAppInfo(context) == null) {
                TLog.d(TAG, "AppInfo is null");
            } else if (UserInfo.getCurrentUserInfo(context) == null) {
                TLog.d(TAG, "UserInfo is null, user musn't be logged in.");
            } else {
                canTryDownloadReports = true;
            }
        }
        return canTryDownloadReports;
    }

    private static boolean hasAvailableInternetConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // No active network gives null and so false. Otherwise the network counts if it is
        // connected, connecting, or reported available.
        return info != null && (info.isConnectedOrConnecting() || info.isAvailable());
    }

    @Nullable
    private static Location getUserLocation(Context context) {
        return TMLocationManager.getLocation(context);
    }

    private static void downloadReports(final Context context) {
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            public void run() {
                // Stamped before load() so that attempts arriving while the request is in flight
                // are throttled too. Each callback stamps it again, so the 7.5-minute window
                // restarts when the request ends.
                lastDownloadTry = new Date();
                new ProximityReportDownloader(context, ServerAPI.getInstance(context).getQueue(),
                        getUserLocation(context),
                        new SuccessCallback<Collection<ReportBasicData>>() {
                            public void onSuccess(Collection<ReportBasicData> list) {
                                // An empty result skips the alert update but still refreshes the
                                // stamp below.
                                if (list.size() > 0) {
                                    TLog.d(TAG, list.size() + " reports downloaded for some tile");
                                    updateReportAlerts(list, context);
                                }
                                lastDownloadTry = new Date();
                            }
                        }, new FailCallback<VolleyError>() {
                    @Override
                    public void onFail(VolleyError volleyError) {
                        TLog.d(TAG, "onHandleIntent -> FAILED to download reports pins: " + volleyError);
                        lastDownloadTry = new Date();
                    }
                }, ChannelData.instance).load();
            }
        });
    }

    /**
     * Reads the location afresh. Without one, the downloaded reports are not checked against any
     * position.
     */
    private static void updateReportAlerts(Collection<ReportBasicData> reportsData, Context context) {
        Location location = getUserLocation(context);
        if (location != null) {
            ProximityManager proximityManager = ProximityManager.getInstance();
            proximityManager.checkReports(context, reportsData, location);
            TLog.d(TAG, "UPDATED " + reportsData.size() + " reports in DB");
        }
    }
}

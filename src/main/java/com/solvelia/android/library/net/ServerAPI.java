/*
 * Holds one Volley request queue and a single-thread scheduler, shared app-wide through a lazily
 * created singleton. AppState calls checkServerConnection after a state change leaves any bad
 * state set, and the call schedules a probe 10 seconds out. The probe sends a plain HTTP request
 * to the first server in AppInfo; each failure or rejected status schedules the next probe.
 * Polling ends once RequestHelper accepts a status and MAINTENANCE and POORCONNECTIVITY are
 * cleared, or when no AppInfo is available. While OFFLINE is set, each probe only reschedules
 * itself without sending.
 */
package com.solvelia.android.library.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.solvelia.android.library.exceptions.SolveLiaError;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.net.requests.RequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Volley Server API for in-app usage.
 *
 */
@Instrumented
public class ServerAPI {

    private static final String TAG = "ServerAPI";

    private static final int DEFAULT_REQUEST_TIMEOUT_MS = 20000;
    /**
     * Seconds, as the schedule call passes TimeUnit.SECONDS.
     */
    private static final int SERVER_CHECK_INTERVAL = 10;

    private final RequestQueue queue;
    private final ScheduledExecutorService connectionCheckThread;

    private static ServerAPI instance;
    private static final Object instanceLock = new Object();

    /**
     * Gets the singleton instance
     *
     * @return the instance
     */
    public static ServerAPI getInstance(Context context) {
        // Double-checked creation; the queue is built with the context of the first call.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ServerAPI(context);
                }
            }
        }
        return instance;
    }

    private ServerAPI(Context context) {
        this.queue = Volley.newRequestQueue(context);
        // One thread, so probes run one at a time and each reschedule waits its turn.
        this.connectionCheckThread = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * @return the volley queue used for server requests.
     */
    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Starts a periodic background test of server connection, to determine if the server is in maintenance/offline state
     */
    void checkServerConnection(final Context context) {
        // With no bad state left nothing is scheduled, which is what ends the polling loop.
        if (!AppState.getInstance().isServerAvailable()) {
            connectionCheckThread.schedule(new Runnable() {
                @Override
                public void run() {
                    // OFFLINE also makes isServerAvailable false, so this call always queues
                    // another probe 10 seconds later.
                    if (AppState.getInstance().isOffline()) {
                        checkServerConnection(context);
                        return;
                    }

                    final AppInfo appInfo = AppInfo.getCurrentAppInfo(context);
                    // No AppInfo ends the loop without rescheduling; it restarts only when
                    // AppState changes a state and a bad one remains.
                    if (appInfo == null) return;

                    try {
                        final int status = sendConnectionTestRequest(appInfo);
                        checkServerStatus(status, context);
                    } catch (IOException e) {
                        // The next probe is queued before the report so a failing report cannot
                        // stop polling.
                        checkServerConnection(context);
                        // Don't send a report if the device is offline
                        if (!AppState.getInstance().isOffline()) {
                            new SolveLiaError.Builder()
                                    .setMessage("Error checking server maintenance: " + e)
                                    .setTag(TAG)
                                    .build()
                                    .send();
                        }
                    }
                }
            }, SERVER_CHECK_INTERVAL, TimeUnit.SECONDS);
        }
    }

    private int sendConnectionTestRequest(AppInfo appInfo) throws IOException {
        URL url;
        int status;
        HttpURLConnection con = null;
        try {
            // Only the first server URL is probed. A malformed URL throws MalformedURLException,
            // an IOException, so it is retried like a network failure.
            url = new URL(appInfo.getServers().get(0));
            con = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
            con.setRequestProperty("User-Agent", "Android Application");
            con.setRequestProperty("Connection", "close");
            // A server that accepts but never answers times out too, and polling goes on.
            con.setConnectTimeout(DEFAULT_REQUEST_TIMEOUT_MS);
            con.setReadTimeout(DEFAULT_REQUEST_TIMEOUT_MS);
            con.connect();
            // Any HTTP status, including 4xx and 5xx, returns normally; RequestHelper decides
            // whether it counts as good.
            status = con.getResponseCode();
        } finally {
            if (con != null) {
                // Runs even when connect or getResponseCode throws, so the connection is always
                // released.
                con.disconnect();
            }
        }
        return status;
    }

    private void checkServerStatus(int status, Context context) {
        final boolean isGoodStatus = RequestHelper.checkServerStatus(context, status);
        if (!isGoodStatus) {
            // A rejected status keeps the current states and simply probes again in 10 seconds.
            checkServerConnection(context);
        } else {
            // Chaining works because setState returns the instance; each state that changes sends
            // its own OnStateChange, and OFFLINE is left untouched.
            AppState.getInstance()
                    .setState(AppState.State.MAINTENANCE, false, context)
                    .setState(AppState.State.POORCONNECTIVITY, false, context);
        }
    }
}

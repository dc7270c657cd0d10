/*
 * Hosts the Cordova web app alongside Mapbox and a set of service managers, and forwards every
 * lifecycle callback, connectivity change and location update to each manager in that set.
 * onCreate initialises Mapbox, loads the start page, builds the managers and calls their onCreate;
 * the location manager joins the set either straight away or from the permission answer.
 * registerNetworkReceiver listens for connectivity broadcasts and checks the current state at
 * once; connectivityChanged updates AppState and isWifiMode under a lock and notifies the managers
 * on a background thread only when something changed. A static weak reference lets other code
 * reach the current activity without keeping a destroyed one in memory.
 */
package com.solvelia.android.library;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.widget.RelativeLayout;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.solvelia.android.library.annotations.Report;
import com.solvelia.android.library.cache.TMDataProviderAdapter;
import com.solvelia.android.library.cordovaplugin.event.LocationUpdate;
import com.solvelia.android.library.exceptions.ExceptionHandler;
import com.solvelia.android.library.net.AppState;
import com.solvelia.android.library.net.ServerAPI;
import com.solvelia.android.library.offline.OfflineMapManager;
import com.solvelia.android.library.offline.TMOfflineRegionManager;
import com.solvelia.android.library.permissions.PermissionsManager;
import com.solvelia.android.library.receivers.SolveLiaBroadcastReceiver;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;
import com.solvelia.android.library.utils.ModuleUtils;
import com.solvelia.android.library.utils.TLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.engine.ThunderMapsWebView;

import solvelia.com.library.android.cordova.R;

/**
 * Cordova host activity that passes every lifecycle, connectivity and location event on to each
 * SolveliaServiceManager in serviceManagers.
 */
@SuppressWarnings("deprecation")
public abstract class CordovaActivity extends org.apache.cordova.CordovaActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, TMLocationManager.OnLocationChangeCallback {
    /**
     * Written by the constructor, so it points at the most recently constructed activity; being
     * weak, it does not stop that activity from being garbage collected.
     */
    public static WeakReference<CordovaActivity> instance;
    /**
     * A set safe to iterate while the main thread adds to it, so the background tasks below may
     * walk it; adding the same manager twice has no effect.
     */
    private final Set<SolveliaServiceManager> serviceManagers = new CopyOnWriteArraySet<>();
    /**
     * Guards isWifiMode, which connectivityChanged writes and isWifiMode() reads, possibly from
     * different threads.
     */
    private final Object connectivityLock = new Object();
    public static final String INTENT_LAUNCH_CAUSE_KEY = "ca_launch_cause";
    public static final int LAUNCH_CAUSE_UNKNOWN = 0;
    public static final int LAUNCH_FROM_NOTIFICATION = 1;

    private PermissionsManager permissionsManager;
    private ViewManager viewManager;
    private MapboxMap mapboxMap;
    private MapManager mapManager;
    private OfflineMapManager offlineManager;
    private SignatureCanvasManager signatureCanvasManager;
    private TMLocationManager locationManager;
    private ThunderMapsWebView webView;
    private RelativeLayout.LayoutParams params;
    private volatile CallbackContext cordovaCallback;
    private SolveLiaBroadcastReceiver receiver;
    private boolean isInitialConnectivityCheck = true;
    /**
     * True only if Wi-Fi was connected at the last connectivity check; it starts false until the
     * first check.
     */
    private boolean isWifiMode;
    /**
     * Holds the intent that started or last re-delivered to this activity, until clearLaunchIntent
     * drops it.
     */
    private Intent lastLaunchIntent = null;

    public CordovaActivity() {
        instance = new WeakReference<>(this);
    }

    public static CordovaActivity getInstance() {
        // Returns null when no activity has been constructed yet or the last one has been
        // collected.
        return instance == null ? null : instance.get();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLaunchIntent = getIntent();
        // Mapbox is initialised with the token from resources before the layout is inflated and
        // before any manager is built.
        Mapbox.getInstance(this, getString(R.string.mapboxToken));
        setContentView(R.layout.cordova_activity);
        loadUrl(this.launchUrl);
        // Created first because the choice of how to add the location manager depends on its
        // permission check.
        permissionsManager = new PermissionsManager(this);
        if (!permissionsManager.hasLocationPermissions()) {
            // Without permission, the location manager is created when the request's first answer
            // comes, after the onCreate loop below, and started on a grant; getLocationManager()
            // returns null until then.
            permissionsManager.requestLocationPermission((manifestPermissionString, hasAccessToPermission) -> {
                // Guards against building a second location manager if the answer arrives more
                // than once; a new instance would be a distinct object, so the set would not drop
                // it as a duplicate.
                if (locationManager == null) {
                    addLocation();
                }
                if (hasAccessToPermission) {
                    // Null is passed because the saved state given to onCreate is not available in
                    // this callback.
                    locationManager.onCreate(null);
                }
            });
        } else {
            // With permission already held, the location manager is in the set before the loop
            // below, so it gets onCreate with the saved state like the others.
            addLocation();
        }
        mapManager = new MapManager(this);
        viewManager = new ViewManager(this);
        offlineManager = new OfflineMapManager(this, new TMOfflineRegionManager(this));
        signatureCanvasManager = new SignatureCanvasManager(this);
        // CopyOnWriteArraySet keeps insertion order, so managers receive each forwarded callback
        // in this order, after the location manager when it was added above.
        serviceManagers.addAll(Arrays.asList(permissionsManager, mapManager, viewManager, offlineManager, signatureCanvasManager, new NotificationBroadcastReceiver(this)));
        for (SolveliaServiceManager service : serviceManagers) {
            service.onCreate(savedInstanceState);
        }
    }

    private void addLocation() {
        LocationEngine locationEngine = LocationEngineProvider.getBestLocationEngine(this);
        // Passing this as the last argument makes onLocationChange below the receiver of every
        // location fix.
        locationManager = new TMLocationManager(new LocationUpdate.Factory(this), this, locationEngine, ExceptionHandler.ForApplication.instance, this);
        serviceManagers.add(locationManager);
    }

    @Override
    public void createViews() {
        // Replaces Cordova's default view setup: the engine's web view is placed into the mainview
        // layout with full width and height.
        webView = (ThunderMapsWebView) appView.getView();
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setId(R.id.solvelia_web_view);
        webView.setLayoutParams(params);
        ((RelativeLayout) findViewById(R.id.mainview)).addView(webView);
        // A transparent background lets siblings in mainview show through where the page draws
        // nothing, and the elevation draws the page above them.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.requestFocusFromTouch();
        webView.setElevation(15);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onRestart();
        }
        // Runs after the managers have handled onRestart.
        ModuleUtils.getInstance(this).startReportDownloadService(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onStart();
        }
        // On every start, a background task checks the cache item "clear_cache"; while it is
        // missing or not "true", the ServerAPI request queue's cache is cleared and the item is
        // set to "true", so the clearing happens once and later starts skip it.
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TMDataProviderAdapter adapter = TMDataProviderAdapter.DefaultImpl.instance;
                String clearedItem = adapter.getCacheItem(CordovaActivity.this, "clear_cache");
                if (clearedItem == null || !clearedItem.equals("true")) {
                    ServerAPI.getInstance(CordovaActivity.this).getQueue().getCache().clear();
                    adapter.setCacheItem(CordovaActivity.this, "clear_cache", "true");
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onPause();
        }
        // Started after the managers have paused, so location keeps being handled while the
        // activity is in the background.
        ModuleUtils.getInstance(this).startBackgroundLocationService(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Only the single-argument onSaveInstanceState below forwards to the managers; this
        // variant calls super alone.
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (SolveliaServiceManager service : serviceManagers) {
            service.onDestroy();
        }
        // receiver is set only by registerNetworkReceiver, so activities that never registered
        // skip the unregister; nulling it avoids a second unregister.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        Report.reset();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getLastLaunchIntent return this newer intent instead of the one from
        // onCreate.
        this.lastLaunchIntent = intent;
    }

    public void clearLaunchIntent() {
        lastLaunchIntent = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (SolveliaServiceManager service : serviceManagers) {
            service.onSaveInstanceState(outState);
        }
    }

    public Intent getLastLaunchIntent() {
        return lastLaunchIntent;
    }

    /**
     * Registers the network receiver
     */
    public void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver reports broadcasts back through connectivityChanged with this activity.
        receiver = new SolveLiaBroadcastReceiver(this);
        registerReceiver(receiver, filter);
        TLog.d(TAG, "Broadcast Receiver set up");
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the current state right away so AppState and isWifiMode are correct without
        // waiting for the first broadcast.
        connectivityChanged(connMgr);
    }

    /**
     * Called when the connectivity state changes. Sets isWifiMode appropriately
     * @param connMgr is the connectivity manager
     */
    public void connectivityChanged(ConnectivityManager connMgr) {
        TLog.d(TAG, "Connectivity Change Broadcast");
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        AppState appState = AppState.getInstance();
        // Read before setState below, so it reflects the state from the previous check.
        boolean prev = !appState.isOffline();
        boolean prevWifi = isWifiMode;
        boolean curr = wifi != null && wifi.isConnected();
        // wifi or mobile is null when the device has no such network type. The device counts as
        // online if either network is connected.
        if (mobile != null) {
            curr = curr || mobile.isConnected();
        }
        boolean currWifi = wifi != null && wifi.isConnected();
        // AppState is written on every call, changed or not; only the notification below is
        // conditional.
        AppState.getInstance().setState(AppState.State.OFFLINE, !curr, this);
        boolean changed = false;
        synchronized (connectivityLock) {
            // Example: online over mobile before, then Wi-Fi connects: prev and curr are both true
            // but prevWifi false and currWifi true, so changed becomes true and isWifiMode flips
            // to true.
            if (prev != curr || prevWifi != currWifi) {
                changed = true;
                isWifiMode = currWifi;
            }
        }
        if (changed) {
            // Called outside the lock so the managers' work never holds connectivityLock.
            notifyConnectivityChanged();
        }
    }

    public void notifyConnectivityChanged() {
        TLog.d(TAG, "Network state has changed");
        // AsyncTask.execute runs the loop on AsyncTask's default serial executor, so managers
        // receive networkStateChanged off the main thread, one notification after another.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "Connectivity state change, notifiying services");
                for (SolveliaServiceManager service : serviceManagers) {
                    service.networkStateChanged();
                }
            }
        });
    }

    @Override
    public void onLocationChange(Location location) {
        // Like connectivity changes, each fix is forwarded off the main thread, so a slow manager
        // does not block the location callback.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "Location change, notifiying services");
                for (SolveliaServiceManager service : serviceManagers) {
                    service.locationChanged(location);
                }
            }
        });
    }

    public void reset() {
        // Forwarded in the same set order as the lifecycle callbacks.
        for (SolveliaServiceManager service : serviceManagers) {
            service.reset();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permissions manager gets the first look; only a request it does not claim falls
        // through to Cordova's handling.
        boolean handled = permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setCordovaCallback(CallbackContext context) {
        // Volatile so background tasks reading getCordovaCallback see the latest context without
        // locking.
        this.cordovaCallback = context;
    }

    public boolean isWifiMode() {
        // Read under the same lock as the write in connectivityChanged, so callers on any thread
        // see the latest mode.
        synchronized (connectivityLock) {
            return isWifiMode;
        }
    }

    public ThunderMapsWebView getWebView() {
        return webView;
    }

    public CallbackContext getCordovaCallback() {
        return cordovaCallback;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }

    public MapManager getMapmanager() {
        return mapManager;
    }

    public OfflineMapManager getOfflineManager() {
        return offlineManager;
    }

    public TMLocationManager getLocationManager() {
        return locationManager;
    }

    public SignatureCanvasManager getSignatureCanvasManager() {
        return signatureCanvasManager;
    }
}

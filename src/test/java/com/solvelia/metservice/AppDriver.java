package com.solvelia.metservice;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Drives the app the way its users do: the real MainActivity under Robolectric, plugin calls handed
 * to the plugin as Cordova's bridge hands them, the main looper run between steps, and location
 * fixes fed through the system location service.
 */
public class AppDriver {
    public static final String PLUGIN = "SolveLiaCordovaPlugin";

    /** A JS callback: records every result the plugin sends on it. */
    public static class Call extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        private final Consumer<PluginResult> listener;

        Call(String id, CordovaWebView webView, Consumer<PluginResult> listener) {
            super(id, webView);
            this.listener = listener;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            if (listener != null) {
                listener.accept(result);
            }
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int callCount;

    public AppDriver() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(200);
        pageLoaded(activity);
    }

    /** Tells Cordova the page has loaded, as the web view would; else its load timeout shows an error. */
    public static void pageLoaded(MainActivity activity) {
        android.webkit.WebView view = activity.getWebView();
        shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }

    public CordovaPlugin plugin() {
        return activity.getWebView().getCordovaWebView().getPluginManager().getPlugin(PLUGIN);
    }

    /** Calls the plugin with action "exec" and these arguments, and waits for the first answer. */
    public Call exec(Object... args) {
        return call("exec", new JSONArray(java.util.Arrays.asList(args)), null);
    }

    /**
     * Calls the plugin as cordova.exec(ok, fail, PLUGIN, action, args) would: a refused action is
     * answered INVALID_ACTION, as Cordova's PluginManager does. Waits up to 10 s for a first answer.
     */
    public Call call(String action, JSONArray args, Consumer<PluginResult> listener) {
        Call call = new Call(PLUGIN + (++callCount), activity.getWebView().getCordovaWebView(), listener);
        boolean handled;
        try {
            handled = plugin().execute(action, args.toString(), call);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!handled) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        long end = System.currentTimeMillis() + 10000;
        while (call.results.isEmpty() && System.currentTimeMillis() < end) {
            idle(20);
        }
        idle(100);
        return call;
    }

    /** Registers the event callback (legacy "setCordovaCallback") and returns it. */
    public Call events() {
        return call("setCordovaCallback", new JSONArray(), null);
    }

    /** Grants location permission as the user does in the system's dialog: the activity's request gets its result. */
    public void grantLocation() {
        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            activity.onRequestPermissionsResult(request.requestCode, permissions, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        }
        idle(100);
    }

    /** Runs the main looper for about this many milliseconds of clock, letting other threads work. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Feeds a location fix to the GPS and network providers. */
    public static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
        idle(100);
    }
}

/*
 * Tracks runtime permission requests for the hosting activity and passes each outcome back to the
 * callers. A request goes through requestPermissionOfType, which records an AskPermissionState
 * keyed by the manifest permission string and then either shows a rationale dialog or asks the
 * system directly. While that entry exists, further requests for the same permission only add
 * their callbacks. The activity must forward its permission results to onRequestPermissionsResult,
 * which removes the entry, notifies callbacks, and on a denial either asks again or shows a
 * failure dialog.
 */
package com.solvelia.android.library.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.SolveliaServiceManager;
import com.solvelia.android.library.utils.TLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PermissionsManager implements SolveliaServiceManager {
    private static final String TAG = "PermissionsManager";

    private final CordovaActivity activity;

    /**
     * One entry per permission being asked for; its presence is what merges concurrent requests,
     * so every path that finishes a request removes it, or later requests would be absorbed
     * without reaching the system.
     */
    private final Map<String, AskPermissionState> currentPermissionOptions = new HashMap<>();

    /**
     * Milliseconds of the last direct system request; only the no-rationale path sets it, and
     * onRequestPermissionsResult compares against it to classify a quick denial.
     */
    private long lastRequest = 0;

    public PermissionsManager(CordovaActivity activity) {
        this.activity = activity;
    }

    public boolean hasLocationPermissions() {
        LocationPermissionOption locationPermissionOption = new LocationPermissionOption(activity);

        return hasPermissionOfType(locationPermissionOption);
    }

    public void requestLocationPermission(@Nullable Callback onResponse) {
        LocationPermissionOption locationPermissionOption = new LocationPermissionOption(activity);

        // A null callback becomes an empty collection, so the request state never holds null
        // entries.
        Collection<Callback> callbacks = onResponse == null ? Collections.<Callback>emptyList() : Collections.singleton(onResponse);

        requestPermissionOfType(locationPermissionOption, callbacks);
    }

    private boolean hasPermissionOfType(PermissionOption permissionOption) {
        return hasPermissionOfType(permissionOption.getManifestPermissionString());
    }

    private boolean hasPermissionOfType(String permission) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermissionOfType(final PermissionOption permissionOption, Collection<Callback> callbacks) {

        // If a prompt for this permission is still pending, the new callbacks join it and no
        // second prompt is started.
        AskPermissionState existing = currentPermissionOptions.get(permissionOption.getManifestPermissionString());

        if (existing != null) {
            existing.callbacks.addAll(callbacks);
            return;
        }

        currentPermissionOptions.put(permissionOption.getManifestPermissionString(),
                new AskPermissionState(permissionOption, callbacks));

        TLog.d(TAG, "request permission");
        // When this returns true, the rationale dialog runs before the system prompt.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permissionOption.getManifestPermissionString())) {
            TLog.i(TAG, "Displaying permission rationale to provide additional context.");
            // The dialog's only button issues the system request with the after-explanation code,
            // so the result handler can tell this prompt apart from a direct one.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle(permissionOption.getPermissionRequestDialogTitle());
                    alertDialog.setMessage(permissionOption.getPermissionRequestDialogMessage());
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, permissionOption.getPermissionRequestDialogOKButtonTitle(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{permissionOption.getManifestPermissionString()},
                                            permissionOption.getRequestPermissionAfterExplanationCode());
                                }
                            });
                    // Not cancelable, so the rationale can only be left through the button that
                    // issues the request; a cancel would leave the map entry with no prompt
                    // pending.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
        } else {
            TLog.d(TAG, "No Explanation required");

            // Stamped right before the request, so a denial the system returns at once can be
            // recognised by its short delay.
            lastRequest = System.currentTimeMillis();
            ActivityCompat.requestPermissions(activity,
                    new String[]{permissionOption.getManifestPermissionString()},
                    permissionOption.getRequestPermissionCode());
        }
    }

    /**
     * Returns true when the result belonged to a request tracked here and false otherwise, so the
     * caller can pass it on. Only the first permission and grant result are read, matching the
     * single-permission arrays built above.
     */
    public boolean onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {

        // An interrupted prompt gives empty arrays: its request is cancelled, so a later one asks
        // again, and its callbacks hear that the permission is not granted.
        if (permissions.length == 0) {
            for (AskPermissionState cancelled : currentPermissionOptions.values()) {
                if (requestCode == cancelled.option.getRequestPermissionCode()
                        || requestCode == cancelled.option.getRequestPermissionAfterExplanationCode()) {
                    currentPermissionOptions.remove(cancelled.option.getManifestPermissionString());
                    for (Callback callback : cancelled.callbacks) {
                        callback.onResponse(cancelled.option.getManifestPermissionString(), false);
                    }
                    return true;
                }
            }
            return false;
        }

        // Even if granted, this will have an entry
        AskPermissionState askedState = currentPermissionOptions.get(permissions[0]);

        // If no match here, we have not asked for this particular permission.
        if (askedState != null) {

            // Removed first so the re-request below registers a fresh entry instead of merging
            // into this one.
            currentPermissionOptions.remove(askedState.option.getManifestPermissionString());

            TLog.d(TAG, "perm result: " + requestCode + "," + permissions[0] + "," + grantResults[0]);
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TLog.v(TAG, "GRANTED");
                askedState.option.getNewPermissionChangeEvent().send();

                for (Callback callback : askedState.callbacks) {
                    callback.onResponse(askedState.option.getManifestPermissionString(), true);
                }

                return true;
            }

            // a denial arriving within 500 ms of the request is treated as a denial after explanation.
            int code = (System.currentTimeMillis() - lastRequest < 500) ? askedState.option.getRequestPermissionAfterExplanationCode() : requestCode;
            // Example: a denial 200 ms after lastRequest uses the after-explanation code and shows
            // the failure dialog; one after 3 s with the normal request code goes back through
            // requestPermissionOfType, which may show the rationale first.
            if (code == askedState.option.getRequestPermissionCode()) {
                TLog.v(TAG, "NOT GRANTED");
                // The re-request gets a copy of the same callbacks, so they hear false below now
                // and again when the new prompt resolves.
                requestPermissionOfType(askedState.option, askedState.callbacks);
            } else if (code == askedState.option.getRequestPermissionAfterExplanationCode()) {
                TLog.d(TAG, "NOT GRANTED - POST EXPLANTATION");
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(askedState.option.getPermissionFailDialogTitle());
                alertDialog.setMessage(askedState.option.getPermissionFailDialogMessage());
                // What happens after the failure dialog is decided by the listener the option
                // supplies.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, askedState.option.getPermissionFailDialogOKButtonTitle(), askedState.option.getNewPermissionFailDialogOKClickedListener());
                alertDialog.show();
            }

            for (Callback callback : askedState.callbacks) {
                callback.onResponse(askedState.option.getManifestPermissionString(), false);
            }

            return true;
        }

        return false;
    }

    /**
     * The lifecycle and event hooks below are empty; pending requests live only in this instance's
     * map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void reset() {

    }

    /**
     * NetworkState changed
     */
    @Override
    public void networkStateChanged() {

    }

    /**
     * Location changed
     */
    @Override
    public void locationChanged(Location location) {

    }

    /**
     * Receives the manifest permission string and whether it ended up granted; a cancelled or
     * denied prompt gives false.
     */
    public interface Callback {
        void onResponse(String permissionType, boolean isGranted);
    }

    private static class AskPermissionState {

        public final PermissionOption option;
        public Collection<Callback> callbacks;

        private AskPermissionState(PermissionOption option, Collection<Callback> callbacks) {
            this.option = option;
            // Copied into an ArrayList because the collections passed in may be immutable
            // (emptyList, singleton), while later requests addAll into this one.
            this.callbacks = new ArrayList<>(callbacks);
        }
    }
}

/*
 * Gives the permission flow that PermissionOption describes everything for fine location: the
 * permission string, two request codes, the dialog texts and what follows a grant or a final
 * denial. The only state it holds is the activity, which it uses to build the change event and to
 * open the settings page.
 */
package com.solvelia.android.library.permissions;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solvelia.android.library.CordovaActivity;
import com.solvelia.android.library.cordovaplugin.Event;
import com.solvelia.android.library.cordovaplugin.event.LocationPermissionChange;

/**
 * The fine location permission. After a final denial, the fail dialog's OK button opens the app's
 * settings page, where the user can still grant it.
 */
public class LocationPermissionOption implements PermissionOption {
    /**
     * Cordova numbers its plugins' permission requests up from 0, so these stay well above them.
     */
    private static final int REQUEST_CODE = 30001;
    /**
     * One above REQUEST_CODE. A result that carries this code came from a request made after the
     * rationale dialog was shown.
     */
    private static final int REQUEST_AFTER_EXPLANATION_CODE = 30002;

    private final CordovaActivity activity;

    public LocationPermissionOption(CordovaActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getManifestPermissionString() {
        // The fine permission, not the coarse one. The dialog texts below are written for it.
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    @Override
    public int getRequestPermissionCode() {
        return REQUEST_CODE;
    }

    @Override
    public int getRequestPermissionAfterExplanationCode() {
        return REQUEST_AFTER_EXPLANATION_CODE;
    }

    @Override
    public CharSequence getPermissionRequestDialogTitle() {
        return "Location access";
    }

    @Override
    public CharSequence getPermissionRequestDialogMessage() {
        return "Your location is used to show where you are on the map and to alert you to reports near you.";
    }

    @Override
    public CharSequence getPermissionRequestDialogOKButtonTitle() {
        return "OK";
    }

    @Override
    public CharSequence getPermissionFailDialogTitle() {
        return "Location access denied";
    }

    @Override
    public CharSequence getPermissionFailDialogMessage() {
        return "To see your location and get alerts for reports near you, allow location access in the app's settings.";
    }

    @Override
    public CharSequence getPermissionFailDialogOKButtonTitle() {
        return "Open settings";
    }

    @Override
    public Event getNewPermissionChangeEvent() {
        // Builds a new event on each call, tied to this activity.
        return new LocationPermissionChange(activity);
    }

    @Override
    public DialogInterface.OnClickListener getNewPermissionFailDialogOKClickedListener() {
        // Opens the system settings page for this app's own package, using a "package" URI built
        // from the package name. Nothing waits for a result, so the listener only navigates there.
        return (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}

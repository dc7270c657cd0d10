package com.solvelia.android.library.permissions;

import android.content.DialogInterface;

import com.solvelia.android.library.cordovaplugin.Event;

/**
 * One runtime permission as PermissionsManager asks for it: the manifest string, its two request
 * codes, the texts of the rationale and fail dialogs, and what follows a grant or a final denial.
 */
public interface PermissionOption {
    String getManifestPermissionString();

    /** Code of a request made without a rationale dialog. */
    int getRequestPermissionCode();

    /** Code of a request made after the rationale dialog; must differ from the plain code. */
    int getRequestPermissionAfterExplanationCode();

    CharSequence getPermissionRequestDialogTitle();

    CharSequence getPermissionRequestDialogMessage();

    CharSequence getPermissionRequestDialogOKButtonTitle();

    CharSequence getPermissionFailDialogTitle();

    CharSequence getPermissionFailDialogMessage();

    CharSequence getPermissionFailDialogOKButtonTitle();

    /** The event sent to JS when the permission is granted. */
    Event getNewPermissionChangeEvent();

    /** Run when the fail dialog's OK button is pressed. */
    DialogInterface.OnClickListener getNewPermissionFailDialogOKClickedListener();
}

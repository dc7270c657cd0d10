package com.solvelia.android.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * What the library needs from the app: icons, the main activity and the starts of its services.
 * The app names its subclass in a manifest meta-data entry whose name is this class's name.
 */
public abstract class ModuleUtils {

    private static ModuleUtils instance;

    /**
     * Instantiates the app's subclass once, by reflection, and keeps it.
     *
     * @throws IllegalStateException when the meta-data entry is missing or names no usable class
     */
    public static synchronized ModuleUtils getInstance(Context context) {
        if (instance == null) {
            try {
                String className = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(ModuleUtils.class.getName());
                instance = (ModuleUtils) Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("No ModuleUtils subclass in the manifest meta-data", e);
            }
        }
        return instance;
    }

    public abstract int getNotificationSmallIcon();

    public abstract int getAppIcon();

    public abstract void startReportDownloadService(Context context);

    public abstract String getServiceNoteTitle(Context context);

    public abstract String getServiceNoteDescription(Context context);

    public abstract void startSchedule(Context context);

    public abstract void startBackgroundLocationService(Context context);

    public abstract Intent getMainActivityIntent(Context context);
}

/*
 * On boot, restarts the library's schedule, background location service and report download
 * service for a signed-in user. The work runs on BackGroundThreadExecutor, so the user lookup
 * happens off the receiver's main-thread call.
 */
package com.solvelia.android.library.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;
import com.solvelia.android.library.utils.ModuleUtils;
import com.solvelia.android.library.utils.TLog;

public class SolveliaOnDeviceBoot extends BroadcastReceiver {

    private static final String TAG = "SolveliaOnDeviceBoot";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReceive(final Context context, final Intent intent) {
        TLog.d(TAG, "on device boot");
        // onReceive returns right after queuing the runnable, so the receiver does not wait for
        // the three starts.
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = UserInfo.getCurrentUserInfo(context);
                    // With no stored user, none of the three services is started, and a
                    // RuntimeException from any start is only logged.
                    if (userInfo != null) {
                        ModuleUtils.getInstance(context).startSchedule(context);
                        ModuleUtils.getInstance(context).startBackgroundLocationService(context);
                        ModuleUtils.getInstance(context).startReportDownloadService(context);
                    }
                } catch (RuntimeException ex) {
                    TLog.e(TAG, ex);
                }
            }
        });
    }
}

/*
 * A scheduled job whose only work is to start the service class a subclass names, after which it
 * reports itself finished.
 */
package com.solvelia.android.library.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class BGLocationJobIntentService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Intent myService = new Intent(this, getUpdateServiceClass());
        // From Android O a background app must use startForegroundService, and the started service
        // then has to call startForeground soon or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(myService);
        } else {
            startService(myService);
        }
        // The job's work is done once the service is started, so it is finished on return.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return true;
    }

    public abstract Class getUpdateServiceClass();
}

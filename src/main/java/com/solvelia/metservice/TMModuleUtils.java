/*
 * Supplies this app's icons, texts, activity and service classes to the shared module code, and
 * starts its background work. startSchedule queues a persisted job that runs TMBGJobIntentService,
 * but only for safety-brand apps. startBackgroundLocationService launches TMBLocationUpdateService
 * directly, in foreground form on newer Android.
 */
package com.solvelia.metservice;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.solvelia.android.library.info.BrandInfo;
import com.solvelia.android.library.utils.ModuleUtils;

public class TMModuleUtils extends ModuleUtils {

    /**
     * Scheduling again with the same id replaces the pending job rather than adding a second one.
     */
    public static final int JOB_ID = 1;
    /**
     * In milliseconds: 5 × 60 × 1000 = 300000, so the job waits at least five minutes before it
     * may first run.
     */
    public static final int MIN_LATENCY = 5 * 60 * 1000;
    /**
     * 获取推送图标
     */
    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_stat_notify;
    }

    /**
     * 获取app图标
     */
    @Override
    public int getAppIcon() {
        return R.mipmap.icon;
    }

    @Override
    public void startReportDownloadService(Context context) {
        TMReportDownloaderService.restartService(context, TMReportDownloaderService.class);
    }

    @Override
    public String getServiceNoteTitle(Context context) {
        // Fixed English title, unlike the description, which comes from string resources.
        return "Lightning protection active";
    }

    @Override
    public String getServiceNoteDescription(Context context) {
        return context.getResources().getString(R.string.app_name);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void startSchedule(Context context) {
        BrandInfo brandInfo = BrandInfo.getCurrentBrandInfo(context);
        if(brandInfo!=null && brandInfo.isSafetyApp()) {
            JobScheduler jobScheduler = (JobScheduler)(context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
            if (jobScheduler == null) {
                return;
            }
            ComponentName componentName = new ComponentName(context, TMBGJobIntentService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
            builder.setMinimumLatency(MIN_LATENCY);//延迟执行
            builder.setPersisted(true);//设备重启依然执行
            // Any network will do, so the job waits only until some connection exists.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            JobInfo jobInfo = builder.build();
            jobScheduler.schedule(jobInfo);
        }
    }

    /**
     * 开启后台位置获取service
     */
    @Override
    public void startBackgroundLocationService(Context context) {
        Intent intent = new Intent(context, TMBLocationUpdateService.class);
        // From Android 8.0 a background app must use startForegroundService, and the service then
        // has to call startForeground shortly after it starts.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 获取主页面的intent
     */
    @Override
    public Intent getMainActivityIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }
}

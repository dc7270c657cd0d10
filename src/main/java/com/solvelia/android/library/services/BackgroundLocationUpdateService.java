/*
 * Keeps a foreground service running for safety-app brands to track the device and report its
 * position to the server. onCreate connects a GoogleApiClient, and once it is connected and a
 * location permission is granted, a fused provider client streams balanced-power fixes into
 * mLocationCallback. A fix goes to updateAPI when no location has been accepted yet, or when it
 * lies more than 1000 m from the last accepted one. updateAPI sends a HEAD request on a background
 * executor and records the fix only on HTTP 200. Subclasses supply the notification channel id.
 */
package com.solvelia.android.library.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.solvelia.android.library.info.AppInfo;
import com.solvelia.android.library.info.BrandInfo;
import com.solvelia.android.library.info.UserInfo;
import com.solvelia.android.library.utils.BackGroundThreadExecutor;
import com.solvelia.android.library.utils.ModuleUtils;
import com.solvelia.android.library.utils.TLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import solvelia.com.library.android.cordova.R;

/**
 * We run a service in the background in order to get location updates
 * NOTE: Do NOT run long running / cpu intensive tasks in here
 * 1. gets location updates via GoogleAPIClient
 * 2. updates location on API if it detects significant changes
 */
@Instrumented
public abstract class BackgroundLocationUpdateService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "BckgdLocationUpdSrvc";
    /**
     * One threshold serves twice: as the request's smallest displacement, so the provider skips
     * smaller moves, and as the callback's filter against the last accepted fix.
     */
    public static final float MIN_DISTANCE_BEFORE_UPDATING_API = 1000f;// meters
    public static final int IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    public static final int PRIORITY = Notification.PRIORITY_LOW;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mRequest = new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setSmallestDisplacement(MIN_DISTANCE_BEFORE_UPDATING_API);

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                // Until a request succeeds, mLastLocation stays null, so every fix in that time
                // triggers a request; for example, after a failed upload the next fix is sent
                // again.
                if (mLastLocation != null) {
                    float distance = location.distanceTo(mLastLocation);
                    // Distance is measured from the last fix the server accepted, so a fix that is
                    // 1100 m from the previous delivered fix but only 900 m from the last accepted
                    // one is not sent.
                    if (distance > MIN_DISTANCE_BEFORE_UPDATING_API) {
                        updateAPI(location);
                    }
                } else {
                    updateAPI(location);
                }
            }
        }
    };

    /**
     * Written on the executor thread in updateAPI and read in the location callback, hence
     * volatile.
     */
    private volatile Location mLastLocation;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The app must define a color resource named "royal"; if that name is missing,
        // getIdentifier returns 0 and getColor throws. The notification stays ongoing and is
        // hidden on the lock screen.
        Notification notification = getNotificationBuilder()
                .setSmallIcon(ModuleUtils.getInstance(this).getNotificationSmallIcon())
                .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(getResources(), ModuleUtils.getInstance(this).getAppIcon()))
                .setColor(getResources().getColor(getResources().getIdentifier("royal", "color", getPackageName())))
                .setContentTitle(ModuleUtils.getInstance(this).getServiceNoteTitle(this))
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(PRIORITY)
                .setOngoing(true)
                .setContentIntent(getIntent())
                .build();
        // startForeground comes before the shouldRun check because a service started with
        // startForegroundService must call it within a short time, even when it stops right away.
        startForeground(1, notification);
        if (!shouldRun()) {
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a service that has nothing to do
            // for this brand.
            return START_NOT_STICKY;
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reconnects.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per instance before onStartCommand. For brands that are not safety
        // apps no client is built, so onDestroy has nothing to release.
        if (shouldRun()) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            mGoogleApiClient.connect();
            ModuleUtils.getInstance(this).startSchedule(this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onDestroy() {
        // Updates are removed before the client disconnects, and each step is skipped when it was
        // never set up.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Either fine or coarse permission is enough; with neither, the error is logged and no
        // updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "NO LOCATION PERMS");
        } else {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // Fixes are delivered on the looper of the thread running onConnected, so the callback
            // and the distance check run there rather than on the executor.
            mFusedLocationClient
                    .requestLocationUpdates(mRequest, mLocationCallback,
                            Looper.myLooper());
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onConnectionSuspended(int i) {
        // Suspension and failure only stop updates; the client is not reconnected here.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * From Android O a notification must name a channel, so the channel is created first if
     * needed.
     */
    public NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder notBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel();
            notBuilder = new NotificationCompat.Builder(this, channelId());
        } else {
            notBuilder = new NotificationCompat.Builder(this);
        }
        return notBuilder;
    }

    @TargetApi(26)
    private void prepareChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // An existing channel with this id is reused as it is, so a later change to IMPORTANCE
            // does not alter a channel already created on a device.
            NotificationChannel nChannel = notificationManager.getNotificationChannel(channelId());
            if (nChannel == null) {
                String appName = getResources().getString(R.string.app_name);
                NotificationChannel n = new NotificationChannel(channelId(), appName + getResources().getString(R.string.channel_name), IMPORTANCE);
                notificationManager.createNotificationChannel(n);
            }
        }
    }

    protected abstract String channelId();

    /**
     * Tapping the notification opens the main activity as an ACTION_MAIN launch, with its parent
     * stack built by TaskStackBuilder.
     */
    private PendingIntent getIntent() {
        Intent notificationIntent = ModuleUtils.getInstance(this)
                .getMainActivityIntent(this);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the fix to the first configured server as a HEAD request with auth token, app id,
     * geolocation and installation id headers; latitude 51.5 and longitude -0.12 give
     * X-Geolocation "51.5,-0.12". Nothing is sent while app or user info is missing.
     */
    private void updateAPI(final Location location) {
        BackGroundThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppInfo appInfo = AppInfo.getCurrentAppInfo(BackgroundLocationUpdateService.this);
                UserInfo userInfo = UserInfo.getCurrentUserInfo(BackgroundLocationUpdateService.this);
                if (appInfo != null && userInfo != null) {
                    HttpURLConnection urlConnection = null;
                    // This property applies to the whole process, so keep-alive is turned off for
                    // every HttpURLConnection in the app, not only for this request.
                    System.setProperty("http.keepAlive", "false");
                    try {
                        // An empty server list throws here and, like any network error, is only
                        // logged, which leaves mLastLocation unchanged.
                        String server = appInfo.getServers().get(0);
                        String url = "/api/v4/clients?t=" + System.currentTimeMillis();
                        URL siteUrl = new URL(server + url);
                        urlConnection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(siteUrl.openConnection());
                        urlConnection.setRequestProperty("Authorization", "Token token=" + userInfo.getAuthToken());
                        urlConnection.setRequestProperty("X-AppID", appInfo.getAppId());
                        urlConnection.setRequestProperty("X-Geolocation", location.getLatitude() + "," + location.getLongitude());
                        urlConnection.setRequestProperty("X-InstallationID", userInfo.getClientID());
                        urlConnection.setRequestMethod("HEAD");
                        int response = urlConnection.getResponseCode();
                        if (response == HttpURLConnection.HTTP_OK) {
                            mLastLocation = location;
                        }
                    } catch (Exception ex) {
                        TLog.e(TAG, ex);
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        });

    }

    /**
     * should the background service run
     *
     * @return true if the current brand is a safety app
     */
    private boolean shouldRun() {
        BrandInfo brandInfo = BrandInfo.getCurrentBrandInfo(this);
        return brandInfo != null && brandInfo.isSafetyApp();
    }
}

/*
 * Background location update service that only customizes its notification channel id, formed from
 * the package name plus a fixed suffix.
 */
package com.solvelia.metservice;

import android.os.Build;
import android.support.annotation.RequiresApi;

import com.solvelia.android.library.services.BackgroundLocationUpdateService;

public class TMBLocationUpdateService extends BackgroundLocationUpdateService {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public String channelId() {
        return getPackageName() + ".BackgroundHazardProtection";
    }
}

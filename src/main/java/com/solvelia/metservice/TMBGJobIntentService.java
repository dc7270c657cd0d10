/*
 * Job service scheduled by TMModuleUtils; it names TMBLocationUpdateService as the location update
 * service to use.
 */
package com.solvelia.metservice;

import com.solvelia.android.library.services.BGLocationJobIntentService;

public class TMBGJobIntentService extends BGLocationJobIntentService {

    @Override
    public Class getUpdateServiceClass() {
        return TMBLocationUpdateService.class;
    }
}

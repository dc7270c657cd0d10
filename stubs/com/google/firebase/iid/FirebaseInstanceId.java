/**
 * Stand-in for the push service's instance id: a token made once per install and kept in the
 * app's SharedPreferences until an INSTANCE_ID_EVENT renews it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "instance_id";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * getInstance() takes no Context, so it finds the process's Application the way the framework
     * keeps it, ActivityThread.currentApplication(): not in the public SDK, hence reflection; it
     * answers on a device and under Robolectric (the test's application), with nothing to set up.
     */
    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the instance id in", e);
        }
    }

    /** The kept token, made on first use. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = preferences.getString(KEY_TOKEN, null);
            return token != null ? token : renewToken();
        }
    }

    /** Makes, keeps and returns a new token. */
    String renewToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
            return token;
        }
    }
}

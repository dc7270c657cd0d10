package com.solvelia.android.library.inappaddon;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps track of the open InAppAddonBrowser instances.
 */
public class InAppAddonManager {

    // TAG for debug
    private final String TAG = "Solvelia.AddonManager";
    private static InAppAddonManager instance = null;
    /** The local asset folder that holds the add-on pages. */
    static final String ADDON_FOLDER = "file:///android_asset/www/inappaddons/";

    // UUID counter for each InAppAddonBrowser created. Here should be the only place to use it.
    private static volatile int counter = 0;

    /**
     * A Map which track all the created InAppAddonBrowser by UUID.
     * The UUID indexed element in activeAddons will be removed by the
     * UUID when the InAppBrowser closing.
     */
    private final HashMap<Integer, InAppAddonBrowser> activeAddons;


    private InAppAddonManager() {
        activeAddons = new HashMap();
    }
    private static InAppAddonManager getInstance() {
        if (instance == null) {
            instance = new InAppAddonManager();
        }
        return instance;
    }

    /**
     * Launch add on
     * @param url path of the addon page inside the local addon asset folder
     */
    public static synchronized void launchAddon(String url) throws JSONException {
        int uuid = counter++;
        InAppAddonManager.getInstance().activeAddons.put(uuid,
                // This url should always refer to the local asset
                new InAppAddonBrowser(uuid, ADDON_FOLDER + url));
    }

    /**
     * Deregister a InAppAddonBrowser object by UUID
     * @param UUID uuid for inApp Browser
     */
    public static void deRegister(int UUID) {
        InAppAddonManager.getInstance().activeAddons.remove(UUID);
    }

    /**
     * Send a message to a InAppAddonBrowser, the message will be passed to JS handleAppMessage Method
     * @param UUID uuid for inApp Browser
     * @param params Message to send
     * @return false if no browser is registered for the UUID, true otherwise
     */
    public static boolean sendAddonMessage(int UUID, String action, String callbackId, JSONObject params) {
        // Caching the reference
        final InAppAddonBrowser addon = InAppAddonManager.getInstance().activeAddons.get(UUID);
        return (addon != null) && (addon.sendAddonMessage(action, callbackId, params));
    }

}

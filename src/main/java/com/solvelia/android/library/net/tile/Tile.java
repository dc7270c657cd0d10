package com.solvelia.android.library.net.tile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tile of the server's grid, as read from the tiles response.
 */
public class Tile {
    private final String uuid;

    /**
     * @throws JSONException when "uuid" is missing
     */
    public Tile(JSONObject tileObj) throws JSONException {
        this.uuid = tileObj.getString("uuid");
    }

    public String getUuid() {
        return uuid;
    }
}

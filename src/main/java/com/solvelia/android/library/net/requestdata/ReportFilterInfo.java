/*
 * Turns a report search filter into query parameters, each key wrapped as filter[name].
 * ReportsSearchIdRequest passes these parameters to RequestHelper.createUrl.
 */
package com.solvelia.android.library.net.requestdata;

import android.support.annotation.Nullable;

import com.solvelia.android.library.utils.DateUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ReportFilterInfo {
    private String tileUuid;
    private Collection<Integer> channels;
    private ReportAppearance reportAppearance;
    private Date updatedAfter;

    public ReportFilterInfo(String tileUuid, Collection<Integer> channels, ReportAppearance reportAppearance, @Nullable Date updatedAfter){
        this.tileUuid = tileUuid;
        this.channels = channels;
        this.reportAppearance = reportAppearance;
        this.updatedAfter = updatedAfter;
    }

    /**
     * Channels become a JSON array string: channels 3 and 5 give filter[channels] = [3,5]. The
     * appearance is sent as its lower-case name, and updated_after is added only when a date was
     * given.
     */
    public Map<String, String>toMap(){
        Map<String, String> params = new HashMap<>();
        params.put(filterParam("tile_id"), tileUuid);
        params.put(filterParam("channels"), new JSONArray(channels).toString());
        params.put(filterParam("appearance"), reportAppearance.toString());
        if(updatedAfter != null){
            params.put(filterParam("updated_after"), DateUtils.dateToIsoString(updatedAfter));
        }
        return params;
    }

    /**
     * For example, "tile_id" becomes "filter[tile_id]".
     */
    private String filterParam(String paramName){
        return "filter[" + paramName + "]";
    }
}

package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.cordovaplugin.action.shared.GetRegion;

/**
 * Answers the visible bounds of the main map. Before the map is ready there is no region, and the
 * resulting NullPointerException gives the ERROR answer.
 */
public class Getregion extends GetRegion {

    @Override
    protected LatLngBounds getBounds(ActionCallBack callBack) {
        return callBack.getActivity().getMapmanager().getRegion().latLngBounds;
    }
}

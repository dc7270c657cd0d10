package com.solvelia.android.library.cordovaplugin.action.mainmap;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.solvelia.android.library.cordovaplugin.ActionCallBack;
import com.solvelia.android.library.cordovaplugin.action.shared.GetCenter;

/**
 * Answers the centre of the main map (its default location until the map is ready).
 */
public class Getcenter extends GetCenter {

    @Override
    protected LatLng getCenter(ActionCallBack callBack) {
        return callBack.getActivity().getMapmanager().getCenter();
    }
}

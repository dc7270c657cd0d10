package com.solvelia.android.library.exceptions;

/** Tags that group error reports. */
public enum ErrorTags {
    Action, Annotations, CordovaPlugin, Event, JSON, MainMap, Marker, Offline, Reflection, Reports, View
}

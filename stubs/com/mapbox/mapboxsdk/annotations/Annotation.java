/** Stand-in for the map SDK's Annotation: something placed on a map. */
package com.mapbox.mapboxsdk.annotations;

public abstract class Annotation {
}

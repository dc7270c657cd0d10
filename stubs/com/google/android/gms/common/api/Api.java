/**
 * Stand-in for an API token of the device services host, passed to GoogleApiClient.Builder.addApi.
 * The stand-in client connects the same way whatever APIs it is given, so the token holds nothing.
 */
package com.google.android.gms.common.api;

public final class Api {
}

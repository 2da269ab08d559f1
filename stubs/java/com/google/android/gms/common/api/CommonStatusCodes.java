/*
 * Stand-in for Google Play services' CommonStatusCodes (com.google.android.gms.common.api): the
 * status codes a Status carries. Written for this project from its callers.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    protected CommonStatusCodes() {
    }
}

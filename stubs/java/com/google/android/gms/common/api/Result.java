/*
 * Stand-in for Google Play services' Result (com.google.android.gms.common.api): the result of a
 * Play services call, carrying a Status. Written for this project from its callers.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

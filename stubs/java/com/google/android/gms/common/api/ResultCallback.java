/*
 * Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api): receives a
 * PendingResult's result on the main thread. Written for this project from its callers.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

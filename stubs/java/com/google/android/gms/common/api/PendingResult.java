/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the result of
 * a Play services call, delivered to a ResultCallback on the main thread. Written for
 * this project from its callers; the stand-in's results are known at once.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);

    /** Stand-in: a pending result that already holds its result. */
    public static <R extends Result> PendingResult<R> of(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }
}

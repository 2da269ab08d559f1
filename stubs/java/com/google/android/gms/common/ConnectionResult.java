/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome of
 * connecting to Play services (an error code and, when it can be fixed, an intent to fix it).
 * Parcelable. Written for this project from its callers.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionResult implements Parcelable {
    /**
     * Defines only SUCCESS, unlike Play services' ConnectionResult, which also names error codes
     * such as SERVICE_MISSING.
     */
    public static final int SUCCESS = 0;

    private final int statusCode;
    private final PendingIntent resolution;
    private final String message;

    public ConnectionResult(int statusCode, PendingIntent pendingIntent, String message) {
        this.statusCode = statusCode;
        this.resolution = pendingIntent;
        this.message = message;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return statusCode != SUCCESS && resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution())
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + ", message=" + message + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(statusCode);
        out.writeParcelable(resolution, flags);
        out.writeString(message);
    }

    public static final Creator<ConnectionResult> CREATOR = new Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel in) {
            int code = in.readInt();
            PendingIntent pi = in.readParcelable(PendingIntent.class.getClassLoader());
            return new ConnectionResult(code, pi, in.readString());
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };
}

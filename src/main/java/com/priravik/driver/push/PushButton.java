/*
 * Describes one button read from the push params JSON under the keys k, v and t, and passes it
 * between components as a Parcelable. The getters turn a null key or value into an empty string,
 * and the parcel form writes and reads key, value and type in that order.
 */
package com.priravik.driver.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class PushButton implements Parcelable {

    public static final Parcelable.Creator<PushButton> CREATOR = new Parcelable.Creator<PushButton>() {
        @Override
        public PushButton createFromParcel(Parcel source) {
            return new PushButton(source);
        }

        @Override
        public PushButton[] newArray(int size) {
            return new PushButton[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly: key, value, type.
     */
    private PushButton(Parcel source) {
        key = source.readString();
        value = source.readString();
        type = source.readInt();
    }

    @SerializedName("k")
    private String key;

    @SerializedName("v")
    private String value;

    @SerializedName("t")
    private int type;

    public String getKey() {
        return key == null ? "" : key;
    }

    public String getValue() {
        return value == null ? "" : value;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeInt(type);
    }
}

/*
 * Holds the optional per-message settings decoded by Gson from the push's "params" JSON: a
 * time-to-live in seconds, a driver flag, a notify mode, a data string and a list of buttons.
 * fromJson returns null on malformed JSON instead of throwing. The Parcelable form mirrors the
 * fields and uses a marker byte to record whether a button list follows.
 */
package com.priravik.driver.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PushParams implements Parcelable {

    public static final Parcelable.Creator<PushParams> CREATOR = new Parcelable.Creator<PushParams>() {
        @Override
        public PushParams createFromParcel(Parcel source) {
            return new PushParams(source);
        }

        @Override
        public PushParams[] newArray(int size) {
            return new PushParams[size];
        }
    };

    @SerializedName("ttl")
    int timeToLive = 0;

    @SerializedName("dr")
    int driverFlag = 0;

    @SerializedName("nm")
    int notifyMode = 0;

    @SerializedName("data")
    String data = null;

    @SerializedName("btns")
    List<PushButton> buttons = null;

    public PushParams() {
        super();
    }

    protected PushParams(Parcel in) {
        timeToLive = in.readInt();
        // driverFlag and notifyMode travel as single bytes, so only values in the range -128 to
        // 127 come back unchanged from a parcel.
        driverFlag = in.readByte();
        notifyMode = in.readByte();
        data = in.readString();
        // Marker 1 means a list follows and 0 restores null, which keeps a null list distinct from
        // an empty one.
        if (in.readByte() == 1) {
            buttons = new ArrayList<PushButton>(3);
            in.readList(buttons, PushButton.class.getClassLoader());
        } else
            buttons = null;
    }

    public static PushParams fromJson(String data) {
        PushParams params = null;
        try {
            final Type type = (new TypeToken<PushParams>(){}).getType();
            final Gson gson = new Gson();
            // Only JsonParseException is caught, in which case null is returned; a null input
            // string also yields null.
            params = gson.fromJson(data, type);
        } catch (JsonParseException e) {}
        return params;
    }

    /**
     * Returns the first button whose type matches, or null when nothing matches or there is no
     * list.
     */
    public PushButton findButtonByType(int type) {
        if (buttons == null)
            return null;
        for (PushButton button: buttons)
            if (button.getType() == type)
                return button;
        return null;
    }

    public List<PushButton> getButtons() {
        return buttons;
    }

    public String getButtonText(int type) {
        PushButton button = findButtonByType(type);
        // The button's key ("k" in JSON) is used as its label, and an empty string is returned
        // when no button matches.
        return button == null ? "" : button.getKey();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timeToLive);
        dest.writeByte((byte)driverFlag);
        dest.writeByte((byte)notifyMode);
        dest.writeString(data);
        if (buttons != null) {
            dest.writeByte((byte) 1);
            dest.writeList(buttons);
        } else
            dest.writeByte((byte) 0);
    }
}

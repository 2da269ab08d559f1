package com.priravik.driver.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Зона (стоянка): an element of TariffSet.items. The counters come from the server as text.
 */
public class Zone implements Parcelable, Sortable {
    @SerializedName("id")
    public String id;
    @SerializedName("n")
    public String name;
    /** "zone" or "subzone" */
    @SerializedName("tp")
    public String type;
    /** Code by which the zone's orders are requested */
    @SerializedName("cd")
    public String code;
    /** Drivers in the zone */
    @SerializedName("dr")
    public String drivers;
    /** Orders in the zone */
    @SerializedName("or")
    public String orders;

    // Screen state, and the tariff state that TariffSet.updateTariffs copies in.
    public transient boolean marked;
    public transient boolean selected;
    public transient boolean highlighted;
    public transient boolean flagged;
    public transient boolean myTariff;
    public transient boolean special;
    public transient String fullMessage;
    public transient String shortMessage;

    public Zone() {
    }

    protected Zone(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
        code = in.readString();
        drivers = in.readString();
        orders = in.readString();
        boolean[] flags = in.createBooleanArray();
        marked = flags[0];
        selected = flags[1];
        highlighted = flags[2];
        flagged = flags[3];
        myTariff = flags[4];
        special = flags[5];
        fullMessage = in.readString();
        shortMessage = in.readString();
    }

    /**
     * The key of the zone's order cache and order requests: the code, or the id without one.
     */
    @Override
    public String getKey() {
        return TextUtils.isEmpty(code) ? id : code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(code);
        dest.writeString(drivers);
        dest.writeString(orders);
        dest.writeBooleanArray(new boolean[] {marked, selected, highlighted, flagged, myTariff, special});
        dest.writeString(fullMessage);
        dest.writeString(shortMessage);
    }

    public static final Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };
}

package com.priravik.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Чат
 */
public class ChatItem implements Parcelable, Sortable {
    /**
     * Дата
     */
    @SerializedName("d")
    public String date;
    /**
     * Категория
     */
    @SerializedName("c")
    public String category;
    /**
     * Ключ
     */
    @SerializedName("k")
    public String key;
    /**
     * Значение
     */
    @SerializedName("v")
    public String value;
    /**
     * Стоимость
     */
    @SerializedName("price")
    public int price;

    public ChatItem() {

    }

    /**
     * The third argument is stored in status (the s key), not in price.
     */
    public ChatItem(String key, String value, String priceIcon) {
        this.key = key;
        this.value = value;
        this.status = priceIcon;
    }

    /**
     * Field order must match writeToParcel exactly: key, value, date, status, unit, category,
     * place, price, lat, lon. ChatChannel appends its own field after these.
     */
    public ChatItem(Parcel in) {
        key = in.readString();
        value = in.readString();
        date = in.readString();
        status = in.readString();
        unit = in.readString();
        category = in.readString();
        place = in.readString();
        price = in.readInt();
        lat = in.readDouble();
        lon = in.readDouble();
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Значок
     */
    @SerializedName("s")
    public String status;

    /**
     * Единица
     */
    @SerializedName("u")
    public String unit;

    @SerializedName("p")
    public String place;

    /**
     * Широта
     */
    @SerializedName("lat")
    public double lat;

    /**
     * Долгота
     */
    @SerializedName("lon")
    public double lon;

    /**
     * Throws NullPointerException when value is null. Example: " A -> B " becomes "A → B".
     */
    public String getFormattedValue() {
        return value.trim().replace("->", "\u2192");
    }

    public boolean hasUnit() {
        // A unit of "0" counts as no unit, the same as null.
        return unit != null && !"0".equals(unit);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(date);
        dest.writeString(status);
        dest.writeString(unit);
        dest.writeString(category);
        dest.writeString(place);
        dest.writeInt(price);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }

    public static final Creator<ChatItem> CREATOR = new Creator<ChatItem>() {
        @Override
        public ChatItem createFromParcel(Parcel in) {
            return new ChatItem(in);
        }

        @Override
        public ChatItem[] newArray(int size) {
            return new ChatItem[size];
        }
    };
}

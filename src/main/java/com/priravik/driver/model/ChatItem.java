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
    public String price;

    public ChatItem() {

    }

    /**
     * The third argument is stored in status (the s key), not in price.
     */
    public ChatItem(String key, String value, String priceIcon) {
        this.key = key;
        this.value = value;
        this.status = priceIcon;
        // The same item read through its DTO names: id, name/title and type.
        this.id = key;
        this.name = value;
        this.title = value;
        this.type = priceIcon;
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
        price = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        String[] extras = in.createStringArray();
        id = extras[0]; name = extras[1]; title = extras[2]; text = extras[3]; detail = extras[4];
        description = extras[5]; extra = extras[6]; code = extras[7]; tag = extras[8]; url = extras[9];
        state = extras[10]; type = extras[11]; flag = extras[12]; selected = extras[13];
        fullMessage = extras[14]; shortMessage = extras[15]; priceMode = extras[16]; paramsMode = extras[17];
        commentEnabled = extras[18]; commentRequired = extras[19]; showCallButton = extras[20];
        label = extras[21]; mandatory = extras[22]; sentiment = extras[23]; postParams = extras[24];
        endpoint = extras[25]; tilesUrl = extras[26]; nightTilesUrl = extras[27]; maxZoom = extras[28];
        limit = extras[29]; locationFlag = extras[30];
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

    // The same class carries the server's list items of many screens (chat channels, zones,
    // orders on the map, cancel reasons, review options, shifts, profile rows, payment methods,
    // map sources...). Flags come as "1"/"0" strings.
    @SerializedName("id")
    public String id;
    @SerializedName("n")
    public String name;
    @SerializedName("t")
    public String title;
    @SerializedName("tx")
    public String text;
    @SerializedName("dt")
    public String detail;
    @SerializedName("ds")
    public String description;
    @SerializedName("x")
    public String extra;
    @SerializedName("cd")
    public String code;
    @SerializedName("tg")
    public String tag;
    @SerializedName("url")
    public String url;
    @SerializedName("st")
    public String state;
    @SerializedName("tp")
    public String type;
    @SerializedName("f")
    public String flag;
    @SerializedName("sel")
    public String selected;
    @SerializedName("fm")
    public String fullMessage;
    @SerializedName("sm")
    public String shortMessage;
    /** Cancel reason: a comment may be / must be entered; the call-client button is shown. */
    @SerializedName("ce")
    public String commentEnabled;
    @SerializedName("cr")
    public String commentRequired;
    @SerializedName("cb")
    public String showCallButton;
    /** Review option: its label, "1" when a comment is then mandatory, "1" good / "0" bad. */
    @SerializedName("lb")
    public String label;
    @SerializedName("mn")
    public String mandatory;
    @SerializedName("sn")
    public String sentiment;
    /** Order completion: "0" editable, "1" fixed price / taximeter parameters. */
    @SerializedName("pm")
    public String priceMode;
    @SerializedName("prm")
    public String paramsMode;
    /** Payment method: form parameters posted to its page (detail is the page's URL). */
    @SerializedName("pp")
    public String postParams;
    /** Map source: its endpoint name, day and night tile URL templates, maximum zoom. */
    @SerializedName("ep")
    public String endpoint;
    @SerializedName("tu")
    public String tilesUrl;
    @SerializedName("ntu")
    public String nightTilesUrl;
    @SerializedName("mz")
    public String maxZoom;
    /** Chat: how many messages are kept, "1" when the driver's location may be sent. */
    @SerializedName("lm")
    public String limit;
    @SerializedName("lf")
    public String locationFlag;

    public boolean isFlagged() {
        return "1".equals(flag);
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
        dest.writeString(price);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeStringArray(new String[] {id, name, title, text, detail, description, extra, code, tag, url,
                state, type, flag, selected, fullMessage, shortMessage, priceMode, paramsMode,
                commentEnabled, commentRequired, showCallButton, label, mandatory, sentiment, postParams,
                endpoint, tilesUrl, nightTilesUrl, maxZoom, limit, locationFlag});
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

package com.priravik.driver.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * Канал
 */
public class ChatChannel extends ChatItem {
    /**
     * Количество
     */
    @SerializedName("Count")
    public String count;

    /**
     * Leaves count null.
     */
    public ChatChannel(String key, String value, String priceIcon) {
        this(key, value, priceIcon, null);
    }

    public ChatChannel(String key, String value, String priceIcon, String count) {
        super(key, value, priceIcon);
        this.count = count;
    }

    /**
     * Reads the ChatItem fields first, then count, the same order writeToParcel uses; both sides
     * must change together.
     */
    public ChatChannel(Parcel in) {
        super(in);
        count = in.readString();
    }

    /**
     * A separate creator makes a parcelled channel come back as ChatChannel rather than plain
     * ChatItem.
     */
    public static final Creator<ChatChannel> CREATOR =
            new Creator<ChatChannel>() {

                @Override
                public ChatChannel createFromParcel(Parcel source) {
                    return new ChatChannel(source);
                }

                @Override
                public ChatChannel[] newArray(int size) {
                    return new ChatChannel[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(count);
    }
}

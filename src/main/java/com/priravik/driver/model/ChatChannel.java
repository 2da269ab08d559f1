/*
 * Extends ChatItem with an unread count string that is parcelled after all ChatItem fields, so a
 * channel's parcel begins with exactly the layout a plain ChatItem uses.
 */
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
    public String unreadCount;

    /**
     * Leaves unreadCount null.
     */
    public ChatChannel(String key, String value, String priceIcon) {
        this(key, value, priceIcon, null);
    }

    public ChatChannel(String key, String value, String priceIcon, String unreadCount) {
        super(key, value, priceIcon);
        this.unreadCount = unreadCount;
    }

    /**
     * Reads the ChatItem fields first, then unreadCount, the same order writeToParcel uses; both sides
     * must change together.
     */
    public ChatChannel(Parcel in) {
        super(in);
        unreadCount = in.readString();
    }

    /**
     * Rebuilds channels through the Parcel constructor, so unreadCount is read only after the
     * inherited fields.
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
        // Writing the superclass fields first matches the Parcel constructor's super(in) call;
        // writing unreadCount before them would shift every inherited read by one value.
        super.writeToParcel(dest, flags);
        dest.writeString(unreadCount);
    }
}

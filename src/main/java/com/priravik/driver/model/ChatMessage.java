package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * Чат сообщение
 */
public class ChatMessage {
    /** Идентификатор сообщения */
    @SerializedName("i")
    public int id;
    /** Наименование отправителя */
    @SerializedName("n")
    public String name;
    /** Категория сообщения */
    @SerializedName("c")
    public String category;
    /** Текст сообщения */
    @SerializedName("m")
    public String message;
    /** Дата сообщения */
    @SerializedName("d")
    public String date;
    /**
     * Role is an int, 0 when the key is missing; lat and lon below are strings here, unlike the
     * doubles in GeoPoint and ChatItem.
     */
    @SerializedName("r")
    public int role;
    /** Группа */
    @SerializedName("to")
    public String to;
    /** Город */
    @SerializedName("city")
    public String city;
    /** Признак SOS */
    @SerializedName("panic")
    public String panic;
    /** Широта */
    @SerializedName("lat")
    public String lat;
    /** Долгота */
    @SerializedName("lon")
    public String lon;
    /** Подписан */
    @SerializedName("following")
    public boolean following;
    /** Предназначено для меня */
    @SerializedName("forMe")
    public boolean forMe;
    /** Активно */
    @SerializedName("a")
    public boolean active;
}

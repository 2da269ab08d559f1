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
    public String nickname;
    /** Категория сообщения */
    @SerializedName("c")
    public String category;
    /** Текст сообщения */
    @SerializedName("m")
    public String text;
    /** Дата сообщения */
    @SerializedName("d")
    public String time;
    /**
     * The sender's role or details, shown after the nickname in brackets; lat and lon below are
     * strings here, unlike the doubles in GeoPoint and ChatItem.
     */
    @SerializedName("r")
    public String role;
    /** Группа */
    @SerializedName("to")
    public String recipient;
    /** Город */
    @SerializedName("city")
    public String city;
    /** Признак SOS */
    @SerializedName("panic")
    public String alarmId;
    /** Широта */
    @SerializedName("lat")
    public String lat;
    /** Долгота */
    @SerializedName("lon")
    public String lng;
    /** Подписан */
    @SerializedName("following")
    public boolean following;
    /** Предназначено для меня */
    @SerializedName("forMe")
    public boolean mine;
    /** Активно */
    @SerializedName("a")
    public boolean active;
    /** Позывной отправителя */
    @SerializedName("cs")
    public String callsign;
    /** Тип сообщения: 1 исходящее */
    @SerializedName("t")
    public int type;
    /** От администратора */
    @SerializedName("adm")
    public boolean admin;
    /** Системный текст (показывается вместо текста) */
    @SerializedName("st")
    public String systemText;
    /** Телефоны в тексте можно копировать */
    @SerializedName("pv")
    public boolean phonesVisible;
    /** Same sender as the message before it (set by the adapter, not sent by the server). */
    public transient boolean merged;
}

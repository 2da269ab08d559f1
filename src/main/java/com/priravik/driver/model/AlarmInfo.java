package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * Тревога (SOS) водителя, за которой следят: текст пуст, когда тревога снята.
 */
public class AlarmInfo {
    @SerializedName("tx")
    public String text;
    @SerializedName("lat")
    public double latitude;
    @SerializedName("lon")
    public double longitude;
}

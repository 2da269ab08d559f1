/*
 * Holds a latitude, longitude and text, filled from JSON keys lat, lon and text.
 */
package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * Географическая точка
 */
public class GeoPoint {
    @SerializedName("lat")
    public double lat;
    @SerializedName("lon")
    public double lon;
    @SerializedName("text")
    public String text;
}

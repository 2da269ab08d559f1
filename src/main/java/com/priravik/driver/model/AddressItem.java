package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

/**
 * Адрес
 */
public class AddressItem {
    /**
     * Идентификатор
     */
    @SerializedName("ID")
    public int id;

    /**
     * Имя
     */
    @SerializedName("Name")
    public String name;

    /**
     * Регион
     */
    @SerializedName("Region")
    public String region;
}

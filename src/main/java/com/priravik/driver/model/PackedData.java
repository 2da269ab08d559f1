/*
 * Gson payload for one part of data sent in several parts: packCurrent marks this part and
 * packCount gives the total, alongside a code and comment.
 */
package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

public class PackedData {
    @SerializedName( "Data" ) public String data;
    @SerializedName( "PackCount" ) public int packCount;
    @SerializedName( "PackCurrent" ) public int packCurrent;
    @SerializedName( "Code" ) public String code;
    @SerializedName( "Comment" ) public String comment;

    /**
     * Argument order (code, comment, data, count, current) differs from the field order.
     */
    public PackedData( String code, String comment, String data, int packCount, int packCurrent ) {
        this.data = data;
        this.packCount = packCount;
        this.packCurrent = packCurrent;
        this.code = code;
        this.comment = comment;
    }
}

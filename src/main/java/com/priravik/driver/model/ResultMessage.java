/*
 * Gson reply with a success flag under "s" and a message under "m"; the boxed Boolean stays null
 * when "s" is absent.
 */
package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

public class ResultMessage {
    @SerializedName( "s" ) public Boolean success;
    @SerializedName( "m" ) public String message;
}

/*
 * Holds one offered order from JSON: id, price, addresses as OrderDetails.DetailLine entries, an
 * OrderDetails.PriceInfo, and display strings and colors. equals and hashCode compare every field
 * except leftMarkerColor, relying on DetailLine and PriceInfo equality for the nested parts.
 */
package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Option {

    @SerializedName("ID")
    public long id;

    @SerializedName("Addresses")
    public OrderDetails.DetailLine[] addresses;

    @SerializedName("PriceInfo")
    public OrderDetails.PriceInfo priceInfo;

    @SerializedName("Price")
    public double price;

    @SerializedName("OrganizationName")
    public String organizationName;

    @SerializedName("DateStartString")
    public String dateStartString;

    @SerializedName("DateCompleteInfo")
    public String dateCompleteInfo;

    @SerializedName("OrganizationColor")
    public String organizationColor;

    @SerializedName("LeftMarkerColor")
    public String leftMarkerColor;

    @SerializedName("RightMarkerColor")
    public String rightMarkerColor;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Option)) return false;

        Option option = (Option) o;

        if (id != option.id) return false;
        // Doubles are compared with !=, so two distinct options with NaN prices are never equal,
        // while 0.0 and -0.0 compare equal.
        if (price != option.price) return false;
        // Arrays.equals treats two null arrays as equal and compares elements with
        // DetailLine.equals, which ignores coordinates.
        if (!Arrays.equals(addresses, option.addresses)) return false;
        if (priceInfo != null ? !priceInfo.equals(option.priceInfo) : option.priceInfo != null)
            return false;
        if (organizationName != null ? !organizationName.equals(option.organizationName) : option.organizationName != null)
            return false;
        if (dateStartString != null ? !dateStartString.equals(option.dateStartString) : option.dateStartString != null)
            return false;
        if (dateCompleteInfo != null ? !dateCompleteInfo.equals(option.dateCompleteInfo) : option.dateCompleteInfo != null)
            return false;
        if (organizationColor != null ? !organizationColor.equals(option.organizationColor) : option.organizationColor != null)
            return false;
        return rightMarkerColor != null ? rightMarkerColor.equals(option.rightMarkerColor) : option.rightMarkerColor == null;

    }

    @Override
    public int hashCode() {
        int result;
        // Folds the 64-bit id into 32 bits by xoring its high and low halves.
        result = (int) (id ^ (id >>> 32));
        result = 31 * result + Arrays.hashCode(addresses);
        result = 31 * result + (priceInfo != null ? priceInfo.hashCode() : 0);
        // the price is added as a double and the sum truncated to int
        result = (int) (31 * result + price);
        result = 31 * result + (organizationName != null ? organizationName.hashCode() : 0);
        result = 31 * result + (dateStartString != null ? dateStartString.hashCode() : 0);
        result = 31 * result + (dateCompleteInfo != null ? dateCompleteInfo.hashCode() : 0);
        result = 31 * result + (organizationColor != null ? organizationColor.hashCode() : 0);
        result = 31 * result + (rightMarkerColor != null ? rightMarkerColor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The printed text leaves out leftMarkerColor.
        return "OrderInfoListResponse{" +
                "id=" + id +
                ", addresses=" + Arrays.toString(addresses) +
                ", priceInfo=" + priceInfo +
                ", price=" + price +
                ", organizationName='" + organizationName + '\'' +
                ", dateStartString='" + dateStartString + '\'' +
                ", dateCompleteInfo='" + dateCompleteInfo + '\'' +
                ", organizationColor='" + organizationColor + '\'' +
                ", rightMarkerColor='" + rightMarkerColor + '\'' +
                '}';
    }
}

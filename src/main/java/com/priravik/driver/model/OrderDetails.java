/*
 * Mirrors the JSON of an order's details: a top-level object with an Info part (routes, feature
 * support strings, organization, zone type, start date) and a LocaleInfo part (texts, options,
 * addresses and price). DetailLine and PriceInfo are also used by Option, and their equals and
 * hashCode decide when two options compare equal.
 */
package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Детали заказа
 */
public class OrderDetails {
    /**
     * Support fields are kept as the strings the server sends rather than parsed to booleans;
     * routes keeps the three-level double array exactly as nested in the JSON.
     */
    public static final class Info {
        /**
         * Маршруты
         */
        @SerializedName("Routes")
        public double[][][] routes;
        @SerializedName("PlayerSupport")
        public String playerSupport;
        /**
         * Чат с клиентом
         */
        @SerializedName("ClientChatSupport")
        public String clientChatSupport;
        /**
         * Поддержка чата
         */
        @SerializedName("OperChatSupport")
        public String operChatSupport;
        /**
         * Перевод денег
         */
        @SerializedName("MoneyTransferSupport")
        public String moneyTransferSupport;
        @SerializedName("ReviewSupport")
        public String reviewSupport;
        @SerializedName("CallSupport")
        public String callSupport;
        /**
         * Название организации
         */
        @SerializedName("OrganizationName")
        public String organizationName;
        /**
         * zoneType is numeric, while the other Info fields are strings or arrays.
         */
        @SerializedName("ZoneType")
        public int zoneType;
        /**
         * Дата
         */
        @SerializedName("DateStartString")
        public String dateStartString;
    }

    /**
     * Groups the text shown for an order: completion and length lines, tariff and sub info, option
     * entries, address segments and the price block.
     */
    public static final class LocaleInfo {
        /** Дата завершения инфо */
        @SerializedName("DateCompleteInfo")
        public String dateCompleteInfo;
        /**
         * Общая длина
         */
        @SerializedName("LengthInfo")
        public String lengthInfo;
        /**
         * Параметры
         */
        @SerializedName("Options")
        public OptionInfo[] options;
        /**
         * Тип тарифа
         */
        @SerializedName("TariffTypeName")
        public String tariffTypeName;
        /**
         * Дополнительную информацию
         */
        @SerializedName("SubInfo")
        public String subInfo;
        @SerializedName("LengthOutInfo")
        public String lengthOutInfo;
        /** Сегменты */
        @SerializedName("Addresses")
        public DetailLine[] addresses;
        /** Ценовая информация */
        @SerializedName("PriceInfo")
        public PriceInfo priceInfo;
    }

    /**
     * One address segment with text and coordinates; latitude and longitude are left out of equals
     * and hashCode, so two lines with the same three strings but different points compare equal.
     */
    public static final class DetailLine {
        @SerializedName("MainAddress")
        public String mainAddress;
        @SerializedName("SubAddress")
        public String subAddress;
        @SerializedName("RemStart")
        public String remStart;
        @SerializedName("Latitude")
        public double latitude;
        @SerializedName("Longitude")
        public double longitude;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DetailLine)) return false;

            DetailLine that = (DetailLine) o;

            // Each string comparison treats two nulls as equal and null versus non-null as
            // different.
            if (mainAddress != null ? !mainAddress.equals(that.mainAddress) : that.mainAddress != null)
                return false;
            if (remStart != null ? !remStart.equals(that.remStart) : that.remStart != null)
                return false;
            return subAddress != null ? subAddress.equals(that.subAddress) : that.subAddress == null;

        }

        @Override
        public int hashCode() {
            // Hashes the same three strings that equals compares, so equal lines always get equal
            // hashes.
            int result = mainAddress != null ? mainAddress.hashCode() : 0;
            result = 31 * result + (remStart != null ? remStart.hashCode() : 0);
            result = 31 * result + (subAddress != null ? subAddress.hashCode() : 0);
            return result;
        }
    }

    /**
     * Price display block; all six fields take part in equals and hashCode.
     */
    public static final class PriceInfo {
        @SerializedName("PriceString")
        public String priceString;
        @SerializedName("PricePrefix")
        public String pricePrefix;
        @SerializedName("PriceBackground")
        public String priceBackground;
        @SerializedName("PriceColor")
        public String priceColor;
        @SerializedName("PriceIconVisible")
        public int priceIconVisible;
        @SerializedName("PaymentMethods")
        public String[] paymentMethods;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PriceInfo)) return false;

            PriceInfo priceInfo = (PriceInfo) o;

            if (priceIconVisible != priceInfo.priceIconVisible) return false;
            // Arrays.equals compares payment method names element by element, in order, with two
            // null arrays counting as equal.
            if (!Arrays.equals(paymentMethods, priceInfo.paymentMethods)) return false;
            if (priceColor != null ? !priceColor.equals(priceInfo.priceColor) : priceInfo.priceColor != null)
                return false;
            if (priceBackground != null ? !priceBackground.equals(priceInfo.priceBackground) : priceInfo.priceBackground != null)
                return false;
            if (pricePrefix != null ? !pricePrefix.equals(priceInfo.pricePrefix) : priceInfo.pricePrefix != null)
                return false;
            return priceString != null ? priceString.equals(priceInfo.priceString) : priceInfo.priceString == null;

        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(paymentMethods);
            result = 31 * result + (priceColor != null ? priceColor.hashCode() : 0);
            result = 31 * result + (priceBackground != null ? priceBackground.hashCode() : 0);
            result = 31 * result + (pricePrefix != null ? pricePrefix.hashCode() : 0);
            result = 31 * result + (priceString != null ? priceString.hashCode() : 0);
            // priceIconVisible is an int, so it is added directly without a null check.
            result = 31 * result + priceIconVisible;
            return result;
        }
    }

    /**
     * One option entry: its data type and option type strings, a count and a display name.
     */
    public static final class OptionInfo {
        @SerializedName("DataType")
        public String dataType;
        /** Тип параметра */
        @SerializedName("OptionType")
        public String optionType;
        /** Количество */
        @SerializedName("Count")
        public int count;
        /** Наименование */
        @SerializedName("Name")
        public String name;
    }

    @SerializedName("LocaleInfo")
    public LocaleInfo localeInfo;

    /**
     * Both parts stay null when their keys are absent from the JSON, since Gson leaves missing
     * fields unset.
     */
    @SerializedName("Info")
    public Info info;
}

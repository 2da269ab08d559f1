/*
 * Holds one address row of an order for display: main and sub address, place name, first and last
 * point flags, and whether the row shows in full. Fields are private and set through setFirst,
 * setSecond, setThird and setLast, whose names follow the row's positions rather than the field
 * names.
 */
package com.priravik.driver.model;

/**
 * Адрес заказа
 */
public class OrderAddress {
        /**
         * Адрес
         */
        private String mainAddress = null;

        /**
         * Подъезд, район
         */
        private String subAddress = null;

        /**
         * Место (название)
         */
        private String placeName = null;

        /**
         * Первая точка маршрута
         */
        private boolean start = false;

        /**
         * Последняя точка маршрута
         */
        private boolean end = false;

        /**
         * Defaults to false like the other flags: rows are single-line until showAll is set.
         */
        private boolean showAll = false;

    /**
     * Overloaded with setFirst(boolean): the String form sets mainAddress, the boolean form sets
     * the start flag.
     */
    public void setFirst(String mainAddress) {
        this.mainAddress = mainAddress;
    }

    public void setFirst(boolean start) {
        this.start = start;
    }

    public void setSecond(String subAddress) {
        this.subAddress = subAddress;
    }

    public void setLast(boolean end) {
        this.end = end;
    }

    /**
     * Sets placeName, the third text line, which stays null until this is called.
     */
    public void setThird(String placeName) {
        this.placeName = placeName;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public String getMainAddress() {
        return this.mainAddress;
    }

    public boolean isStart() {
        return this.start;
    }

    public String getSubAddress() {
        return this.subAddress;
    }

    public boolean isEnd() {
        return this.end;
    }

    public String getPlaceName() {
        return placeName;
    }

    public boolean isSingleLine() {
        return !showAll;
    }
}

package com.priravik.driver.model;

/**
 * Адрес заказа
 */
public class OrderAddress {
        /**
         * Адрес
         */
        private String address = null;

        /**
         * Вход
         */
        private String entrance = null;

        /**
         * Комментарий
         */
        private String comment = null;

        /**
         * Трудный путь
         */
        private boolean hardway = false;

        /**
         * Установлен
         */
        private boolean placeSet = false;

        /**
         * Defaults to false like the other flags and changes only through setMain.
         */
        private boolean main = false;

    /**
     * Setters store values exactly as given; null and empty strings are not checked, trimmed or
     * replaced, and getters return the stored value unchanged.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setHardway(boolean hardway) {
        this.hardway = hardway;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setPlaceSet(boolean placeSet) {
        this.placeSet = placeSet;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getAddress() {
        return this.address;
    }

    public boolean isHardway() {
        return this.hardway;
    }

    public String getEntrance() {
        return this.entrance;
    }

    public boolean isPlaceSet() {
        return this.placeSet;
    }

    public String getComment() {
        return comment;
    }

    public boolean isMain() {
        return main;
    }
}

/*
 * Exposes a string key; ChatItem implements it by returning its key field.
 */
package com.priravik.driver.model;

public interface Sortable {
    String getKey();
}

/*
 * Holds a value and records whether it has been read since it was last set; replaceValue reports
 * this.
 */
package com.priravik.driver.util;

public class ValueHolder<T> {

    private boolean taken;
    public T value;

    public synchronized T consume() {
        this.taken = true;
        return value;
    }

    public synchronized boolean replaceValue(T newValue) {
        boolean oldTaken = taken;
        this.taken = false;
        this.value = newValue;
        return oldTaken;
    }

}

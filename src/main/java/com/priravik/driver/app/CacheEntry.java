/*
 * Pairs a byte payload with its own RequestState, created with the entry and final.
 */
package com.priravik.driver.app;

public class CacheEntry {
    public byte[] payload;
    public final RequestState state = new RequestState();
}

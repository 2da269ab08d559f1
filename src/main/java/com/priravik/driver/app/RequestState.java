package com.priravik.driver.app;

/**
 * Mutable request status; new instances start all false, zero and null.
 */
public class RequestState {
    public boolean isCancelled;
    public boolean isError;
    public boolean isLoaded;
    public boolean isSent;
    public String message;
    public int retryCount;
    public String url;
}

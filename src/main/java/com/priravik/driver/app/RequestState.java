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
    /** The answer arrived and was read (DriverHelper sets it from isLoaded). */
    public boolean success;
    /** The server failed or answered with something unreadable (DriverHelper sets it from isCancelled). */
    public boolean serverFault;
    /** The result was served from the local cache, not from the server. */
    public boolean fromCache;
}

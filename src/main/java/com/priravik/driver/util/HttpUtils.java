/*
 * Helpers for connection failures: one turns an exception or an unreadable response into an HTTP
 * status, the other runs a thread for a bounded time.
 */
package com.priravik.driver.util;

import java.net.HttpURLConnection;

public abstract class HttpUtils {

    public static int resolveResponseCode(Throwable ex, HttpURLConnection connection) {
        // A message mentioning "auth" is treated as an authorization failure
        int responseCode = 0;
        if (null != ex) {
            final String message = ex.getMessage();
            if (null != message && message.toLowerCase().contains("auth")) {
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            }
        }
        try {
            responseCode = connection.getResponseCode();
        } catch (Throwable e) {
            final String message = e.getMessage();
            if (null != message && message.toLowerCase().contains("auth")) {
                return HttpURLConnection.HTTP_UNAUTHORIZED;
            }
            // Retried once after a failure that does not mention auth; if that also throws, 0 is
            // returned, meaning no code was read.
            try {
                responseCode = connection.getResponseCode();
            } catch (Throwable ignored) {
            }
        }

        return responseCode;
    }

    public static void runWithTimeout(Thread thread, int timeout) {
        try {
            thread.start();
            thread.join(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
        }

        // Interrupted even if it finished within the timeout; join(0) waits without limit, and an
        // interrupt of the waiting thread is restored rather than swallowed.
        thread.interrupt();
    }
}

/*
 * Performs one blocking HTTP request for a cache entry and records the outcome on that entry's
 * RequestState. With no payload it sends a GET; otherwise it POSTs the payload bytes. On 200 or
 * 206 the whole response body is read into memory, stored in context.payload, and isLoaded is set.
 * Status 401 sets isError and status 500 sets isCancelled, whether the status comes from
 * getResponseCode or, after an exception, from HttpUtils.resolveResponseCode. The inherited
 * started and completed flags are checked between stages, and run() returns early as soon as
 * either is set.
 */
package com.priravik.driver.data;

import android.text.TextUtils;

import com.priravik.driver.app.CacheEntry;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.util.HttpUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncRequest {

    /**
     * Every argument goes unchanged to the AsyncRequest constructor; this class adds only the
     * request logic in run().
     */
    public DownloadTask(CacheEntry context, String url, String userAgent, String range, byte[] payload, boolean isJson) {
        super(context, url, userAgent, range, payload, isJson);
    }

    @Override
    public void run() {

        InputStream is = null;
        HttpURLConnection connection = null;
        // The state is captured once, and every outcome field below is written to this same
        // object.
        RequestState state = context.state;

        try {

            URL u = new URL(url);
            connection = (HttpURLConnection)u.openConnection();

            // openConnection does not connect yet, so returning here sends nothing; the finally
            // block still disconnects the unused connection.
            if (started || completed)
                return;

            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Both connecting and reading time out after 8 seconds; a timeout throws and is
            // handled in the Throwable catch.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // A null or empty userAgent falls back to the fixed client string.
            connection.setRequestProperty("User-Agent", TextUtils.isEmpty(userAgent) ? "ExampleCabClient" : userAgent);
            // The range string is sent verbatim; a server that honours it answers 206, which is
            // accepted as success below.
            if (range != null)
                connection.setRequestProperty("Range", range);

            if (payload == null) {

                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                is = connection.getInputStream();

            } else {

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // isJson only selects the Content-Type header; the payload bytes are sent
                // unchanged.
                connection.setRequestProperty("Content-Type", isJson
                                              ? "application/json"
                                              : "application/octet-stream");

                // The length is taken from the payload itself; for example, a 512-byte payload
                // sends "Content-Length: 512".
                final int payloadLength = payload.length;
                connection.setRequestProperty("Content-Length", String.valueOf(payloadLength));

                OutputStream os = connection.getOutputStream();
                BufferedOutputStream writer = new BufferedOutputStream(os);
                writer.write(payload);
                writer.flush();
                writer.close();
                os.flush();
                os.close();

                // If a flag was set during the upload, is stays null and the check right below
                // returns before it is used.
                if (!started && !completed)
                    is = connection.getInputStream();
            }

            if (started || completed)
                return;

            // Despite its name, retryCount holds the HTTP status code, and it is stored for every
            // status, not only the handled ones.
            int retryCount = connection.getResponseCode();
            state.retryCount = retryCount;

            // Both 200 and 206 count as success; any status other than 200, 206, 401 or 500 only
            // updates retryCount.
            if (retryCount == HttpURLConnection.HTTP_OK || retryCount == HttpURLConnection.HTTP_PARTIAL) {

                BufferedInputStream reader = null;
                ByteArrayOutputStream bytes = null;
                byte[] chunk;
                int bytesReaded;
                try {
                    reader = new BufferedInputStream(is);
                    bytes = new ByteArrayOutputStream();
                    // The chunk array is reused: first as a 10240-byte read buffer, then replaced
                    // by the complete body.
                    chunk = new byte[10240];
                    while ((bytesReaded = reader.read(chunk)) >= 0) {
                        // read returns -1 at end of stream; zero-length reads are skipped rather
                        // than ending the loop.
                        if (bytesReaded > 0)
                            bytes.write(chunk, 0, bytesReaded);
                    }
                    chunk = bytes.toByteArray();
                } finally {
                    // Closing the buffered reader also closes is, so the later close in the outer
                    // finally repeats it, and its errors are ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (bytes != null) {
                        try {
                            bytes.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }

                // An empty body still yields a zero-length array, and isLoaded is set to true.
                context.payload = chunk;
                state.isLoaded = true;

            } else if (retryCount == HttpURLConnection.HTTP_UNAUTHORIZED)
                state.isError = true;
            else if (retryCount == HttpURLConnection.HTTP_INTERNAL_ERROR)
                state.isCancelled = true;

        } catch (OutOfMemoryError e) {

            // Out-of-memory is marked by retryCount -2 and isSent, with the error message kept in
            // state.url; the started and completed flags are not consulted here.
            state.url = e.getMessage();
            state.retryCount = -2;
            state.isSent = true;

        } catch (Throwable t) {

            // The message is recorded before the flag check, so it is kept even when the rest of
            // this handler is skipped.
            state.url = t.getMessage();
            if (started || completed)
                return;
            // A code is derived from the throwable and the connection, and the same 401/500
            // mapping as the normal path applies to it.
            int retryCount = HttpUtils.resolveResponseCode(t, connection);
            state.retryCount = retryCount;
            if (retryCount == HttpURLConnection.HTTP_UNAUTHORIZED)
                state.isError = true;
            else if (retryCount == HttpURLConnection.HTTP_INTERNAL_ERROR)
                state.isCancelled = true;

        } finally {

            // This runs on every exit, including the early returns inside the try block.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

/*
 * Holds one shared formatter for HTTP-style dates, with US English day and month names.
 */
package com.priravik.driver.ui.maps;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class HttpDates {
    public static final SimpleDateFormat HTTP_DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

}

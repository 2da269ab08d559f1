/*
 * Turns the app's last known Location into a fragment of "&key=value" pairs, and produces a
 * time-of-day stamp. currentLocationQuery reads DriverApplication.lastLocation. describeLocation
 * collects the fix's fields along with the server time and clock offset from TrackingStore.
 * buildQueryString writes them in a fixed order. When a fix fails LocationFilter's accuracy check,
 * every key gets a '_' prefix.
 */
package com.priravik.driver.data;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.LocationFilter;
import com.priravik.driver.app.TrackingStore;

import java.util.Calendar;
import java.util.Locale;

public abstract class LocationQuery
  implements AppConstants
{
  public static Timestamp createTimestamp()
  {
    Calendar calendar = Calendar.getInstance(utcTimeZone);
    // The hour, minute and second are packed as decimal digits hhmmss, using the calendar from
    // AppConstants' utcTimeZone.
    int time = 100 * 100 * calendar.get(11) + 100 * calendar.get(12) + calendar.get(13);
    int millis = calendar.get(14);
    // millis is hhmmss*1000 plus the milliseconds, not milliseconds since midnight. Example:
    // 13:05:09.042 gives value "130509.042" and millis 130509042.
    return new Timestamp(String.format(Locale.ENGLISH, "%06d.%03d", new Object[] { Integer.valueOf(time), Integer.valueOf(millis) }), time * 1000 + millis);
  }
  
  public static String currentLocationQuery()
  {
    // With no location yet, the query is "".
    Location location = DriverApplication.lastLocation;
    String query = describeLocation(location, true);
    if (TextUtils.isEmpty(query)) {
      query = "";
    }
    return query;
  }
  
  static String describeLocation(Location location, boolean markInaccurate)
  {
    if (location == null) {
      return "";
    }
    String provider = location.getProvider();
    Long serverTime = TrackingStore.toServerTime(location);
    // When markInaccurate is false, no prefix is added whatever the accuracy is.
    boolean inaccurate = markInaccurate && !LocationFilter.isAccurate(location);
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    // The accuracy is truncated to whole metres, so 12.9 becomes 12.
    int radius = (int)location.getAccuracy();
    double altitude = location.getAltitude();
    float speed = location.getSpeed();
    float bearing = location.getBearing();
    long timestamp = serverTime.longValue();
    long offset = TrackingStore.clockOffset;
    // The provider name is percent-encoded so it can sit in the query. A null provider becomes an
    // empty value.
    String encodedProvider = provider == null ? "" : Uri.encode(provider);
    return buildQueryString(inaccurate, latitude, longitude, radius, altitude, speed, bearing, timestamp, offset, encodedProvider);
  }
  
  /**
   * The keys are written in fixed order: latitude, longitude, speed, lts, bearing, radius, vradius
   * (which carries the altitude), offset and provider. Example of an inaccurate fix:
   * "&_latitude=..&_longitude=..&_speed=0&..&_provider=gps".
   */
  private static String buildQueryString(boolean inaccurate, double latitude, double longitude, int radius, double altitude, float speed, float bearing, long timestamp, long offset, String provider)
  {
    StringBuilder builder = new StringBuilder();
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("latitude=");
    builder.append(latitude);
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("longitude=");
    builder.append(longitude);
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("speed=");
    // A zero speed is written as "0" and a zero bearing as "-1". Other values go through
    // AppSettings' shared number format.
    if (speed == 0.0F) {
      builder.append('0');
    } else {
      builder.append(AppSettings.getNumberFormat().format(speed));
    }
    builder.append('&');
    if (inaccurate) {
      builder.append("_");
    }
    builder.append("lts=");
    builder.append(timestamp);
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("bearing=");
    if (bearing == 0.0F) {
      builder.append("-1");
    } else {
      builder.append(AppSettings.getNumberFormat().format(bearing));
    }
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("radius=");
    builder.append(radius);
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("vradius=");
    builder.append(altitude);
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("offset=");
    builder.append(offset);
    builder.append('&');
    if (inaccurate) {
      builder.append('_');
    }
    builder.append("provider=");
    if (provider != null) {
      builder.append(provider);
    }
    return builder.toString();
  }
  
  /**
   * A private constructor means only createTimestamp can build one. It pairs the text stamp with
   * its numeric form.
   */
  public static class Timestamp
  {
    public final long millis;
    public final String value;
    
    private Timestamp(String value, long millis)
    {
      this.value = value;
      this.millis = millis;
    }
  }
}

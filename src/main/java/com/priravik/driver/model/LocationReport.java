/*
 * Gson payload with one position from a device Location, plus the driver status and order id,
 * under keys Lat, Lon, Time, Speed, DriverStatus and OrderId.
 */
package com.priravik.driver.model;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.priravik.driver.app.TrackingStore;

public class LocationReport {
	@SerializedName( "Lat" ) public double lat;
	@SerializedName( "Lon" ) public double lon;
	@SerializedName( "Time" ) public String time;
	@SerializedName( "Speed" ) public double speed;

	@SerializedName( "DriverStatus" ) public String driverStatus;

	@SerializedName( "OrderId" ) public String orderId;

	public LocationReport( Location location, String driverStatus, String orderId ) {
		lat = location.getLatitude();
		lon = location.getLongitude();
        // The time is converted by TrackingStore.toServerTime and sent as its string form.
        time = String.valueOf( TrackingStore.toServerTime( location ) );
		// Location.getSpeed is in metres per second, widened from float.
		speed = location.getSpeed();
		this.driverStatus = driverStatus;
		this.orderId = orderId;
	}
}

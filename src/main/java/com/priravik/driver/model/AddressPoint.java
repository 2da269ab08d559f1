/*
 * Holds one address point that Gson fills from keys such as Latitude and MainAddress, and that
 * moves between Android components as a Parcel. The private Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, so the two must change together. note and
 * hasPlaceName are carried in the parcel but have no SerializedName key. getDisplayAddress picks
 * the text shown for the point, and toString returns hardway.
 */
package com.priravik.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import ru.priravik.tools.StringUtils;

public class AddressPoint implements Parcelable {
	/**
	 * Shared zero-length array, so callers can return an empty result without allocating one.
	 */
	public final static AddressPoint[] EMPTY = new AddressPoint[0];

	/**
	 * Creator that Parcelable requires; it rebuilds instances through the private Parcel
	 * constructor.
	 */
	public final static Parcelable.Creator<AddressPoint> CREATOR = new Parcelable.Creator<AddressPoint>() {
		@Override
		public AddressPoint createFromParcel(Parcel in) {
			return new AddressPoint( in );
		}

		@Override
		public AddressPoint[] newArray(int size) {
			return new AddressPoint[size];
		}
	};

	@SerializedName( "Latitude" ) public double latitude;
	@SerializedName( "Longitude" ) public double longitude;
	@SerializedName( "MainAddress" ) public String mainAddress;
	@SerializedName( "SubAddress" ) public String subAddress;
	@SerializedName( "Hardway" ) public String hardway;
	@SerializedName( "PlaceId" ) public long placeId;
	@SerializedName( "PlaceName" ) public String placeName;
	@SerializedName( "StreetId" ) public long streetId;
	@SerializedName( "PointType" ) public int pointType;

	public String note;
	public boolean hasPlaceName;

	private AddressPoint( Parcel parcel ) {
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		mainAddress = parcel.readString();
		subAddress = parcel.readString();
		hardway = parcel.readString();
		placeId = parcel.readLong();
		placeName = parcel.readString();
		streetId = parcel.readLong();
		pointType = parcel.readInt();
		note = parcel.readString();
		// The boolean travels as an int written as 1 or 0; on reading, any positive value means
		// true.
		hasPlaceName = parcel.readInt() > 0;
	}

	/**
	 * For pointType 4, coordinates are shown with four decimals, e.g. 55.75123 and 37.61789 give
	 * "55.7512 / 37.6179". Locale.ENGLISH keeps the dot as decimal separator. Otherwise subAddress
	 * is joined with placeName by ", " when hasPlaceName is set, or shown alone.
	 */
	public String getDisplayAddress() {
		return pointType == 4
                ? String.format( Locale.ENGLISH, "%.04f / %.04f", latitude, longitude )
                : ( hasPlaceName ? StringUtils.join( ", ", subAddress, placeName ) : subAddress );
	}

	/*
	*	PARCELABLE IMPLEMENTATION
	*/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return hardway;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Order must match the Parcel constructor field for field.
		parcel.writeDouble( latitude );
		parcel.writeDouble( longitude );
		parcel.writeString( mainAddress );
		parcel.writeString( subAddress );
		parcel.writeString( hardway );
		parcel.writeLong( placeId );
		parcel.writeString( placeName );
		parcel.writeLong( streetId );
		parcel.writeInt( pointType );
		parcel.writeString( note );
		parcel.writeInt( hasPlaceName ? 1 : 0 );
	}
}

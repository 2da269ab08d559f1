/*
 * Gson model of a route under short keys: a name, aliases, two nested double arrays and highway
 * points that reuse OrderDetails.DetailLine.
 */
package com.priravik.driver.model;

import com.google.gson.annotations.SerializedName;

public class RouteInfo {
	@SerializedName( "c" ) public String name;
	@SerializedName( "a" ) public String[] aliases;
	@SerializedName( "r" ) public double[][] routeCoords;
	@SerializedName( "rt" ) public double[][] routeTimes;
	@SerializedName( "hwpoints" ) public OrderDetails.DetailLine[] highwayPoints;
}

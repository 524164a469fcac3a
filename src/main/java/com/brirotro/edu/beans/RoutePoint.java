/*
 * Maps one route point from JSON: the route id, coordinates as doubles, the point name, and pickup
 * and drop times as strings.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class RoutePoint {
    @SerializedName("gps_route_id")
    public String gpsRouteId;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("point_name")
    public String pointName;

    @SerializedName("pickup_time")
    public String pickupTime;

    /**
     * The JSON key is spelled droping_time, and only that exact spelling fills dropTime.
     */
    @SerializedName("droping_time")
    public String dropTime;

    /**
     * A separate inner shape made entirely of strings: who the subscription is for, route name,
     * description and bus number, and the driver's names, phone and photo. No RoutePoint field
     * holds one.
     */
    public class RouteSubscription {
        @SerializedName("subscribed_for")
        public String subscribedFor;

        @SerializedName("route_name")
        public String routeName;

        @SerializedName("route_desc")
        public String routeDesc;

        @SerializedName("route_bus_no")
        public String routeBusNo;

        @SerializedName("driver_fname")
        public String driverFname;

        @SerializedName("driver_lname")
        public String driverLname;

        @SerializedName("driver_phone_no")
        public String driverPhoneNo;

        @SerializedName("driver_photo")
        public String driverPhoto;
    }
}

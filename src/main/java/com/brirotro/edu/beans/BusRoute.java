/*
 * Gson-mapped bus route that holds the route id, name, driver name and bus number as strings.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class BusRoute {

    @SerializedName("route_id")
    public String routeId;
    @SerializedName("route_name")
    public String routeName;
    @SerializedName("driver_name")
    public String driverName;
    @SerializedName("route_bus_no")
    public String routeBusNo;
}

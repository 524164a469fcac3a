/*
 * Maps one holiday from JSON with all dates as strings; repeatAnnually is a nullable Integer, so
 * an absent key leaves it null rather than 0.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Holiday {

    @SerializedName("id")
    public String id;

    @SerializedName("holiday_name")
    public String holidayName;

    @SerializedName("type")
    public String type;

    @SerializedName("repeat_annually")
    public Integer repeatAnnually;

    @SerializedName("date")
    public String date;

    @SerializedName("start_date")
    public String startDate;

    @SerializedName("end_date")
    public String endDate;
}

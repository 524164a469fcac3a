/*
 * Maps one period's attendance from JSON, with times, attendance and subject as strings; onLeave
 * stays 0 when its key is absent.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class PeriodAttendance {

    @SerializedName("start_time")
    public String startTime;

    @SerializedName("finish_time")
    public String finishTime;

    @SerializedName("attendance")
    public String attendance;

    @SerializedName("period_subject")
    public String periodSubject;

    @SerializedName("on_leave")
    public Integer onLeave = 0;
}

/*
 * Gson-mapped exam timetable entry in which the date, times, subject, details and total all stay
 * strings, so no parsing happens here.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ExamSchedule {

	@SerializedName("date")
	public String date;
	@SerializedName("start_time")
	public String startTime;
	@SerializedName("finish_time")
	public String finishTime;
	@SerializedName("subject")
	public String subject;
	@SerializedName("exam_details")
	public String examDetails;
	@SerializedName("total")
	public String total;

}

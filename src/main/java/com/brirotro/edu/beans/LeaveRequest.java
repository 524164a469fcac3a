package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Maps one leave request from JSON, with the dates, reason, comment, requester's first name and
 * one attachment as strings. status is a nullable Integer with no initializer, so it is null when
 * its key is absent.
 */
public class LeaveRequest {

    @SerializedName("leave_id")
    public String leaveId;

    @SerializedName("start_date")
    public String startDate;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("created_on")
    public String createdOn;

    @SerializedName("reason")
    public String reason;

    @SerializedName("comment")
    public String comment;

    @SerializedName("status")
    public Integer status;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("attachment_id")
    public String attachmentId;

    @SerializedName("file_name")
    public String fileName;
}

/*
 * Maps one student leave record from JSON: dates, reason, comment, student name, roll number,
 * class, an attachment, and an integer status and user type.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StudentLeaveRecord {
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

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("rollNumber")
    public String rollNumber;

    /**
     * Named className because class is a Java keyword; the JSON key is still class.
     */
    @SerializedName("class")
    public String className;

    @SerializedName("attachment_id")
    public String attachmentId;

    @SerializedName("file_name")
    public String fileName;

    /**
     * Both Integer fields stay 0 when their keys are absent, since the implicit no-arg constructor
     * runs their initializers.
     */
    @SerializedName("status")
    public Integer status = 0;

    @SerializedName("user_type")
    public Integer userType = 0;
}

/*
 * Maps one student's name, roll number, parent phone number and status from JSON; onLeave stays 0
 * when its key is absent.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StudentInfo {

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("rollNumber")
    public String rollNumber;

    @SerializedName("parent_phone_no")
    public String parentPhoneNo;

    @SerializedName("status")
    public String status;

    @SerializedName("on_leave")
    public Integer onLeave = 0;
}

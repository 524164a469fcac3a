/*
 * Gson-mapped staff profile with names, contact details, degree, classes, subjects, address, join
 * date and job type.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StaffProfile {

    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("phone_no")
    public String phoneNo;
    @SerializedName("email")
    public String email;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("degree")
    public String degree;
    @SerializedName("classes")
    public String classes;
    @SerializedName("subjects")
    public String subjects;
    /**
     * Only the address_line_1 key fills address.
     */
    @SerializedName("address_line_1")
    public String address;
    @SerializedName("join_date")
    public String joinDate;
    @SerializedName("job_type")
    public String jobType;
    /**
     * Held as a boolean, unlike the other fields here, which are all strings.
     */
    @SerializedName("status")
    public boolean status;

}

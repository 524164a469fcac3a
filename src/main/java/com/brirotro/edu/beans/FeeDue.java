/*
 * Gson-mapped fee that is due for one student, with the student's names, roll number, due date and
 * fee structure, all as strings.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class FeeDue {

    @SerializedName("user_id")
    public String userId;
    @SerializedName("student_id")
    public String studentId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("rollNumber")
    public String rollNumber;
    @SerializedName("due_date")
    public String dueDate;
    @SerializedName("fees_type_name")
    public String feesTypeName;
    @SerializedName("fees_structure_id")
    public String feesStructureId;

    /**
     * Starts at -1 when not set; with no annotation, Gson binds it to a JSON key named index.
     */
    public int index = -1;
}

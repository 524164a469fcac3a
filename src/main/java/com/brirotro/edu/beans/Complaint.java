/*
 * Maps one complaint from JSON: its id, type text, description and date, whether it came from a
 * parent, who added and who closed it, the student's name, and one attachment given by id and file
 * name. An absent attachment_id leaves attachmentId at 0.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Complaint {

    @SerializedName("id")
    public int complaintId;
    @SerializedName("type_text")
    public String typeText;
    @SerializedName("description")
    public String description;
    @SerializedName("date")
    public String date;
    @SerializedName("is_from_parent")
    public boolean isFromParent;
    @SerializedName("added_by_username")
    public String addedByUsername;
    @SerializedName("student_name")
    public String studentName;
    @SerializedName("attachment_id")
    public int attachmentId;
    @SerializedName("file_name")
    public String fileName;
    @SerializedName("closed_by")
    public String closedBy;
}

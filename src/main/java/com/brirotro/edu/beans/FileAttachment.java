/*
 * Gson-mapped description of an uploaded file, with its attachment id, title, uploader, date and
 * file name as strings.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class FileAttachment {

    @SerializedName("attachment_id")
    public String attachmentId;
    @SerializedName("title")
    public String title;
    @SerializedName("uploaded_by")
    public String uploadedBy;
    @SerializedName("date")
    public String date;
    @SerializedName("file_name")
    public String fileName;
}

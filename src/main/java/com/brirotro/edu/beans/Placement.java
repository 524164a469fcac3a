/*
 * Maps one placement from JSON: title, date, detail, attachments, package, opening count,
 * location, and the process steps as a list of strings. It also has a flagged field that starts
 * false.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Placement {

    public class PlacementAttachment {
        @SerializedName("attachment_id")
        public String attachmentId;
        @SerializedName("file_name")
        public String fileName;
    }

    @SerializedName("title")
    public String title;

    @SerializedName("placement_date")
    public String placementDate;

    @SerializedName("detail")
    public String detail;

    @SerializedName("attachments")
    public List<PlacementAttachment> attachments;

    @SerializedName("package")
    public String packageName;

    @SerializedName("opening")
    public int opening;

    @SerializedName("location")
    public String location;

    @SerializedName("process")
    public List<String> process;

    public boolean flagged = false;

}

/*
 * Maps one staff topic entry from JSON, with ids, staff name, class and topic as strings; status
 * arrives as a float.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StaffTopicDetail {

    @SerializedName("topic_id")
    public String topicId;

    @SerializedName("staff_id")
    public String staffId;

    @SerializedName("staff_name")
    public String staffName;

    @SerializedName("standard")
    public String standard;

    @SerializedName("division")
    public String division;

    @SerializedName("topic")
    public String topic;

    @SerializedName("status")
    public float status;
}

/*
 * Maps one sub-topic row from JSON, linking a sub-topic id and staff id to topic text, with status
 * kept as a string.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StaffSubTopic {
    @SerializedName("sub_topic_id")
    public String subTopicId;

    @SerializedName("staff_id")
    public String staffId;

    @SerializedName("staff_topic")
    public String staffTopic;

    @SerializedName("topic_sub")
    public String topicSub;

    @SerializedName("status")
    public String status;
}

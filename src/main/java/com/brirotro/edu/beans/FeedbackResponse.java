/*
 * Gson tree for a feedback reply: a status string plus a data object that holds a list of feedback
 * items and a list of responses, each bound through its own snake_case keys.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedbackResponse {

    @SerializedName("status")
    public String status;
    @SerializedName("data")
    public FeedbackData data;

    /**
     * These nested classes are non-static inner classes, so creating one with new in Java code
     * requires an enclosing FeedbackResponse instance.
     */
    public class FeedbackData {

        @SerializedName("feedback")
        public List<FeedbackItem> feedback;
        @SerializedName("response")
        public List<FeedbackReply> response;
    }

    public class FeedbackReply {
        @SerializedName("response_text")
        public String text;
        @SerializedName("user_type")
        public String userType;
        @SerializedName("response_created_date")
        public String createdDate;
    }

    public class FeedbackItem {
        @SerializedName("subject")
        public String subject;
        @SerializedName("description")
        public String description;
        @SerializedName("attachment_id")
        public String attachmentId;
        @SerializedName("status")
        public String status;
        @SerializedName("feedback_created_date")
        public String createdDate;
    }
}

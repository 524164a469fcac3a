/*
 * Holds one notice, mapped by Gson or built by the public constructor. It carries attachments,
 * per-audience read counts, target classes, a publish flag, SMS text and selected roles.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class Notice {

    public class NoticeAttachment {
        @SerializedName("attachment_id")
        public String attachmentId;
        @SerializedName("file_name")
        public String fileName;
    }

    /**
     * Counts are strings for the parent, student and staff audiences; totalUser holds the totals
     * and seenUser the seen counts.
     */
    public class NoticeReadCounts {
        @SerializedName("parent")
        public String parentCount = "0";
        @SerializedName("student")
        public String studentCount = "0";
        @SerializedName("staff")
        public String staffCount = "0";
    }

    @SerializedName("id")
    public int noticeId;

    @SerializedName("title")
    public String title;

    @SerializedName("type")
    public String type;

    @SerializedName("details")
    public String details;

    @SerializedName("date")
    public String date;

    @SerializedName("attachments")
    public List<NoticeAttachment> attachments;

    @SerializedName("sent_by")
    public String sentBy;

    /**
     * The private no-arg constructor lets Gson run these initializers, so a notice without
     * total_user or seen_user still has a counts object instead of null.
     */
    @SerializedName("total_user")
    public NoticeReadCounts totalUser = new NoticeReadCounts();

    @SerializedName("seen_user")
    public NoticeReadCounts seenUser = new NoticeReadCounts();

    @SerializedName("selected_classes")
    public List<StandardDivision> selectedClasses;

    @SerializedName("is_published")
    public String isPublished;
    @SerializedName("sms_text")
    public String smsText;

    @SerializedName("selected_roles")
    public String[] selectedRoles;

    private Notice() {
    }


    public Notice(int noticeId, String title, String type, String details, String date, String attachmentsJson, String sentBy) {
        this.noticeId = noticeId;
        this.title = title;
        this.type = type;
        this.details = details;
        this.date = date;
        // Parses attachmentsJson as an array of attachment objects, so
        // [{"attachment_id":"7","file_name":"a.pdf"}] yields one attachment. A null string yields
        // null, and malformed input throws JsonSyntaxException.
        this.attachments = new Gson().fromJson(attachmentsJson, new TypeToken<List<Notice.NoticeAttachment>>(){}.getType());
        this.sentBy = sentBy;
    }
}

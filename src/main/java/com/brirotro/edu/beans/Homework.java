/*
 * Maps one homework entry from JSON: the period with its date and times, staff and subject,
 * classwork and homework text, due date, class, a list of attachments, and two groups of read
 * counts.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Homework {

    public class HomeworkAttachment {
        @SerializedName("attachment_id")
        public String attachmentId;
        @SerializedName("file_name")
        public String fileName;
    }

    /**
     * Counts arrive as strings, split into student and parent; one instance holds the totals and
     * another the seen counts.
     */
    public class HomeworkReadCounts {
        @SerializedName("student")
        public String studentCount;
        @SerializedName("parent")
        public String parentCount;
    }


    @SerializedName("homework_id")
    public String homeworkId;
    @SerializedName("period_id")
    public String periodId;
    @SerializedName("date")
    public String date;
    @SerializedName("end_time")
    public String endTime;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("staff_name")
    public String staffName;
    @SerializedName("subject_name")
    public String subjectName;
    @SerializedName("classwork")
    public String classwork;
    @SerializedName("homework")
    public String homework;
    @SerializedName("due_date")
    public String dueDate;
    @SerializedName("standard")
    public String standard;
    @SerializedName("division")
    public String division;
    /**
     * Stays null when the JSON has no attachments key, since no initializer sets it.
     */
    @SerializedName("attachments")
    public List<HomeworkAttachment> attachments;
    @SerializedName("total")
    public HomeworkReadCounts total;
    @SerializedName("seen")
    public HomeworkReadCounts seen;
}

/*
 * Holds one subject's result, mapped from JSON or built by the constructor, with marks and exam
 * details both kept as strings.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ExamResult {
    @SerializedName("subject")
    public String subject;

    @SerializedName("marks")
    public String marks;

    @SerializedName("exam_details")
    public String examDetails;

    public ExamResult(String subject, String marks, String examDetails) {
        this.subject = subject;
        this.marks = marks;
        this.examDetails = examDetails;
    }
}

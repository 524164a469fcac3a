/*
 * Maps one subject's syllabus row from JSON: staff name, subject id and name, class, total
 * lectures, and progress as a float. It also has a selected field that starts false.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class SyllabusSubject {
    @SerializedName("staff_name")
    public String staffName;

    @SerializedName("syllabus_subject_id")
    public int subjectId;

    @SerializedName("standard")
    public String standard;

    @SerializedName("division")
    public String division;

    @SerializedName("total_lecture")
    public int totalLecture;

    @SerializedName("subject_name")
    public String subjectName;

    @SerializedName("progress")
    public float progress;

    public boolean selected = false;

}

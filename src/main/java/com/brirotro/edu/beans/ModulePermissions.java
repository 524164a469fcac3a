/*
 * Maps a JSON object of per-module permissions, where each module key, such as "Fees" or "Quiz",
 * holds a Permission with integer view, add, edit, delete and all flags. Every module field starts
 * as a fresh Permission with all flags at 0. The implicit no-arg constructor runs those
 * initializers during Gson deserialization, so a module missing from the JSON still reads as an
 * all-zero Permission rather than null.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ModulePermissions {

    /**
     * Flags are ints that match the JSON values; a flag absent from a module's object stays 0.
     */
    public class Permission {
        @SerializedName("view")
        public int canView = 0;
        @SerializedName("add")
        public int canAdd = 0;
        @SerializedName("edit")
        public int canEdit = 0;
        @SerializedName("delete")
        public int canDelete = 0;
        @SerializedName("all")
        public int canAccessAll = 0;
    }

    @SerializedName("Announcements")
    public Permission announcements = new Permission();
    @SerializedName("Schedule")
    public Permission schedule = new Permission();
    @SerializedName("Attendance")
    public Permission attendance = new Permission();
    @SerializedName("Assignment")
    public Permission assignment = new Permission();
    @SerializedName("Examination")
    public Permission examination = new Permission();
    @SerializedName("Result")
    public Permission result = new Permission();
    @SerializedName("Student")
    public Permission student = new Permission();
    @SerializedName("Gallery")
    public Permission gallery = new Permission();
    @SerializedName("Suggestion")
    public Permission suggestion = new Permission();
    @SerializedName("Fees")
    public Permission fees = new Permission();
    @SerializedName("Transportation")
    public Permission transportation = new Permission();
    @SerializedName("StudentLeave")
    public Permission studentLeave = new Permission();
    @SerializedName("StaffLeave")
    public Permission staffLeave = new Permission();
    @SerializedName("Placement")
    public Permission placement = new Permission();
    @SerializedName("Syllabus")
    public Permission syllabus = new Permission();
    @SerializedName("Quiz")
    public Permission quiz = new Permission();
    @SerializedName("Holidays")
    public Permission holidays = new Permission();
    @SerializedName("Digitaldiary")
    public Permission digitalDiary = new Permission();

}

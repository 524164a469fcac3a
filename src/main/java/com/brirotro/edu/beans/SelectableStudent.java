/*
 * Holds one selectable entry, filled by Gson or by one of two constructors, with selected as an
 * int that both constructors set to 0.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class SelectableStudent {

    @SerializedName("id")
    public String studentId;

    @SerializedName("parentId")
    public String parentId;

    @SerializedName("name")
    public String name;

    @SerializedName("rollNo")
    public String rollNo;

    @SerializedName("stdDiv")
    public String stdDiv;

    @SerializedName("selected")
    public int selected;

    @SerializedName("contactNo")
    public String contactNo;

    /**
     * Student form: all ids and class details come from the arguments, and contactNo is set empty.
     */
    public SelectableStudent(String studentId, String parentId, String name, String stdDiv, String rollNo){
        this.studentId = studentId;
        this.parentId = parentId;
        this.name = name;
        this.stdDiv = stdDiv;
        this.rollNo = rollNo;
        this.contactNo = "";
        this.selected = 0;
    }

    /**
     * Contact form: the parentId argument goes into studentId, while parentId, stdDiv and rollNo
     * are set empty.
     */
    public SelectableStudent(String parentId, String name, String contactNo){
        this.studentId = parentId;
        this.parentId = "";
        this.name = name;
        this.stdDiv = "";
        this.rollNo = "";
        this.contactNo = contactNo;
        this.selected = 0;
    }
}

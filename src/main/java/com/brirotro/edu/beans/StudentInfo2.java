/*
 * Gson-mapped student with a list of class entries. equals and hashCode depend on userId alone, so
 * two records with the same userId count as one in sets and maps.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentInfo2 {

    @SerializedName("user_id")
    public String userId;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("rollNumber")
    public String rollNumber;
    @SerializedName("classes")
    public List<StandardDivision> classes;


    /**
     * Appends one bracketed display name per class, each followed by a space, so classes A and B
     * give "[A] [B] "; an empty list gives "".
     */
    public String describeClasses() {
        if (this.classes.size() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (StandardDivision f : this.classes) {
            sb.append("[").append(f.getDisplayName()).append("] ");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return this.userId.equals(((StudentInfo2) obj).userId);
    }

    @Override
    public int hashCode() {
        return this.userId == null ? 0 : this.userId.hashCode();
    }
}

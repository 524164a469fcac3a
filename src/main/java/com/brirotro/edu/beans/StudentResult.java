/*
 * Gson-mapped student result with the student's name, user name, class and a list of scores by
 * difficulty, each score kept as a string.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentResult {

    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("class")
    public String className;
    @SerializedName("score")
    public List<SubjectScore> scores;

    /**
     * A non-static inner class, so Java code needs a StudentResult instance to create one.
     */
    public class SubjectScore {

        @SerializedName("difficulty_name")
        public String difficultyName;
        @SerializedName("score")
        public String score;
    }
}

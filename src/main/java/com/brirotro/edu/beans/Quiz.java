/*
 * Maps one quiz from JSON: id, title, active flag and type, a list of ScoreItem under difficulty,
 * time and marks as doubles, and the target classes as standard and division pairs.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Quiz {

    public class QuizClass {
        @SerializedName("standard")
        public String standard;
        @SerializedName("division")
        public String division;
    }

    @SerializedName("id")
    public int quizId;
    @SerializedName("title")
    public String title;
    @SerializedName("is_active")
    public boolean isActive = false;
    @SerializedName("type")
    public String quizType;
    @SerializedName("difficulty")
    public List<ScoreItem> difficulty;
    @SerializedName("time")
    public double time;
    @SerializedName("marks")
    public double marks;
    @SerializedName("classes")
    public List<QuizClass> classes;


    /**
     * Sets only id, title and difficulty; quizType and classes stay null, time and marks stay 0,
     * and isActive stays false.
     */
    public Quiz(int quizId, String title, List<ScoreItem> difficulty) {
        this.quizId = quizId;
        this.title = title;
        this.difficulty = difficulty;
    }
}

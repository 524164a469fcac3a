/*
 * Gson-mapped quiz made of a time value and a list of questions, each with options, a correct
 * option index and attachment paths. Parsed question fields are private and exposed only through
 * getters, while only the top-level time and data have setters.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuizData {

    @SerializedName("time")
    private int time;
    @SerializedName("data")
    private List<QuizQuestion> data;

    public void setTime(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    public List<QuizQuestion> getData() {
        return data;
    }

    public void setData(List<QuizQuestion> data) {
        this.data = data;
    }

    /**
     * Static nested, so Gson or Java code can create it without an outer QuizData.
     */
    public static class QuizQuestion {

        @SerializedName("id")
        private int id;
        @SerializedName("question")
        private String question;
        @SerializedName("options")
        private List<String> options;
        @SerializedName("correct_option")
        private int correctOption;
        @SerializedName("attachments")
        private List<QuizAttachment> attachments;
        /**
         * answered, weight and score are public, unannotated and have no getters, so code sets
         * them directly; score starts at 0 and weight at 0.0.
         */
        public boolean answered = false;
        public double weight;
        public double score = 0;

        /**
         * Returns the stored list itself, or null when the JSON has no attachments.
         */
        public List<QuizAttachment> getAttachments() {
            return attachments;
        }

        public int getCorrectOption() {
            return correctOption;
        }

        public int getId() {
            return id;
        }

        public List<String> getOptions() {
            return options;
        }

        public String getQuestion() {
            return question;
        }
    }

    public static class QuizAttachment {
        @SerializedName("path")
        private String path;

        public String getPath() {
            return path;
        }
    }
}

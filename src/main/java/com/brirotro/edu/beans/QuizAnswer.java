/*
 * Gson-mapped answer to one quiz question, holding an option index or a text answer.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuizAnswer {
    @SerializedName("id")
    public long id;
    @SerializedName("question")
    public String question;
    @SerializedName("type")
    public String type;
    @SerializedName("options")
    public List<String> options;
    @SerializedName("selected_option")
    public int selectedOption;
    @SerializedName("text_answer")
    public String textAnswer;
    /**
     * Has no annotation, so Gson binds it only to an answered key; otherwise it stays false.
     */
    public boolean answered;

}

/*
 * Quiz question that Gson can read or write, or that code can build from plain values whose
 * options arrive as a JSON array string. optionsAsJson turns the list back into that string form.
 * Expose marks the fields Gson keeps when it is set to exclude unannotated fields; penalty,
 * sortOrder and allowSkip would then be left out.
 */
package com.brirotro.edu.beans;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Question {

    @SerializedName("id")
    @Expose
    public int id;
    @SerializedName("question")
    @Expose
    public String question;
    @SerializedName("options")
    @Expose
    public List<String> options;
    @SerializedName("correct_option")
    @Expose
    public int correctOption = 0;
    @SerializedName("time_limit")
    @Expose
    public int timeLimit = 60;
    @SerializedName("marks")
    @Expose
    public double marks = 1;
    @SerializedName("total_score")
    @Expose
    public double totalScore = 0;
    @SerializedName("total_question")
    @Expose
    public int totalQuestion = 1;
    public double penalty = 0.0;
    public int sortOrder = 0;
    public boolean allowSkip;

    // Used by Gson so that the field defaults above apply to keys missing from the JSON.
    private Question() {
    }

    // Options arrive as a JSON array string and are parsed into a list.
    public Question(int _id, String _question, String Options, int _correctOption, int _timeLimit, double _penalty, double _marks, int _sortOrder, double _totalScore, int _totalQuestion) {
        id = _id;
        question = _question;
        // A null Options string yields null options, and malformed JSON makes Gson throw
        // JsonSyntaxException from this constructor.
        options = new Gson().fromJson(Options, new TypeToken<List<String>>() {
        }.getType());
        correctOption = _correctOption;
        timeLimit = _timeLimit;
        penalty = _penalty;
        marks = _marks;
        sortOrder = _sortOrder;
        totalScore = _totalScore;
        totalQuestion = _totalQuestion;
    }

    public String optionsAsJson() {
        return new Gson().toJson(this.options);
    }

}

/*
 * Scored entry with an integer id, a title and a fractional score, built directly or mapped by
 * Gson.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ScoreItem {
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("score")
    public double score;

    public ScoreItem(int id, String title, double score) {
        this.id = id;
        this.title = title;
        this.score = score;

    }
}

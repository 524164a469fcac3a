/*
 * Suggestion with an id and a subject from JSON, plus a selected flag that starts false.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class SuggestionItem {

    @SerializedName("suggestion_id")
    public String suggestionId;
    @SerializedName("subject")
    public String subject;

    public boolean selected = false;

}

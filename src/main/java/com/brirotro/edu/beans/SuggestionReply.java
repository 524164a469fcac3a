/*
 * A plain holder: the constructor sets all four values with no checks, so null or empty strings
 * pass through unchanged. The class has no setters, so the values never change after construction.
 */
package com.brirotro.edu.beans;

/**
 * One reply in a suggestion's conversation; date is already formatted for display.
 */
public class SuggestionReply {

    private String userName;
    private String date;
    private String responseText;
    private String imageUsername;

    public SuggestionReply(String userName, String date, String responseText, String imageUsername) {
        this.userName = userName;
        this.date = date;
        this.responseText = responseText;
        this.imageUsername = imageUsername;
    }

    public String getUserName() {
        return userName;
    }

    public String getDate() {
        return date;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getImageUsername() {
        return imageUsername;
    }
}

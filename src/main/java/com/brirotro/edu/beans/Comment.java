/*
 * Gson-mapped comment entry with its text, timestamp, author and profile image.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Comment {

    @SerializedName("id")
    public int id;
    @SerializedName("comment")
    public String comment;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("comment_by")
    public String commentBy;
    @SerializedName("profile_image")
    public String profileImage;
    /**
     * is_me is held as an int, not a boolean, so Gson expects a JSON number here.
     */
    @SerializedName("is_me")
    public int isMe;
}

/*
 * Maps one chat message from JSON through Gson: the sender's numeric id and name, the message
 * text, and a timestamp kept as an unparsed string.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ChatMessage {
    @SerializedName("user_id")
    public int userId;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("message")
    public String message;
    @SerializedName("timestamp")
    public String timestamp;
}

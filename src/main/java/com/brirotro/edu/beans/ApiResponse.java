/*
 * Generic status reply carrying a message, timestamp and image link, which Gson maps under the
 * same key names.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("status")
    public String status;

    @SerializedName("message")
    public String message;

    @SerializedName("timeStamp")
    public String timeStamp;

    @SerializedName("imageUrl")
    public String imageUrl;

    /**
     * Assigns the four arguments in the order given, with no checks, so null values pass straight
     * through.
     */
    public ApiResponse(String status, String message, String timeStamp, String imageUrl) {
        this.status = status;
        this.message = message;
        this.timeStamp = timeStamp;
        this.imageUrl = imageUrl;
    }
}

/*
 * Gson-mapped announcement record that binds snake_case JSON keys to public fields; keys absent
 * from the JSON leave fields at Java defaults, such as null strings, a zero id and false flags.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Announcement2 {

    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("sub_title")
    public String subTitle;
    @SerializedName("is_active")
    public boolean active;
    @SerializedName("class")
    public String className;
    @SerializedName("last_date")
    public String lastDate;
    @SerializedName("is_submitted")
    public boolean submitted;
    @SerializedName("type")
    public String type;
    @SerializedName("webview_url")
    public String webviewUrl;
}

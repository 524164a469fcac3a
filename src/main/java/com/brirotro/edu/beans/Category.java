/*
 * Category with string id, name and creation date, mapped by Gson or built directly.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Category {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("createdDate")
    public String createdDate;

    /**
     * The date argument fills createdDate, which Gson binds under the createdDate key.
     */
    public Category(String id, String name, String date) {
        this.id = id;
        this.name = name;
        this.createdDate = date;
    }
}

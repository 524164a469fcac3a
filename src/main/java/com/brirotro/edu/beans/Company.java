/*
 * Maps one company from JSON, with industry as a list of strings; because the implicit no-arg
 * constructor runs the initializers, status keeps 0 when its key is absent.
 */
package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class Company {
    @SerializedName("id")
    public int companyId;
    @SerializedName("name")
    public String name;
    @SerializedName("industry")
    public List<String> industry;
    @SerializedName("logo_url")
    public String logoUrl;

    @SerializedName("status")
    public int status = 0;

    public boolean selected = false;
}

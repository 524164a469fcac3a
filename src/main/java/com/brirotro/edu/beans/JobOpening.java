package com.brirotro.edu.beans;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Maps one job opening from JSON. Job titles and locations arrive as string lists and the deadline
 * as a string; selected has no annotation and starts false.
 */
public class JobOpening {

    @SerializedName("id")
    public int jobId;
    @SerializedName("name")
    public String name;
    @SerializedName("job_title")
    public List<String> jobTitle;
    @SerializedName("total_vacancy")
    public int totalVacancy;
    @SerializedName("application_last_date")
    public String applicationLastDate;
    @SerializedName("logo_url")
    public String logoUrl;
    @SerializedName("location")
    public List<String> location;

    public boolean selected;
}

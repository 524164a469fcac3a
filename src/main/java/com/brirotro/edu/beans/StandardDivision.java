/*
 * Holds a standard and division pair, filled by Gson or by a constructor.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class StandardDivision {
    @SerializedName("standard")
    public String standard;
    @SerializedName("division")
    public String division;

    public StandardDivision() {
    }

    public StandardDivision(String standard, String division) {
        this.standard = standard;
        this.division = division;
    }

    /**
     * Joins the two parts with a hyphen, so "10" and "A" give "10-A"; a null part prints as
     * "null".
     */
    public String getDisplayName() {
        return standard + "-" + division;
    }
}

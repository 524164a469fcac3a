/*
 * Describes one menu entry by an id, display name, icon resource id and sort order, and optionally
 * a school name and user id.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class DrawerMenuItem {
    /**
     * The JSON key appSideStaticId differs from the field name, and both constructors write their
     * id argument here.
     */
    @SerializedName("appSideStaticId")
    public int appSideId;
    @SerializedName("displayName")
    public String displayName;
    @SerializedName("iconResId")
    public int iconResId;
    public int sortOrder = 0;

    @SerializedName("schoolName")
    public String schoolName;

    @SerializedName("userID")
    public String userId;

    /**
     * Leaves schoolName and userId null; sortOrder starts at 0 whichever constructor is used.
     */
    public DrawerMenuItem(int id, String displayName, int iconResId) {
        this.appSideId = id;
        this.displayName = displayName;
        this.iconResId = iconResId;
    }

    public DrawerMenuItem(int id, String displayName, int iconResId, String schoolName, String userId) {
        this.appSideId = id;
        this.displayName = displayName;
        this.iconResId = iconResId;
        this.schoolName = schoolName;
        this.userId = userId;
    }
}

/*
 * Maps one notification from JSON: its id, title and date, an isAd value with an ad image and
 * description, type, target, and the read state as a string. It also has selected and readCount,
 * which start false and 0.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Notification {

    @SerializedName("id")
    public long notificationId;
    @SerializedName("title")
    public String title;
    @SerializedName("notif_date")
    public String notifDate;
    @SerializedName("is_ad")
    public long isAd;
    @SerializedName("ad_image")
    public String adImage;
    @SerializedName("ad_description")
    public String adDescription;
    @SerializedName("type")
    public int type;
    @SerializedName("target")
    public String target;
    @SerializedName("notif_is_read")
    public String notifIsRead;

    public boolean selected = false;
    public int readCount = 0;

    /**
     * isAd and notificationId widen from int to long; adImage and adDescription stay null.
     */
    public Notification(int isAd, int notificationId, String title, String notifDate, int type, String target, String notifIsRead){
        this.isAd = isAd;
        this.notificationId = notificationId;
        this.title = title;
        this.notifDate = notifDate;
        this.type = type;
        this.target = target;
        this.notifIsRead = notifIsRead;
    }
}

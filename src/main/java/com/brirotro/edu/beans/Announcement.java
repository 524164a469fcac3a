/*
 * Holds one announcement that Gson maps from the JSON keys named in each @SerializedName. It also
 * has readCount, selected and expanded, which no annotation names and which start at 0, false and
 * false.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class Announcement {

    public class AnnouncementAttachment {
        @SerializedName("attachment_id")
        public String attachmentId;
        @SerializedName("file_name")
        public String fileName;
    }

    @SerializedName("id")
    public long announcementId;
    @SerializedName("title")
    public String title;
    @SerializedName("type")
    public int type;
    @SerializedName("ann_date")
    public String annDate;
    @SerializedName("sent_by")
    public String sentBy;
    @SerializedName("is_ad")
    public long isAd;
    @SerializedName("ad_image")
    public String adImage;
    @SerializedName("ad_description")
    public String adDescription;
    @SerializedName("target")
    public String target;
    /**
     * Initializers run in both constructors, so this stays "1" when the JSON omits the key and
     * when the public constructor is used.
     */
    @SerializedName("ann_is_published")
    public String annIsPublished = "1";

    public int readCount = 0;
    public boolean selected = false;
    public boolean expanded = false;

    /**
     * Used when deserializing so field defaults apply.
     */
    private Announcement() {
    }

    /**
     * The int isAd and announcementId widen into long fields; target, adImage and adDescription
     * stay null.
     */
    public Announcement(int isAd, int announcementId, String title, int type, String annDate, String sentBy) {
        this.isAd = isAd;
        this.announcementId = announcementId;
        this.title = title;
        this.type = type;
        this.annDate = annDate;
        this.sentBy = sentBy;
    }
}

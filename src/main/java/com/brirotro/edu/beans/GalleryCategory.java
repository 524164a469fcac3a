/*
 * Maps one gallery category from JSON: id, name, image name and a YouTube id, all strings. The
 * constructor sets all but youtubeId, which it leaves null.
 */
package com.brirotro.edu.beans;

import com.google.gson.annotations.SerializedName;

public class GalleryCategory {

    @SerializedName("cat_id")
    public String catId;
    @SerializedName("cat_name")
    public String catName;
    @SerializedName("image_name")
    public String imageName;
    @SerializedName("youtube_id")
    public String youtubeId;

    public GalleryCategory(String catId, String catName, String imageName) {
        this.catId = catId;
        this.catName = catName;
        this.imageName = imageName;
    }
}

package app.picker.model;

import java.util.List;

/**
 * One media folder and its files, newest first, so the first entry serves as the cover.
 */
public class Album {

    public long id;
    public String name;
    public List<Image> imageList;

    public Album(long id, String name, List<Image> imageList) {
        this.id = id;
        this.name = name;
        this.imageList = imageList;
    }
}

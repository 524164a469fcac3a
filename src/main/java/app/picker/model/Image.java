package app.picker.model;

/**
 * One image or video file. The selected flag is changed in place while the grid is shown.
 */
public class Image {

    public String path;
    public String name;
    public long dateTaken;
    public String mimeType;
    public long size;
    public int orientation;
    public boolean selected;

    public Image(String path, String name, long dateTaken, String mimeType, long size, int orientation) {
        this.path = path;
        this.name = name;
        this.dateTaken = dateTaken;
        this.mimeType = mimeType;
        this.size = size;
        this.orientation = orientation;
    }
}

/*
 * Holds a file's name, size, path, lowercase extension and a selection flag that starts false.
 */
package app.common.file;

public class FileItem {

    public String fileName;
    public String extension;
    public Long size;
    public String path;
    public boolean selected;

    public FileItem(String fileName, Long size, String path) {
        this.fileName = fileName;
        // For example, "/x/a.PDF" gives "pdf"; a path with no dot gives ""; a null path throws.
        this.extension = path.lastIndexOf(".") != -1 ? path.substring(path.lastIndexOf(".")).replace(".", "").toLowerCase() : "";
        this.size = size;
        this.path = path;
        this.selected = false;
    }

}

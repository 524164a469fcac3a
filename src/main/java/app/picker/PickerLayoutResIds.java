package app.picker;

import com.brirotro.skipsschool.R;

/**
 * Layout resource ids for the picker screens, taken from the resource table.
 */
public final class PickerLayoutResIds {

    public static final int activity_gallery_picker = R.layout.activity_gallery_picker;
    public static final int row_album = R.layout.row_album;
    public static final int row_image = R.layout.row_image;
    public static final int row_inner_single_video = R.layout.row_inner_single_video;
}

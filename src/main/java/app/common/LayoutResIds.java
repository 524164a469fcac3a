package app.common;

import com.brirotro.skipsschool.R;

/**
 * Layout resource ids for the file picker, taken from the resource table.
 */
public final class LayoutResIds {
    public static final int activity_file_picker = R.layout.activity_file_picker;
    public static final int row_file = R.layout.row_file;
}

/*
 * Holds two int constants, both blank finals that the static initializer assigns when the class is
 * initialized.
 */
package app.picker;

public final class PickerMenuResIds {

    public static final int contextual_menu_gallery_image_picker;
    public static final int menu_gallery_image_picker;

    static {
        contextual_menu_gallery_image_picker = 2131558402;
        menu_gallery_image_picker = 2131558425;
    }
}

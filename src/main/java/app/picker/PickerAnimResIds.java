package app.picker;

import com.brirotro.skipsschool.R;

/**
 * Animation resource ids for the picker, taken from the resource table.
 */
public final class PickerAnimResIds {

    public static final int fade_in = R.anim.fade_in;
}

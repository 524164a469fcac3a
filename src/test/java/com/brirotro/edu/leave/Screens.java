package com.brirotro.edu.leave;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.activity.SuperActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper of the leave area: opens a menu screen as the drawer and dashboard do, and reads
 * the texts a view tree shows.
 */
final class Screens {

    private Screens() {
    }

    /** SuperActivity with the extra menu_name, as a drawer or dashboard tap starts it. */
    static SuperActivity open(int menu) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menu);
        return Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
    }

    /**
     * Lays the tree out and joins the texts of its visible text views, one per line; "" while the
     * view is not there yet (the screen opens once its first call has answered).
     */
    static String texts(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        if (root == null) {
            return "";
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}

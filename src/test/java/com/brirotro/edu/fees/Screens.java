package com.brirotro.edu.fees;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.brirotro.edu.TestServer;

/** Test helper for the fee and transport screens. */
final class Screens {

    private Screens() {
    }

    /**
     * The view once the screen shows it: SuperActivity opens the menu's fragment only after it
     * has loaded the staff's menu or the parent's children.
     */
    static <T extends View> T view(Activity a, int id) throws InterruptedException {
        TestServer.await(() -> a.findViewById(id) != null);
        return a.findViewById(id);
    }

    /** A layout pass at phone size, so lists bind their rows and spinners report selections. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

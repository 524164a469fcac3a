package com.brirotro.edu.fees;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.brirotro.edu.TestServer;

/** Test helper for the fee and transport screens. */
public final class Screens {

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

    /**
     * Picks the entry of the spinner as a user does, once the spinner holds it, and again if a
     * list the screen reloads meanwhile resets it; done once it has stayed picked for a second.
     */
    public static void pick(Activity a, int spinnerId, String entry) throws InterruptedException {
        Spinner spinner = a.findViewById(spinnerId);
        long[] since = {0};
        TestServer.await(() -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                if (String.valueOf(item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).get("name") : item).startsWith(entry)) {
                    if (spinner.getSelectedItemPosition() != i) {
                        spinner.setSelection(i, false);
                        layout(a);
                        since[0] = System.currentTimeMillis();
                    }
                    return System.currentTimeMillis() - since[0] > 1000;
                }
            }
            return false;
        });
    }
}

package com.brirotro.edu.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Test helper of the attendance area: starts a menu screen as the dashboard does (SuperActivity
 * with menu_name), picks spinner entries as a user does and lays lists out.
 */
final class AttendanceScreens {

    private AttendanceScreens() {
    }

    /** SuperActivity(menu_name) once its fragment of the given class is shown. */
    static SuperActivity openMenu(int menuName, Class<? extends Fragment> fragment) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", menuName);
        SuperActivity activity = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> shown(activity, fragment) != null);
        frame();
        return activity;
    }

    static Fragment shown(SuperActivity activity, Class<? extends Fragment> fragment) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Waits until the spinner holds the entry and the screen has settled (a list can be loaded
     * twice in a row), then picks it, as a user does.
     */
    static void pick(Spinner spinner, String entry) throws InterruptedException {
        TestServer.await(() -> position(spinner, entry) > 0);
        settle();
        spinner.setSelection(position(spinner, entry), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(Spinner spinner, String entry) {
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(spinner.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lets the next frame come, as it does on a phone long before a reply: the toolbar's options
     * menu is built for the fragment then.
     */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets replies still on their way in (a list can be asked for twice in a row). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the screen settle, then measures and lays out a list so that its rows exist. */
    static void layout(View list) throws InterruptedException {
        settle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}

package com.brirotro.edu.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Small helpers of the home area's tests. */
final class HomeTests {

    private HomeTests() {
    }

    /** SuperActivity as a dashboard tile opens it: the extra menu_name. */
    static SuperActivity openMenu(int menuName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class);
        intent.putExtra("menu_name", menuName);
        drain();
        return Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
    }

    /** Forgets the screens started so far (the sign-in's start screen...). */
    static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Lays the list out tall enough for every row and returns the text of view id in each row. */
    static List<String> texts(RecyclerView rv, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 6000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(id);
            texts.add(tv == null ? null : tv.getText().toString());
        }
        return texts;
    }

    /** Waits for the screen to start another one and returns its intent. */
    static Intent next(Activity from) throws InterruptedException {
        TestServer.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Picks the item of the support PopupMenu just shown (it shows as a list in a popup window). */
    static void pickPopupItem(int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("the menu has no such item");
    }

    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

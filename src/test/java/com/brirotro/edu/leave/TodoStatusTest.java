package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * To-do list (menu 16): a row swiped right to left shows the status buttons of its other states;
 * rows selected in the list change status together through the contextual menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoStatusTest {

    /**
     * Backend for the current test; its store shows what the app's requests wrote.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Waiting for the item text means the adapter has loaded, so callers can read list children
     * straight away.
     */
    private SuperActivity todoList() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(16);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.todoList)).contains("Plan science fair"));
        return screen;
    }

    @Test
    public void swipedItemIsCompleted() throws Exception {
        SuperActivity screen = todoList();
        ListView list = screen.findViewById(R.id.todoList);
        // Both events share one down time. The up event comes 80 ms later, at the same height and
        // 600 pixels further left, which makes a right-to-left swipe across the first row.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 30, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 300, 30, 0));
        // The revealed row hides the button for the state the item already has.
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.btn_todo).getVisibility());
        list.getChildAt(0).findViewById(R.id.btn_complete).performClick();
        // Record 2 is the item on the first row of the default tab; it must become COMPLETED
        // before the list drops it.
        TestServer.await(() -> "COMPLETED".equals(server.store.find("todos", "id", "2").get("status").getAsString()));
        TestServer.await(() -> !Screens.texts(list).contains("Plan science fair"));
        // Record 1 sits in the in-progress tab and must not be changed by the swipe.
        assertEquals("INPROCESS", server.store.find("todos", "id", "1").get("status").getAsString());
    }

    @Test
    public void selectedItemsChangeStatusTogether() throws Exception {
        SuperActivity screen = todoList();
        ListView list = screen.findViewById(R.id.todoList);
        screen.findViewById(R.id.inprogress_tab).performClick();
        assertTrue(Screens.texts(list).contains("Check unit test papers"));
        // Checking a row starts the list's contextual selection. Idling the main looper lets the
        // action bar with its status-change item be built before it is looked up in the decor
        // view.
        list.setItemChecked(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        screen.getWindow().getDecorView().findViewById(R.id.item_status_change).performClick();
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 of the status chooser must be the completed state, as the following await
        // requires.
        status.getListView().performItemClick(null, 2, 2);
        TestServer.await(() -> "COMPLETED".equals(server.store.find("todos", "id", "1").get("status").getAsString()));
        TestServer.await(() -> !Screens.texts(list).contains("Check unit test papers"));
        assertEquals("TODO", server.store.find("todos", "id", "2").get("status").getAsString());
    }
}

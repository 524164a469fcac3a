/*
 * Drives deletion through the contextual selection bar against a test backend started for each
 * test, then checks both the screen and the backend's store. Each test signs in, opens a menu
 * screen, waits for its list to fill and selects rows by their text. It then hands the screen to
 * deleteSelected, which waits for the delete item to be drawn, taps it and confirms the dialog.
 */
package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deleting through the trash: the admin's selected suggestions (menu 17), a user's notification (menu 2). */
@RunWith(RobolectricTestRunner.class)
public class TrashTest {

    /**
     * Set in setUp before each test; its store is read directly to prove rows left the backend,
     * not just the list.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** The contextual bar's delete item, once drawn, and its confirmation's Yes. */
    private static void deleteSelected(SuperActivity screen) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out inside the condition, on every check, because
        // the delete item is only found and shown once the contextual bar has been laid out; one
        // layout before the bar appears would leave the check false.
        TestServer.await(() -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            return screen.findViewById(R.id.item_delete) != null && screen.findViewById(R.id.item_delete).isShown();
        });
        screen.findViewById(R.id.item_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void adminDeletesTwoSuggestions() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(17);
        RecyclerView list = screen.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(list);
        Screens.row(list, "More sports periods").performLongClick();
        Screens.row(list, "More sports periods").performClick();
        Screens.row(list, "Water cooler on the second floor").performClick();
        // Runs queued main-thread work so the selection started by the clicks is in place before
        // deleteSelected looks for the delete item.
        shadowOf(Looper.getMainLooper()).idle();
        deleteSelected(screen);

        TestServer.await(() -> "Deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.store.list("suggestions").size());
        // Responses are expected gone too, so deleting suggestions also removes their responses
        // from the store.
        assertEquals(0, server.store.list("suggestion_responses").size());
        TestServer.await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void studentDeletesANotification() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.menu(2);
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() == 4);
        Screens.layout(list);
        Screens.row(list, "Result of the unit test is declared").performLongClick();
        Screens.row(list, "Result of the unit test is declared").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deleteSelected(screen);

        // The list drops from four rows to three, while the store ends with seven notifications,
        // more than this user's list shows.
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        assertNull(server.store.find("notifications", "id", "2"));
        assertEquals(7, server.store.list("notifications").size());
        // Suggestions stay at two, so deleting a notification leaves that table alone.
        assertEquals(2, server.store.list("suggestions").size());
    }
}

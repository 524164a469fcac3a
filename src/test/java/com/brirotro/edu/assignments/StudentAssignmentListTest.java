/*
 * A student signs in and opens menu 10 in SuperActivity. Each step changes the date filter and
 * waits, through TestServer.await, until the assignment recycler view holds the expected count
 * before reading its texts. The first test walks the default list, a picked day, the next day and
 * back again. The second opens a day from push extras, and the third checks the clipboard text a
 * long press builds. The student's three items fall on 15 and 16 Jan 2025, two and one.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A student opens Assignments (menu 10): her class's work, then one day's, the next day's; what she was sent counts as seen; a long press copies a work. */
@RunWith(RobolectricTestRunner.class)
public class StudentAssignmentListTest {

    /**
     * Kept so the test can read what the app recorded in the backend's store.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void studentSeesHerClassWorkAndTheDays() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // The list fills only after the backend answers, so the test waits for a non-empty
        // adapter.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Screens.layout(screen.getWindow().getDecorView());
        List<String> texts = Screens.texts(list);
        // All three items of the student's class across both days are listed.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(texts.contains("Read chapter 3 of the reader"));
        assertTrue(texts.contains("Fractions: exercise 4.1"));
        // This item is not among the student's work and must not appear.
        assertFalse(texts.contains("The water cycle"));
        // Loading the list marks homework 3 as seen for user 201.
        assertTrue(server.store.list("homework_seen").toString().contains("{\"homework_id\":\"3\",\"user_id\":\"201\""));

        // the day's work: pick 15 Jan 2025 in the filter and search
        screen.findViewById(R.id.day_title).performClick();
        // DatePickerDialog months start at 0, so (2025, 0, 15) is 15 Jan 2025.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date listener finish before the search is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnSearch).performClick();
        // 15 Jan holds two items, so a count of two shows the search has returned.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(screen.getWindow().getDecorView());
        texts = Screens.texts(list);
        assertTrue(texts.contains("Fractions: exercise 4.1"));
        assertTrue(texts.contains("Parts of a plant cell"));
        assertFalse(texts.contains("Read chapter 3 of the reader"));
        // The chosen filter is echoed above the list in yyyy-MM-dd form.
        assertTrue(Screens.texts(screen.findViewById(R.id.currentSelectionContainer)).contains("Date: 2025-01-15"));

        // the next day's arrow
        screen.findViewById(R.id.next_day).performClick();
        // One day on is 16 Jan, which holds the single reading item.
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        Screens.layout(screen.getWindow().getDecorView());
        assertTrue(Screens.texts(list).contains("Read chapter 3 of the reader"));

        // and back with the previous day's arrow
        screen.findViewById(R.id.previous_day).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        // The title reads day, month, weekday and year, here 15 Jan, Wednesday 2025.
        assertEquals("15 Jan, Wednesday 2025", ((TextView) screen.findViewById(R.id.day_title)).getText().toString());
    }

    @Test
    public void assignmentPushOpensItsDay() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // what PushNotificationActivity starts for a student's assignment push
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10)
                .putExtra("assignmentDate", "2025-01-16").putExtra("showDashboard", true);
        // The assignmentDate extra, in yyyy-MM-dd form, sets the day before the first load.
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        // The list view may not exist yet when setup returns, so the test waits for it and then
        // for items.
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Screens.layout(screen.getWindow().getDecorView());
        // The title shows the pushed day, 16 Jan, not the default.
        assertEquals("16 Jan, Thursday 2025", ((TextView) screen.findViewById(R.id.day_title)).getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("Read chapter 3 of the reader"));
    }

    @Test
    public void longPressCopiesTheWorkText() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // Waits for all three items so the row positions are settled.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        Screens.layout(screen.getWindow().getDecorView());
        // The second laid-out row is the Mathematics item of 15 Jan.
        list.getChildAt(1).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text joins period and times, date, classwork, homework and due date with
        // newlines; the due date is written dd-MM-yyyy.
        assertEquals("Mathematics (08:00 - 08:45)\nAssignment Date: 15 Jan, Wednesday 2025\nClasswork:\nFractions: exercise 4.1"
                        + "\nHomework:\nExercise 4.2, questions 1 to 5\nDue Date: 17-01-2025",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

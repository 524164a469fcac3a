/*
 * Drives the teacher's works list and the edit screen it opens. The subject test selects the
 * spinner entry whose map has the name Science, and then searches. The edit test taps a row,
 * captures the started intent, rebuilds AddAssignmentActivity from it, changes the homework text
 * and sends. The delete test builds the edit screen from hand-written extras, confirms the dialog
 * and checks the store. The server reference from setUp is what the last two tests read to see the
 * saved or removed work.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A teacher filters her works by subject, and taps a past work in the list to change it on the edit screen. */
@RunWith(RobolectricTestRunner.class)
public class EditAssignmentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void teacherFiltersHerWorkBySubject() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 9);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        Spinner subjects = screen.findViewById(R.id.subjectSpinner);
        // The teacher's three works and the four subject entries must both have arrived before a
        // subject is chosen.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && subjects.getCount() == 4);
        // The faculty filter is hidden for a teacher, whereas the admin list uses it.
        assertEquals(View.GONE, screen.findViewById(R.id.facultySpinner).getVisibility());
        // Spinner items are maps, so the entry is found by its name value rather than its label,
        // and it is selected directly by index.
        for (int i = 0; i < subjects.getCount(); i++) {
            if ("Science".equals(((Map<?, ?>) subjects.getItemAtPosition(i)).get("name"))) {
                subjects.setSelection(i);
            }
        }
        screen.findViewById(R.id.btnSearch).performClick();
        // the list as drawn once the search's reply is in: the two science works
        TestServer.await(() -> {
            Screens.layout(screen.getWindow().getDecorView());
            List<String> texts = Screens.texts(list);
            return list.getAdapter().getItemCount() == 2 && texts.contains("Parts of a plant cell") && texts.contains("The water cycle");
        });
        // The chip shows the active subject filter.
        assertTrue(Screens.texts(screen.findViewById(R.id.currentSelectionContainer)).contains("Subject: Science"));
    }

    @Test
    public void teacherEditsAWorkFromTheList() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 9);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // Three works belong to this teacher; layout follows so that their row views can be
        // searched.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        Screens.layout(screen.getWindow().getDecorView());
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("Fractions: exercise 4.1")) {
                row = list.getChildAt(i);
            }
        }
        // Tapping the row itself, unlike its status area, starts the edit screen.
        row.performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddAssignmentActivity.class.getName(), edit.getComponent().getClassName());

        AddAssignmentActivity editor = Robolectric.buildActivity(AddAssignmentActivity.class, edit).setup().get();
        // The editor shows dates as day-month-year while the store keeps year-month-day; both
        // fields here are filled from the row's extras.
        assertEquals("15-01-2025", ((TextView) editor.findViewById(R.id.day_title)).getText().toString());
        assertEquals("17-01-2025", ((TextView) editor.findViewById(R.id.set_date_text)).getText().toString());
        EditText homework = editor.findViewById(R.id.homework_edittext);
        assertEquals("Exercise 4.2, questions 1 to 5", homework.getText().toString());
        homework.setText("Exercise 4.2, all questions");
        // a past work keeps its own due date: the check compares it with the work's date, not today
        shadowOf(editor).clickMenuItem(R.id.send);
        // Waiting for the screen to finish covers the update reply before the toast and the store
        // are read.
        TestServer.await(editor::isFinishing);
        assertEquals(editor.getString(R.string.work_updated), ShadowToast.getTextOfLatestToast());
        // The work keeps id 1, its period and both of its dates; only the homework text has
        // changed.
        JsonObject work = server.store.find("homework", "id", "1");
        assertEquals("Exercise 4.2, all questions", work.get("homework").getAsString());
        assertEquals("2025-01-15", work.get("date").getAsString());
        assertEquals("2025-01-17", work.get("due_date").getAsString());
        assertEquals("1", work.get("period_id").getAsString());
    }

    @Test
    public void teacherDeletesAWork() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // the extras the list's row gives the edit screen
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)
                .putExtra("period_id", "1").putExtra("homework_id", "1").putExtra("period_subject", "Mathematics")
                .putExtra("period_time", "08:00 - 08:45").putExtra("period_date", "15 Jan, Wednesday 2025")
                .putExtra("classwork_details", "Fractions: exercise 4.1").putExtra("homework_details", "Exercise 4.2, questions 1 to 5")
                .putExtra("due_date", "17-01-2025").putExtra("selectedStandard", "5").putExtra("selectedDivision", "A")
                .putExtra("attachments", "[]");
        // period_date is a long display form, due_date is day-month-year, and attachments is a
        // JSON array given as text, empty here.
        AddAssignmentActivity editor = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup().get();
        Screens.layout(editor.getWindow().getDecorView());
        // A screen built with a homework_id must show the delete item before it is clicked.
        assertTrue(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        // Delete asks for confirmation; the test presses the dialog's positive button to go ahead.
        shadowOf(editor).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(editor::isFinishing);
        assertEquals(editor.getString(R.string.work_deleted), ShadowToast.getTextOfLatestToast());
        // find returns null once the id is gone, and the homework list shrinks from five works to
        // four.
        assertEquals(null, server.store.find("homework", "id", "1"));
        assertEquals(4, server.store.list("homework").size());
    }
}

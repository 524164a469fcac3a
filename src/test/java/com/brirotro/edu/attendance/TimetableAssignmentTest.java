package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.fragment.FacultyScheduleFragment;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Menu 5 for a teacher: a period's "Assignment" button opens the period's work of the day on the
 * edit screen, or an empty one when it has none.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableAssignmentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** Taps the 08:00 period of today's timetable and its dialog's Assignment button. */
    private static Intent openAssignment(SuperActivity screen) throws InterruptedException {
        TestServer.await(() -> screen.findViewById(R.id.weekView) != null);
        TimetableTest.tapAt(screen.findViewById(R.id.weekView), 8, 20);
        // what was started before (the sign-in's launcher) is not this button's
        while (shadowOf(screen).getNextStartedActivity() != null) {
            continue;
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void assignmentButtonOpensThePeriodsWork() throws Exception {
        // 5-A's Mathematics period (08:00, Vikram) on every day, with today's work
        JsonArray everyDay = new JsonArray();
        for (int day = 1; day <= 7; day++) {
            everyDay.add(day);
        }
        server.store.find("timetable", "id", "1").add("weekdays", everyDay);
        JsonObject work = server.store.find("homework", "id", "1");
        work.addProperty("date", LocalDate.now().toString());
        work.addProperty("due_date", LocalDate.now().plusDays(2).toString());
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = AttendanceScreens.openMenu(5, FacultyScheduleFragment.class);

        Intent edit = openAssignment(screen);
        assertEquals(AddAssignmentActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("homework_id"));
        assertEquals(LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), edit.getStringExtra("due_date"));
        AddAssignmentActivity editor = Robolectric.buildActivity(AddAssignmentActivity.class, edit).setup().get();
        assertEquals("Fractions: exercise 4.1", ((EditText) editor.findViewById(R.id.classwork_edittext)).getText().toString());
        assertEquals("Exercise 4.2, questions 1 to 5", ((EditText) editor.findViewById(R.id.homework_edittext)).getText().toString());

        // without a work today the button opens an empty one for the period
        server.store.list("homework").remove(work);
        Intent add = openAssignment(screen);
        assertEquals("", add.getStringExtra("homework_id"));
        assertEquals("1", add.getStringExtra("period_id"));
        assertEquals(null, add.getStringExtra("classwork_details"));
    }
}

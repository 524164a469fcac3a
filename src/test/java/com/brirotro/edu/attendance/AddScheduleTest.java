/*
 * Exercises the admin's add-and-edit schedule screen against the fake backend, signed in as admin
 * in setUp. open builds the screen as the timetable's add button does, fill picks a faculty and a
 * subject and sets both times, and added finds the row written for 14 Dec 2026 in the server's
 * timetable table. The update and delete tests build their own intents with the extras of a seeded
 * row. Saving and deleting go through menu items, and the tests wait until the screen finishes or
 * the expected toast appears.
 */
package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddScheduleActivity;
import com.brirotro.skipsschool.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

/**
 * Adding a period to a class's day, started as the admin timetable's add button starts it (class
 * positions, the class lists and the shown day).
 */
@RunWith(RobolectricTestRunner.class)
public class AddScheduleTest {

    /**
     * Kept so tests can read the timetable rows the app wrote.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.signIn("gvhs.admin", "Admin@2024");
    }

    private AddScheduleActivity open() {
        // Standard and division are passed as positions into lists whose first entry is a heading,
        // so 1 picks 5 and A, as adminAddsAPeriod asserts. GregorianCalendar months start at 0, so
        // (2026, 11, 14) is 14 Dec 2026, the day added searches for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddScheduleActivity.class)
                .putExtra("selectedStandard", 1).putExtra("selectedDivision", 1)
                .putExtra("standardList", "[\"Standard\",\"5\",\"7\"]").putExtra("divisionList", "[\"Division\",\"A\",\"B\"]")
                .putExtra("date", new GregorianCalendar(2026, 11, 14).getTimeInMillis());
        return Robolectric.buildActivity(AddScheduleActivity.class, intent).setup().get();
    }

    /** Opens a time picker by its text, sets the time and confirms. */
    private static void setTime(Activity screen, int textId, int hour, int minute) {
        // Clicking the time text opens a TimePickerDialog, read back as the latest dialog.
        screen.findViewById(textId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Confirming runs the screen's time check, which can refuse the time with a toast.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AddScheduleActivity fill(int fromHour, int fromMinute, int toHour, int toMinute) throws InterruptedException {
        AddScheduleActivity screen = open();
        // Spinner items are matched by their text form, which shows name and id.
        AttendanceScreens.pick((Spinner) screen.findViewById(R.id.facultySpinner), "{name=Vikram Iyer, id=102}");
        AttendanceScreens.pick((Spinner) screen.findViewById(R.id.subjectSpinner), "{name=Science, id=2}");
        // Start is set before end, so the gap check on the end time compares against the chosen
        // start.
        setTime(screen, R.id.tvStartTime, fromHour, fromMinute);
        setTime(screen, R.id.tvEndTime, toHour, toMinute);
        return screen;
    }

    private JsonObject added() {
        for (JsonElement e : server.store.list("timetable")) {
            // Rows without a date field are skipped rather than failing on get; the first row
            // dated 2026-12-14 is returned.
            if ("2026-12-14".equals(e.getAsJsonObject().has("date") ? e.getAsJsonObject().get("date").getAsString() : null)) {
                return e.getAsJsonObject();
            }
        }
        // null means nothing was written for that day, which the overlap test asserts.
        return null;
    }

    @Test
    public void adminAddsAPeriod() throws Exception {
        AddScheduleActivity screen = fill(11, 0, 11, 45);
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        // The screen finishes only after saving completes, so the test waits for that before
        // reading the store.
        TestServer.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Schedule added successfully.", ShadowToast.getTextOfLatestToast());
        JsonObject period = added();
        // A period is stored as type class with the standard and division names, not their
        // positions.
        assertEquals("class", period.get("type").getAsString());
        assertEquals("5", period.get("standard").getAsString());
        assertEquals("A", period.get("division").getAsString());
        assertEquals("102", period.get("staff_id").getAsString());
        assertEquals("2", period.get("subject_id").getAsString());
        assertEquals("11:00", period.get("start_time").getAsString());
        assertEquals("11:45", period.get("end_time").getAsString());
    }

    @Test
    public void periodOverlappingTheClassesDayIsRefused() throws Exception {
        // 9:00 to 10:00 overlaps the seeded 9:30 to 9:45 break of 5-A, so saving is refused.
        AddScheduleActivity screen = fill(9, 0, 10, 0);
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        // The refusal arrives as a toast, which the test waits for.
        TestServer.await(() -> "This time overlaps another schedule of the class.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(null, added());
    }

    @Test
    public void periodNeedsAFacultyAndASubject() throws Exception {
        AddScheduleActivity screen = open();
        // The faculty list loads after the screen opens; more than one entry shows the loaded rows
        // are in.
        TestServer.await(() -> ((Spinner) screen.findViewById(R.id.facultySpinner)).getAdapter().getCount() > 1);
        // The checks run in order, faculty then subject, each with its own toast.
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        assertEquals("Please Select Faculty", ShadowToast.getTextOfLatestToast());
        AttendanceScreens.pick((Spinner) screen.findViewById(R.id.facultySpinner), "{name=Vikram Iyer, id=102}");
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        assertEquals("Please Select Subject", ShadowToast.getTextOfLatestToast());
        // Seven is the seeded size, as the delete test leaves six, so nothing was written.
        assertTrue(server.store.list("timetable").size() == 7);
    }

    @Test
    public void adminChangesTheClassroomOfAPeriod() throws Exception {
        // The extras the timetable's "Update" gives for the seeded Mathematics period of 5-A.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddScheduleActivity.class)
                .putExtra("selectedStandard", "5").putExtra("selectedDivision", "A")
                .putExtra("standardList", "[\"Standard\",\"5\",\"7\"]").putExtra("divisionList", "[\"Division\",\"A\",\"B\"]")
                .putExtra("scheduleID", "1").putExtra("date", new GregorianCalendar(2026, 11, 14).getTimeInMillis())
                .putExtra("startTimeMillis", new GregorianCalendar(2026, 11, 14, 8, 0).getTimeInMillis())
                .putExtra("endTimeMillis", new GregorianCalendar(2026, 11, 14, 8, 45).getTimeInMillis())
                .putExtra("facultyID", 102).putExtra("facultyName", "Vikram")
                .putExtra("subjectID", 1).putExtra("subjectName", "Mathematics")
                .putExtra("eventType", 0L).putExtra("classRoom", "Room 5A");
        // Here standard and division arrive as names, and scheduleID makes the save an update of
        // row 1.
        AddScheduleActivity screen = Robolectric.buildActivity(AddScheduleActivity.class, intent).setup().get();
        AttendanceScreens.pick((Spinner) screen.findViewById(R.id.subjectSpinner), "{name=Mathematics, id=1}");
        ((EditText) screen.findViewById(R.id.etClassRoom)).setText("Room 12");
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        TestServer.await(screen::isFinishing);
        assertEquals("Schedule updated successfully.", ShadowToast.getTextOfLatestToast());
        JsonObject period = server.store.find("timetable", "id", "1");
        // Only the classroom changes; subject and end time keep the values from the extras.
        assertEquals("Room 12", period.get("classroom").getAsString());
        assertEquals("1", period.get("subject_id").getAsString());
        assertEquals("08:45", period.get("end_time").getAsString());
        // The updated row still carries a weekdays field.
        assertTrue(period.has("weekdays"));
    }

    @Test
    public void adminAddsABreak() throws Exception {
        AddScheduleActivity screen = open();
        ((RadioButton) screen.findViewById(R.id.radioButtonBreak)).performClick();
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.facultySpinner).getVisibility());
        setTime(screen, R.id.tvStartTime, 11, 0);
        setTime(screen, R.id.tvEndTime, 11, 15);
        shadowOf(screen).clickMenuItem(R.id.menuSave);
        TestServer.await(screen::isFinishing);
        JsonObject added = added();
        // A break is stored as type break with the class's standard and the chosen times.
        assertEquals("break", added.get("type").getAsString());
        assertEquals("5", added.get("standard").getAsString());
        assertEquals("11:00", added.get("start_time").getAsString());
        assertEquals("11:15", added.get("end_time").getAsString());
    }

    @Test
    public void adminDeletesASchedule() throws Exception {
        // The extras the timetable's "Update" gives for the seeded break of 5-A.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddScheduleActivity.class)
                .putExtra("selectedStandard", "5").putExtra("selectedDivision", "A")
                .putExtra("standardList", "[\"Standard\",\"5\",\"7\"]").putExtra("divisionList", "[\"Division\",\"A\",\"B\"]")
                .putExtra("scheduleID", "3").putExtra("date", new GregorianCalendar(2026, 11, 14).getTimeInMillis())
                .putExtra("startTimeMillis", new GregorianCalendar(2026, 11, 14, 9, 30).getTimeInMillis())
                .putExtra("endTimeMillis", new GregorianCalendar(2026, 11, 14, 9, 45).getTimeInMillis())
                .putExtra("eventType", (long) com.brirotro.edu.utils.EventTypes.typeOne);
        AddScheduleActivity screen = Robolectric.buildActivity(AddScheduleActivity.class, intent).setup().get();
        // Delete asks for confirmation in an AlertDialog, and its positive button carries out the
        // deletion.
        shadowOf(screen).clickMenuItem(R.id.menuDelete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(screen::isFinishing);
        assertEquals("Schedule deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.store.find("timetable", "id", "3"));
        // Seven seeded rows minus the deleted one.
        assertEquals(6, server.store.list("timetable").size());
    }

    @Test
    public void endLessThanFiveMinutesIntoTheNextHourIsRefused() throws Exception {
        AddScheduleActivity screen = open();
        // The end is first set to 11:30, which the check accepts, so the later refusal can be seen
        // leaving it in place.
        setTime(screen, R.id.tvStartTime, 10, 58);
        setTime(screen, R.id.tvEndTime, 11, 30);
        // 10:58 to 11:01 is three minutes, under the five-minute minimum even though the hour
        // changes, so this end time is refused.
        setTime(screen, R.id.tvEndTime, 11, 1);
        assertEquals("Please make sure that there is minimum 5 minutes of gap between Start time and End time", ShadowToast.getTextOfLatestToast());
        // The refused time leaves the earlier end, 11:30, on screen.
        assertEquals("11:30", ((android.widget.TextView) screen.findViewById(R.id.tvEndTime)).getText().toString());
    }
}

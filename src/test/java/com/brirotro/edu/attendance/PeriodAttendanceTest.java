/*
 * Drives the period-mode attendance screens against a local test server. Each test seeds or edits
 * the server's store, signs in, builds the screen and then checks both what the screen shows and
 * what the store holds afterwards. setUp sets the school's attendance type to "Period" before any
 * screen is built, so every test runs in period mode. storedMark reads a teacher's marks back by
 * matching the student, today's ISO date and the period id. Tests wait for server replies with
 * TestServer.await and lay lists out through AttendanceScreens, so that rows exist as child views
 * before they are read.
 */
package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddPeriodTypeAttendanceRollNumberListActivity;
import com.brirotro.edu.activity.AddScheduleActivity;
import com.brirotro.edu.activity.AttendancePeriodDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewPeriodAttendanceActivity;
import com.brirotro.edu.beans.PeriodBean;
import com.brirotro.edu.fragment.AddPeriodTypeAttendanceFragment;
import com.brirotro.skipsschool.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.GregorianCalendar;

/**
 * Attendance by period (a school whose attendance type is not "Daily"): a teacher marks one
 * period of a class; a student sees the month's period counts and a day's periods.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodAttendanceTest {

    /**
     * Set in setUp before each test; the tests seed, edit and read its store directly rather than
     * going through the app.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Switches the stored school record to period attendance before any test signs in or opens
        // a screen.
        server.store.record("school").addProperty("attendance_type", "Period");
    }

    /**
     * Scans every stored mark and returns the first whose student_id, date and period_id all
     * match. The date is compared in today's ISO form, such as 2026-10-26. It returns null when
     * nothing matches, which lets a test show that a mark was not written.
     */
    private JsonObject storedMark(String studentId, String periodId) {
        for (JsonElement e : server.store.list("attendance")) {
            JsonObject m = e.getAsJsonObject();
            if (studentId.equals(m.get("student_id").getAsString()) && LocalDate.now().toString().equals(m.get("date").getAsString())
                    && periodId.equals(m.get("period_id").getAsString())) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void teacherMarksOnePeriod() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // The extras the period list of menu 7 gives for a tapped period.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPeriodTypeAttendanceRollNumberListActivity.class)
                .putExtra("standard", "5").putExtra("division", "A").putExtra("period_id", "1")
                .putExtra("attendance_date", LocalDate.now().toString()).putExtra("display_date", "today")
                .putExtra("period_name", "Mathematics").putExtra("period_duration", "08:00 - 08:45");
        AddPeriodTypeAttendanceRollNumberListActivity screen;
        // The reply waits until the screen is up with its toolbar menu, as on a phone.
        synchronized (server.store) {
            screen = Robolectric.buildActivity(AddPeriodTypeAttendanceRollNumberListActivity.class, intent).setup().get();
        }
        RecyclerView grid = screen.findViewById(R.id.rvAttendance);
        // Waits for the roll of 5-A to arrive; the test expects that class to hold exactly one
        // student, so one row means the reply is in.
        TestServer.await(() -> AttendanceScreens.rows(grid) == 1);
        // Rows only exist as child views after measure and layout, so the getChildAt(0) below
        // depends on this call.
        AttendanceScreens.layout(grid);
        assertEquals("Riya Sharma", ((TextView) grid.getChildAt(0).findViewById(R.id.tvName)).getText().toString());

        // Toggling the selection flips the whole roll, so the one student becomes absent before
        // the send item posts the marks.
        shadowOf(screen).clickMenuItem(R.id.toggle_selection);
        shadowOf(screen).clickMenuItem(R.id.atttendance_send);
        // The screen finishes itself once the send has gone through, so isFinishing marks the
        // point after which the store should hold the mark.
        TestServer.await(screen::isFinishing);
        assertEquals("A", storedMark("201", "1").get("status").getAsString());
        // An empty period id is the daily form of a mark; its absence shows that the send wrote
        // only the period's row.
        assertEquals(null, storedMark("201", ""));
    }

    @Test
    public void studentSeesMonthCountsAndADaysPeriods() throws Exception {
        String today = LocalDate.now().toString();
        // Seeds three of today's marks for student 201 in periods 1, 2 and 4, two P and one A. The
        // month counters should therefore read present 2, absent 1 and total 3.
        for (String[] m : new String[][]{{"1", "P"}, {"2", "P"}, {"4", "A"}}) {
            JsonObject mark = new JsonObject();
            // nextId gives each seeded row its own id, so the three marks do not share one.
            mark.addProperty("id", server.store.nextId("attendance"));
            mark.addProperty("student_id", "201");
            mark.addProperty("date", today);
            mark.addProperty("period_id", m[0]);
            mark.addProperty("status", m[1]);
            mark.addProperty("on_leave", 0);
            server.store.list("attendance").add(mark);
        }
        TestServer.signIn("gvhs.riya", "Riya@2024");
        ViewPeriodAttendanceActivity month = Robolectric.buildActivity(ViewPeriodAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPeriodAttendanceActivity.class)).setup().get();
        // The counters' container turns visible only once the month reply is shown, so its
        // visibility signals that the counts are filled.
        TestServer.await(() -> month.findViewById(R.id.containerMonthlyCounter).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) month.findViewById(R.id.tvPresentCount)).getText().toString());
        assertEquals("1", ((TextView) month.findViewById(R.id.tvAbsentCount)).getText().toString());
        assertEquals("3", ((TextView) month.findViewById(R.id.tvTotalCount)).getText().toString());

        // A tap on Monday 26 October 2026, a day of the seeded period marks.
        month.onDateSelected((MaterialCalendarView) month.findViewById(R.id.calendarView),
                CalendarDay.from(new GregorianCalendar(2026, 9, 26)), true);
        // onDateSelected starts the day screen rather than showing it in place, so the intent is
        // taken from the shadow and the activity is built by hand.
        Intent dayIntent = shadowOf(month).getNextStartedActivity();
        // GregorianCalendar counts months from 0, so month 9 is October and the extra must read
        // 2026-10-26.
        assertEquals("2026-10-26", dayIntent.getStringExtra("Attendance_date"));
        AttendancePeriodDetailActivity day = Robolectric.buildActivity(AttendancePeriodDetailActivity.class, dayIntent).setup().get();
        RecyclerView periods = day.findViewById(R.id.rv);
        // The test expects two periods for that date; the first row must show the present icon and
        // the second the absent icon.
        TestServer.await(() -> AttendanceScreens.rows(periods) == 2);
        AttendanceScreens.layout(periods);
        assertEquals("Mathematics", ((TextView) periods.getChildAt(0).findViewById(R.id.tvPeriodName)).getText().toString());
        assertEquals("08:00 - 08:45", ((TextView) periods.getChildAt(0).findViewById(R.id.tvTimeDuration)).getText().toString());
        assertEquals(View.VISIBLE, periods.getChildAt(0).findViewById(R.id.containerIconPresent).getVisibility());
        assertEquals("Science", ((TextView) periods.getChildAt(1).findViewById(R.id.tvPeriodName)).getText().toString());
        assertEquals(View.VISIBLE, periods.getChildAt(1).findViewById(R.id.containerIconAbsent).getVisibility());
        // With rows present, the empty-list message must stay hidden.
        assertTrue(day.findViewById(R.id.noRecordTextView).getVisibility() != View.VISIBLE);
    }

    @Test
    public void adminPicksTheDaysPeriodOrAddsOne() throws Exception {
        // 5-A's Mathematics period on every day, so that today has it
        JsonArray everyDay = new JsonArray();
        // Filling in all seven day numbers puts today in the period's weekdays, whichever number
        // today has.
        for (int day = 1; day <= 7; day++) {
            everyDay.add(day);
        }
        server.store.find("timetable", "id", "1").add("weekdays", everyDay);
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity activity = AttendanceScreens.openMenu(7, AddPeriodTypeAttendanceFragment.class);
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.standard_select_spinner), "5");
        AttendanceScreens.pick((Spinner) activity.findViewById(R.id.division_select_spinner), "A");
        ListView periods = activity.findViewById(R.id.timetablePeriodList);
        // More than one item means at least one real period plus the trailing add entry has
        // loaded.
        TestServer.await(() -> periods.getAdapter() != null && periods.getAdapter().getCount() > 1);
        AttendanceScreens.layout(periods);
        int last = periods.getAdapter().getCount() - 1;
        // The last list item is the add-period entry, marked by id "-1" and drawn with the add
        // container instead of a period.
        assertEquals("-1", ((PeriodBean) periods.getAdapter().getItem(last)).id);
        assertEquals(View.VISIBLE, periods.getChildAt(last).findViewById(R.id.containerAddPeriod).getVisibility());
        assertEquals("Mathematics", ((TextView) periods.getChildAt(0).findViewById(R.id.period_subject)).getText().toString());

        // Tapping a real period opens the roll list with that period's id, the picked class and
        // today's date.
        periods.performItemClick(periods.getChildAt(0), 0, 0);
        Intent roll = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started earlier, such as by sign-in, so started intents
        // are drained until the roll list's intent turns up.
        while (roll != null && !AddPeriodTypeAttendanceRollNumberListActivity.class.getName().equals(roll.getComponent().getClassName())) {
            roll = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("1", roll.getStringExtra("period_id"));
        assertEquals("5", roll.getStringExtra("standard"));
        assertEquals("A", roll.getStringExtra("division"));
        assertEquals(LocalDate.now().toString(), roll.getStringExtra("attendance_date"));

        // Tapping the add entry opens the schedule screen instead of a roll.
        periods.performItemClick(periods.getChildAt(last), last, 0);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddScheduleActivity.class.getName(), add.getComponent().getClassName());
        // The standard list travels as a JSON array string that includes the spinner's header
        // entry "Standard" ahead of the class numbers.
        assertEquals("[\"Standard\",\"5\",\"7\"]", add.getStringExtra("standardList"));
    }

    @Test
    public void aTileTapMarksOneStudent() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPeriodTypeAttendanceRollNumberListActivity.class)
                .putExtra("standard", "5").putExtra("division", "A").putExtra("period_id", "2")
                .putExtra("attendance_date", LocalDate.now().toString()).putExtra("display_date", "today")
                .putExtra("period_name", "Science").putExtra("period_duration", "08:45 - 09:30");
        AddPeriodTypeAttendanceRollNumberListActivity screen;
        // Built under the store's lock, as in teacherMarksOnePeriod, so the reply waits until the
        // toolbar menu exists for the send item below.
        synchronized (server.store) {
            screen = Robolectric.buildActivity(AddPeriodTypeAttendanceRollNumberListActivity.class, intent).setup().get();
        }
        RecyclerView grid = screen.findViewById(R.id.rvAttendance);
        TestServer.await(() -> AttendanceScreens.rows(grid) == 1);
        AttendanceScreens.layout(grid);
        // Clicking one tile marks only that student absent for period 2, without toggling the
        // whole roll.
        grid.getChildAt(0).performClick();
        shadowOf(screen).clickMenuItem(R.id.atttendance_send);
        TestServer.await(screen::isFinishing);
        // The mark is looked up under period id 2, the period this screen was opened for.
        assertEquals("A", storedMark("201", "2").get("status").getAsString());
    }
}

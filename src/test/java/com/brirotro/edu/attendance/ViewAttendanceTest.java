package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.skipsschool.R;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/**
 * Menu 8 for a school with "Daily" attendance: the month's present, absent and leave days of a
 * student, as the student or a parent sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewAttendanceTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** A mark of this month's day, as a teacher's submission stores it. */
    private void mark(String studentId, int day, String status, int onLeave) {
        mark(studentId, LocalDate.now().withDayOfMonth(day), status, onLeave);
    }

    private void mark(String studentId, LocalDate date, String status, int onLeave) {
        JsonObject m = new JsonObject();
        m.addProperty("id", server.store.nextId("attendance"));
        m.addProperty("student_id", studentId);
        m.addProperty("date", date.toString());
        m.addProperty("period_id", "");
        m.addProperty("status", status);
        m.addProperty("on_leave", onLeave);
        m.addProperty("taken_by", "102");
        server.store.list("attendance").add(m);
    }

    private static String text(ViewDailyAttendanceActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void studentSeesTheMonthsCounts() throws Exception {
        mark("201", 1, "P", 0);
        mark("201", 2, "P", 0);
        mark("201", 3, "A", 0);
        mark("201", 4, "A", 1);
        mark("202", 5, "A", 0);
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // SuperActivity menu 8 starts it without extras for a student.
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvPresentCount)));
        assertEquals("2", text(screen, R.id.tvPresentCount));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
        assertEquals("1", text(screen, R.id.tvLeaveCount));
    }

    @Test
    public void attendanceNotificationOpensItsMonth() throws Exception {
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        mark("203", lastMonth.withDayOfMonth(2), "P", 0);
        mark("203", lastMonth.withDayOfMonth(3), "P", 0);
        mark("203", lastMonth.withDayOfMonth(4), "A", 0);
        mark("203", LocalDate.now().withDayOfMonth(1), "A", 0);
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        // as the notification list opens it for an attendance notification of last month
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)
                .putExtra("Student_id", "203").putExtra("Student_name", "Kabir")
                .putExtra("Attendance_date", lastMonth.withDayOfMonth(4).toString());
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class, intent).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvPresentCount)));
        CalendarDay shown = ((MaterialCalendarView) screen.findViewById(R.id.calendarView)).getCurrentDate();
        assertEquals(lastMonth.getYear(), shown.getYear());
        assertEquals(lastMonth.getMonthValue(), shown.getMonth() + 1);
        assertEquals("2", text(screen, R.id.tvPresentCount));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
        assertEquals("0", text(screen, R.id.tvLeaveCount));
    }

    @Test
    public void parentSeesOwnChildOnly() throws Exception {
        mark("202", 5, "A", 0);
        TestServer.signIn("gvhs.meera", "Parent@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)
                .putExtra("Student_id", "202").putExtra("Student_name", "Arjun");
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class, intent).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvAbsentCount)));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
        assertEquals("0", text(screen, R.id.tvPresentCount));

        intent.putExtra("Student_id", "203").putExtra("Student_name", "Kabir");
        ViewDailyAttendanceActivity other = Robolectric.buildActivity(ViewDailyAttendanceActivity.class, intent).setup().get();
        TestServer.await(() -> "You have no rights to see this attendance.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-", text(other, R.id.tvAbsentCount));
    }
}

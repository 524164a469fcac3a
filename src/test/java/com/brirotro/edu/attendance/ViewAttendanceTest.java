/*
 * Robolectric tests of the monthly attendance screens, run against a fresh test backend. Each test
 * writes attendance rows straight into the server's store through mark and signs in as a student
 * or parent. It then builds ViewDailyAttendanceActivity, or reaches a screen through a parent's
 * child list, and waits until the count fields leave their '-' placeholder before checking the
 * present, absent and leave counts. The calendar checks walk the calendar's views to a day cell
 * and read, by reflection, the dot span and background drawn on it. Other tests cover the month
 * chosen by a notification's date, the previous-month arrow, refusal for another parent's child
 * and the help guide sequence.
 */
package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.ViewDailyAttendanceActivity;
import com.brirotro.edu.activity.ViewPeriodAttendanceActivity;
import com.brirotro.edu.fragment.ChildListFragment;
import com.brirotro.skipsschool.R;

import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;

/**
 * Menu 8 for a school with "Daily" attendance: the month's present, absent and leave days of a
 * student, as the student or a parent sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewAttendanceTest {

    /**
     * Per-test backend whose store the tests fill with attendance rows and school settings before
     * signing in.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /** A mark of this month's day, as a teacher's submission stores it. */
    private void mark(String studentId, int day, String status, int onLeave) {
        // A day of the current month; a day past the month's length makes withDayOfMonth throw, so
        // callers use small days.
        mark(studentId, LocalDate.now().withDayOfMonth(day), status, onLeave);
    }

    private void mark(String studentId, LocalDate date, String status, int onLeave) {
        // Stored in the shape of a daily submission: an empty period_id, status P or A, and
        // on_leave 1 for an absence on leave.
        JsonObject m = new JsonObject();
        m.addProperty("id", server.store.nextId("attendance"));
        m.addProperty("student_id", studentId);
        m.addProperty("date", date.toString());
        m.addProperty("period_id", "");
        m.addProperty("status", status);
        m.addProperty("on_leave", onLeave);
        m.addProperty("taken_by", "102");
        // Added straight to the store's list, so the next fetch sees it without any call through
        // the app.
        server.store.list("attendance").add(m);
    }

    private static String text(ViewDailyAttendanceActivity screen, int id) {
        // Casts without checking, so the id must name a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void studentSeesTheMonthsCounts() throws Exception {
        // Riya (201) gets two present days, one absence and one absence on leave; the row for 202
        // must not be counted for her.
        mark("201", 1, "P", 0);
        mark("201", 2, "P", 0);
        mark("201", 3, "A", 0);
        mark("201", 4, "A", 1);
        mark("202", 5, "A", 0);
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // SuperActivity menu 8 starts it without extras for a student.
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)).setup().get();
        // The counts show '-' until the month's data arrives, and the wait ends at the first
        // change.
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvPresentCount)));
        assertEquals("2", text(screen, R.id.tvPresentCount));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
        // The absence with on_leave 1 counts only as leave, so absent is 1, not 2.
        assertEquals("1", text(screen, R.id.tvLeaveCount));
    }

    @Test
    public void attendanceNotificationOpensItsMonth() throws Exception {
        // Three rows last month and one this month: the screen must open on last month and count
        // only its three rows.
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
        // CalendarDay months count from zero, hence the +1 when comparing with LocalDate.
        assertEquals(lastMonth.getMonthValue(), shown.getMonth() + 1);
        assertEquals("2", text(screen, R.id.tvPresentCount));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
        // This month's absence is left out, so absent stays at 1.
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

        // The same intent is reused for student 203, who is not this parent's child.
        intent.putExtra("Student_id", "203").putExtra("Student_name", "Kabir");
        ViewDailyAttendanceActivity other = Robolectric.buildActivity(ViewDailyAttendanceActivity.class, intent).setup().get();
        // The refusal shows as a toast, and the counts keep their '-' placeholder.
        TestServer.await(() -> "You have no rights to see this attendance.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-", text(other, R.id.tvAbsentCount));
    }

    /** The day cell of the shown month for that day, as the calendar draws it. */
    private static CheckedTextView dayCell(View view, LocalDate date) throws Exception {
        if (view instanceof CheckedTextView) {
            // A CheckedTextView is taken as a calendar day cell, and its date is read through its
            // public getDate method by reflection.
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            CalendarDay day = (CalendarDay) getDate.invoke(view);
            // The month is zero-based; isShown drops cells that exist but are not on screen, such
            // as those on a neighbouring month's page.
            return day.getYear() == date.getYear() && day.getMonth() + 1 == date.getMonthValue()
                    && day.getDay() == date.getDayOfMonth() && view.isShown() ? (CheckedTextView) view : null;
        }
        // Depth-first search over the children: the first match wins, and null means no visible
        // cell for that date.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckedTextView found = dayCell(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The colour of the dot under a day, or null when it has none. */
    private static Integer dot(CheckedTextView cell) throws Exception {
        CharSequence text = cell.getText();
        // Text without spans carries no decoration and is treated as having no dot.
        DotSpan[] dots = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), DotSpan.class) : new DotSpan[0];
        if (dots.length == 0) {
            return null;
        }
        // The colour is read from DotSpan's private color field, and only the first span counts.
        Field color = DotSpan.class.getDeclaredField("color");
        color.setAccessible(true);
        return (Integer) color.get(dots[0]);
    }

    /** The shape the app's decorators drew behind a day, or null. */
    private static Drawable shape(CheckedTextView cell) throws Exception {
        // getDeclaredField looks only at the cell's own runtime class, so a cell of another class
        // throws NoSuchFieldException.
        Field background = cell.getClass().getDeclaredField("customBackground");
        background.setAccessible(true);
        return (Drawable) background.get(cell);
    }

    @Test
    public void calendarMarksPresentAbsentLeaveAndToday() throws Exception {
        LocalDate today = LocalDate.now();
        // three days of this month that are not today
        LocalDate first = today.withDayOfMonth(today.getDayOfMonth() <= 3 ? 10 : 1);
        mark("201", first, "P", 0);
        mark("201", first.plusDays(1), "A", 0);
        mark("201", first.plusDays(2), "A", 1);
        TestServer.signIn("gvhs.riya", "Riya@2024");
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvLeaveCount)));
        View calendar = screen.findViewById(R.id.calendarView);
        AttendanceScreens.layout(calendar);
        // A present day gets a green dot and an absent day a red one, while a leave day is checked
        // for a gray filled shape behind it.
        assertEquals(Integer.valueOf(Color.GREEN), dot(dayCell(calendar, first)));
        assertEquals(Integer.valueOf(Color.RED), dot(dayCell(calendar, first.plusDays(1))));
        assertEquals(ContextCompat.getColor(screen, R.color.gray),
                ((GradientDrawable) shape(dayCell(calendar, first.plusDays(2)))).getColor().getDefaultColor());
        // The unmarked day after the three marked ones has no dot.
        assertEquals(null, dot(dayCell(calendar, first.plusDays(3))));
        // Today gets a shape with a transparent fill.
        GradientDrawable ring = (GradientDrawable) shape(dayCell(calendar, today));
        assertEquals(Color.TRANSPARENT, ring.getColor().getDefaultColor());
    }

    @Test
    public void theCalendarsArrowLoadsThePreviousMonth() throws Exception {
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        mark("203", lastMonth.withDayOfMonth(5), "A", 0);
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)).setup().get();
        // Waiting for '0' instead of for any change confirms that the current month, which has no
        // absences, loaded first.
        TestServer.await(() -> "0".equals(text(screen, R.id.tvAbsentCount)));
        ((MaterialCalendarView) screen.findViewById(R.id.calendarView)).goToPrevious();
        TestServer.await(() -> "1".equals(text(screen, R.id.tvAbsentCount)));
        assertEquals(lastMonth.getMonthValue(), ((MaterialCalendarView) screen.findViewById(R.id.calendarView)).getCurrentDate().getMonth() + 1);
    }

    /** A parent of two: menu 8 lists the children; a tap opens that child's attendance of the school's type. */
    private Intent childsAttendance(String child) throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // Menu 8 opens the child list for a parent with two children.
        SuperActivity activity = AttendanceScreens.openMenu(8, ChildListFragment.class);
        ListView children = activity.findViewById(R.id.child_listview);
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        AttendanceScreens.layout(children);
        // Drains the activities already started while the menu opened, so the intent returned is
        // the one the row click starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        for (int i = 0; i < children.getChildCount(); i++) {
            View row = children.getChildAt(i);
            // Rows are matched by the trimmed student id they show, not by position; an unknown id
            // clicks nothing and the method returns null.
            if (child.equals(((TextView) row.findViewById(R.id.student_id)).getText().toString().trim())) {
                children.performItemClick(row, i, 0);
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void parentOfTwoPicksAChild() throws Exception {
        mark("202", 5, "A", 0);
        Intent intent = childsAttendance("202");
        // For a school with Daily attendance, the child's row opens the daily screen.
        assertEquals(ViewDailyAttendanceActivity.class.getName(), intent.getComponent().getClassName());
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class, intent).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvAbsentCount)));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
    }

    @Test
    public void parentInAPeriodSchoolGetsThePeriodCounts() throws Exception {
        // Switches the school to Period attendance before sign-in; the row added here has
        // period_id 4 and no taken_by.
        server.store.record("school").addProperty("attendance_type", "Period");
        JsonObject m = new JsonObject();
        m.addProperty("id", server.store.nextId("attendance"));
        m.addProperty("student_id", "202");
        m.addProperty("date", LocalDate.now().toString());
        m.addProperty("period_id", "4");
        m.addProperty("status", "A");
        m.addProperty("on_leave", 0);
        server.store.list("attendance").add(m);
        Intent intent = childsAttendance("202");
        // The same row tap now opens the period screen, whose monthly counter appears once loaded
        // and shows one absence out of one.
        assertEquals(ViewPeriodAttendanceActivity.class.getName(), intent.getComponent().getClassName());
        ViewPeriodAttendanceActivity screen = Robolectric.buildActivity(ViewPeriodAttendanceActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.containerMonthlyCounter).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) screen.findViewById(R.id.tvAbsentCount)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.tvTotalCount)).getText().toString());
    }

    /** The help guide over the screen and its text, or null. */
    private static GuideView guide(ViewDailyAttendanceActivity screen) {
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        // Searched from the last child of the decor view, the one added last, down to the first.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof GuideView) {
                return (GuideView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void helpWalksThroughTheGuides() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvPresentCount)));
        // The help menu item starts the guide chain: each step must show its text, and a touch
        // moves on to the next step.
        shadowOf(screen).clickMenuItem(R.id.help);
        String[] steps = {"Displays this help screen", "Change Month by tapping on arrows or by swiping right or left",
                "The RED dot represents the Absent", "This will display monthly attendance count"};
        for (String step : steps) {
            GuideView shown = guide(screen);
            ViewGroup message = (ViewGroup) shown.getChildAt(0);
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < message.getChildCount(); i++) {
                // The guide's texts are joined with '|' so the failure message shows all of them.
                texts.append(((TextView) message.getChildAt(i)).getText()).append('|');
            }
            assertTrue(texts.toString(), texts.toString().contains(step));
            long now = SystemClock.uptimeMillis();
            // A single ACTION_UP at 5000, 5000 is enough to move past the step; after the fourth
            // step no guide is left.
            shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5000, 5000, 0));
        }
        assertEquals(null, guide(screen));
    }
    @Test
    public void aNotificationOfTwoMonthsAgoMarksOnlyThatMonth() throws Exception {
        // Rows one and two months back; the notification's date names the older month, so only its
        // absent day 8 may be drawn.
        LocalDate oneBack = LocalDate.now().minusMonths(1);
        LocalDate twoBack = LocalDate.now().minusMonths(2);
        mark("203", oneBack.withDayOfMonth(7), "P", 0);
        mark("203", twoBack.withDayOfMonth(8), "A", 0);
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewDailyAttendanceActivity.class)
                .putExtra("Student_id", "203").putExtra("Student_name", "Kabir")
                .putExtra("Attendance_date", twoBack.withDayOfMonth(8).toString());
        ViewDailyAttendanceActivity screen = Robolectric.buildActivity(ViewDailyAttendanceActivity.class, intent).setup().get();
        TestServer.await(() -> !"-".equals(text(screen, R.id.tvAbsentCount)));
        View calendar = screen.findViewById(R.id.calendarView);
        AttendanceScreens.layout(calendar);
        assertEquals(Integer.valueOf(Color.RED), dot(dayCell(calendar, twoBack.withDayOfMonth(8))));
        // last month's present day 7 is not drawn on the month shown
        assertEquals(null, dot(dayCell(calendar, twoBack.withDayOfMonth(7))));
        // The counts cover that month only: one absence, and the present day of the later month is
        // not counted.
        assertEquals("0", text(screen, R.id.tvPresentCount));
        assertEquals("1", text(screen, R.id.tvAbsentCount));
    }
}

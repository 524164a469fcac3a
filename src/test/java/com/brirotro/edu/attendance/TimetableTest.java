/*
 * Robolectric tests of the day timetable screen, run against a test backend that is started fresh
 * before each test. Each test signs in as a seeded account and builds ScheduleDetailsActivity or
 * SuperActivity with an intent naming the day, and for a parent the child. It then waits for the
 * week view, taps a time through tapAt and reads the period dialog that opens. The shared server
 * field lets a test change stored rights before signing in. Day navigation is checked through the
 * next and previous buttons, the date picker and a horizontal swipe, and access is checked by a
 * parent asking for a child who is not theirs.
 */
package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.fragment.ChildListFragment;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Menu 6: a student's timetable of a day (the seeded weekly periods of class 5-A), drawn as
 * blocks by the hour; a tap on a block shows the period.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    /**
     * Backend for the current test, kept so a test can edit its store (an account's rights) before
     * the app signs in.
     */
    private backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so store edits made by one test do not reach the next.
        server = TestServer.start();
    }

    /** Draws the day and taps it at the given time of day (the view starts at the first hour). */
    static void tapAt(View weekView, int hour, int minute) {
        // Fixes the view at 480 by 800 pixels and draws it once, so it has a size and scroll state
        // before the tap; the 800 height is used again in the offset below.
        weekView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        weekView.layout(0, 0, 480, 800);
        weekView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        float density = weekView.getResources().getDisplayMetrics().density;
        // The formula takes an hour as 60 dp below a 12 dp top margin, with the view scrolled by
        // the smaller of eight hours and the amount a 24-hour column overflows 800 pixels; at
        // density 1 that is min(480, 1452 - 800 = 652) = 480, so top = 12 - 480 = -468.
        float top = 12 * density - Math.min(8 * 60 * density, Math.max(0, 24 * 60 * density + 12 * density - 800));
        // Example at density 1: 8:20 gives -468 + 8.333 * 60 = 32 pixels from the top; an x of 240
        // is the middle of the 480-pixel width.
        float y = top + (hour + minute / 60f) * 60 * density;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with no move between, so the gesture is
        // a tap and not a scroll.
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, y, 0));
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, y, 0));
        // Runs the main looper past the double-tap timeout, so a tap that is confirmed only once
        // no second tap follows is handled, and its dialog is open when tapAt returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void studentSeesTheDaysPeriods() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // A Monday, the day a schedule_change push names.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleDetailsActivity.class)
                .putExtra("timetablechangeDate", "2026-12-14");
        // setup() takes the activity through create, start and resume, so the intent's date is
        // read and loading starts before the checks.
        ScheduleDetailsActivity screen = Robolectric.buildActivity(ScheduleDetailsActivity.class, intent).setup().get();
        // The title comes from the intent's date at once, while the periods arrive later, hence
        // the wait for the week view.
        assertEquals("14 Dec, Monday 2026", ((TextView) screen.findViewById(R.id.day_title)).getText().toString());
        TestServer.await(() -> screen.findViewById(R.id.weekView) != null);

        // 8:20 on this Monday falls in class 5-A's mathematics period.
        tapAt(screen.findViewById(R.id.weekView), 8, 20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Each check passes the whole message as its failure text, so a failing run shows what the
        // dialog said.
        assertTrue(message, message.contains("Subject - MATHEMATICS"));
        assertTrue(message, message.contains("Topic - FRACTIONS"));
        assertTrue(message, message.contains("Taken By - VIKRAM"));
        assertTrue(message, message.contains("Book - Chapter 4"));
        assertTrue(message, message.contains("Class Room: Room 5A"));
    }

    @Test
    public void parentSeesNoOtherChildsTimetable() throws Exception {
        // Meera is a parent, but student 203 is not one of her children; the screen must show the
        // refusal and hide the day header.
        TestServer.signIn("gvhs.meera", "Parent@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleDetailsActivity.class)
                .putExtra("Student_id", "203").putExtra("Student_name", "Kabir");
        ScheduleDetailsActivity screen = Robolectric.buildActivity(ScheduleDetailsActivity.class, intent).setup().get();
        TextView message = screen.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("You have no rights to see this timetable.", message.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.linear_for_day_header).getVisibility());
    }

    @Test
    public void aHolidayIsNamedOverTheDay() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleDetailsActivity.class)
                .putExtra("timetablechangeDate", "2027-01-26");
        ScheduleDetailsActivity screen = Robolectric.buildActivity(ScheduleDetailsActivity.class, intent).setup().get();
        // The holiday label is awaited, since the day's data and the holiday's name come back
        // after setup.
        TestServer.await(() -> screen.findViewById(R.id.holiday_name_textview) != null);
        TextView holiday = screen.findViewById(R.id.holiday_name_textview);
        assertEquals(View.VISIBLE, holiday.getVisibility());
        assertEquals("Republic Day", holiday.getText().toString());
    }

    /** The period dialog's text after a tap on the shown day at the given time. */
    private static String periodAt(SuperActivity screen, int hour, int minute) {
        tapAt(screen.findViewById(R.id.weekView), hour, minute);
        // Only the latest alert dialog is read, so a tap that opens no dialog returns the text of
        // an earlier one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void teacherMovesThroughTheirDays() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class)
                .putExtra("menu_name", 5).putExtra("timetablechangeDate", "2026-12-14");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.weekView) != null);
        TextView day = screen.findViewById(R.id.day_title);
        assertEquals("14 Dec, Monday 2026", day.getText().toString());
        String period = periodAt(screen, 10, 20);
        // At 10:20 on this Monday the teacher has a mathematics period on algebra.
        assertTrue(period, period.contains("Subject - MATHEMATICS") && period.contains("Topic - ALGEBRA"));

        // One step forward and two back, 14 to 15 to 13 December, checking that the title follows
        // each click.
        screen.findViewById(R.id.next_day).performClick();
        assertEquals("15 Dec, Tuesday 2026", day.getText().toString());
        screen.findViewById(R.id.previous_day).performClick();
        screen.findViewById(R.id.previous_day).performClick();
        assertEquals("13 Dec, Sunday 2026", day.getText().toString());

        day.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December; the positive button and a looper
        // idle apply 18 December 2026.
        picker.updateDate(2026, 11, 18);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("18 Dec, Friday 2026", day.getText().toString());

        // Kept so the wait below can tell a newly opened period dialog from any dialog opened
        // before the swipe.
        AlertDialog monday = ShadowAlertDialog.getLatestAlertDialog();
        AttendanceScreens.settle();
        long now = SystemClock.uptimeMillis();
        View weekView = screen.findViewById(R.id.weekView);
        // A leftward drag from x 420 to x 60 with only 5 pixels of vertical drift, which must move
        // one day forward, to Saturday the 19th.
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 420, 300, 0));
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300, 302, 0));
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 150, 304, 0));
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 60, 305, 0));
        assertEquals("19 Dec, Saturday 2026", day.getText().toString());
        // Saturday's periods load after the swipe, so the tap is repeated until it opens a dialog
        // other than the saved one.
        TestServer.await(() -> {
            tapAt(screen.findViewById(R.id.weekView), 10, 20);
            return ShadowAlertDialog.getLatestAlertDialog() != monday;
        });
        period = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(period, period.contains("Topic - ALGEBRA"));
    }

    @Test
    public void parentPicksAChildsTimetable() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // Menu 6 first lists a parent's children; the list is awaited at exactly two rows.
        SuperActivity screen = AttendanceScreens.openMenu(6, ChildListFragment.class);
        ListView children = screen.findViewById(R.id.child_listview);
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        AttendanceScreens.layout(children);
        // Row order is not assumed: index 0 is used if its name starts with Riya, otherwise index
        // 1.
        int riya = ((TextView) children.getChildAt(0).findViewById(R.id.student_name)).getText().toString().startsWith("Riya") ? 0 : 1;
        children.performItemClick(children.getChildAt(riya), riya, riya);
        // The started intent carries Riya's id 201 and is reused below, with a date added, to
        // build her timetable screen.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("201", started.getStringExtra("Student_id"));

        ScheduleDetailsActivity timetable = Robolectric.buildActivity(ScheduleDetailsActivity.class, started.putExtra("timetablechangeDate", "2026-12-14")).setup().get();
        TestServer.await(() -> timetable.findViewById(R.id.weekView) != null);
        tapAt(timetable.findViewById(R.id.weekView), 8, 20);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Subject - MATHEMATICS"));
    }

    @Test
    public void teachersUpdateOfAPeriodInAnotherYearKeepsItsDay() throws Exception {
        // Sets account 102's Schedule rights in the store before signing in, so the session starts
        // with them.
        server.store.account("102").getAsJsonObject("rights").add("Schedule", new com.google.gson.JsonParser().parse("[1,1,1,0,0]"));
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class)
                .putExtra("menu_name", 5).putExtra("timetablechangeDate", "2030-01-07");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.weekView) != null);
        String period = periodAt(screen, 10, 20);
        // The 10:20 period belongs to class 7-B, whose label must appear under Class and not as
        // the Taken By value.
        assertTrue(period, period.contains("Class - [7-B]") && !period.contains("Taken By - [7-B]"));
        // The neutral button opens the period for editing; the looper is idled so that start has
        // happened before the queue is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // Other activities may be started first, so the queue is read until an AddScheduleActivity
        // intent turns up or the queue is empty.
        while (edit != null && !com.brirotro.edu.activity.AddScheduleActivity.class.getName().equals(edit.getComponent().getClassName())) {
            edit = shadowOf(screen).getNextStartedActivity();
        }
        assertTrue("no Update", edit != null);
        // Start and end are compared in whole minutes: the period runs from 10:00 to 10:45 on 7
        // January 2030 (month 0 is January), so the edit keeps the period's own date.
        assertEquals(new java.util.GregorianCalendar(2030, 0, 7, 10, 0).getTimeInMillis() / 60000, edit.getLongExtra("startTimeMillis", 0) / 60000);
        assertEquals(new java.util.GregorianCalendar(2030, 0, 7, 10, 45).getTimeInMillis() / 60000, edit.getLongExtra("endTimeMillis", 0) / 60000);
    }
}

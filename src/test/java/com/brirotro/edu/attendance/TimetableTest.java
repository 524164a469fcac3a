package com.brirotro.edu.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ScheduleDetailsActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Menu 6: a student's timetable of a day (the seeded weekly periods of class 5-A), drawn as
 * blocks by the hour; a tap on a block shows the period.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /** Draws the day and taps it at the given time of day (the view starts at the first hour). */
    static void tapAt(View weekView, int hour, int minute) {
        weekView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        weekView.layout(0, 0, 480, 800);
        weekView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        float density = weekView.getResources().getDisplayMetrics().density;
        float top = 12 * density - Math.min(8 * 60 * density, Math.max(0, 24 * 60 * density + 12 * density - 800));
        float y = top + (hour + minute / 60f) * 60 * density;
        long now = SystemClock.uptimeMillis();
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, y, 0));
        weekView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void studentSeesTheDaysPeriods() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // A Monday, the day a schedule_change push names.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleDetailsActivity.class)
                .putExtra("timetablechangeDate", "2026-12-14");
        ScheduleDetailsActivity screen = Robolectric.buildActivity(ScheduleDetailsActivity.class, intent).setup().get();
        assertEquals("14 Dec, Monday 2026", ((TextView) screen.findViewById(R.id.day_title)).getText().toString());
        TestServer.await(() -> screen.findViewById(R.id.weekView) != null);

        tapAt(screen.findViewById(R.id.weekView), 8, 20);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Subject - MATHEMATICS"));
        assertTrue(message, message.contains("Topic - FRACTIONS"));
        assertTrue(message, message.contains("Taken By - VIKRAM"));
        assertTrue(message, message.contains("Book - Chapter 4"));
        assertTrue(message, message.contains("Class Room: Room 5A"));
    }

    @Test
    public void parentSeesNoOtherChildsTimetable() throws Exception {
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
        TestServer.await(() -> screen.findViewById(R.id.holiday_name_textview) != null);
        TextView holiday = screen.findViewById(R.id.holiday_name_textview);
        assertEquals(View.VISIBLE, holiday.getVisibility());
        assertEquals("Republic Day", holiday.getText().toString());
    }
}

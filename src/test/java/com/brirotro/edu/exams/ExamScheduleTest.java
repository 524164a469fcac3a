package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ExamDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A student opens Examinations (menu 13), sees the class's exams and opens one's schedule. */
@RunWith(RobolectricTestRunner.class)
public class ExamScheduleTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void studentSeesOwnClassExamsAndTheSchedule() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 13);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.main_exams_list);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Final Term", ((TextView) row.findViewById(R.id.exam_name)).getText().toString());
        assertEquals("[5-A]", ((TextView) row.findViewById(R.id.std_div)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExamDetailsActivity.class.getName(), details.getComponent().getClassName());
        ExamDetailsActivity detail = Robolectric.buildActivity(ExamDetailsActivity.class, details).setup().get();
        ListView schedule = detail.findViewById(R.id.exam_detail_list);
        assertEquals(2, schedule.getAdapter().getCount());
        android.view.View first = schedule.getAdapter().getView(0, null, schedule);
        assertEquals("Mathematics", ((TextView) first.findViewById(R.id.detail_exam_subject)).getText().toString());
        assertEquals("10:00 AM - 12:00 PM", ((TextView) first.findViewById(R.id.detail_exam_time)).getText().toString());
    }
}

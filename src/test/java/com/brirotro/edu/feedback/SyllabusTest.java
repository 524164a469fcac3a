package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.SyllabusPlannerTopicListActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Syllabus planner (menu 33): a student's subjects with their progress, and one subject's topics. */
@RunWith(RobolectricTestRunner.class)
public class SyllabusTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.signIn("gvhs.riya", "Riya@2024");
    }

    @Test
    public void studentOpensTheTopicsOfASubject() throws Exception {
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 2);
        Screens.layout(subjects);
        List<String> maths = Screens.texts(Screens.row(subjects, "Mathematics"));
        assertTrue(maths.toString(), maths.containsAll(Arrays.asList("Vikram Iyer", "[5-A]", "Lecture: 40", "50.0%")));

        Screens.row(subjects, "Mathematics").performClick();
        Intent intent = Screens.next(screen);
        assertEquals(SyllabusPlannerTopicListActivity.class.getName(), intent.getComponent().getClassName());
        SyllabusPlannerTopicListActivity topics = Robolectric.buildActivity(SyllabusPlannerTopicListActivity.class, intent).setup().get();
        RecyclerView list = topics.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        Screens.layout(list);
        assertTrue(Screens.texts(Screens.row(list, "Fractions")).contains("COMPLETED"));
        assertTrue(Screens.texts(Screens.row(list, "Decimals")).contains("PROGRESS: 50.0%"));
        assertTrue(Screens.texts(Screens.row(list, "Geometry basics")).contains("TODO"));
    }
}

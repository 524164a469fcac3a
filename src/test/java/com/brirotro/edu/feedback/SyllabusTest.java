package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.SyllabusPlannerContentListActivity;
import com.brirotro.edu.activity.SyllabusPlannerTopicListActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Syllabus planner (menu 33): a student's subjects with their progress, one subject's topics, a
 * topic's sub-topics and the subject's files.
 */
@RunWith(RobolectricTestRunner.class)
public class SyllabusTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void studentOpensTheTopicsOfASubject() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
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

    /** The topic list of Mathematics, opened as the subject list does. */
    private static SyllabusPlannerTopicListActivity mathsTopics() throws Exception {
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 2);
        Screens.layout(subjects);
        Screens.row(subjects, "Mathematics").performClick();
        SyllabusPlannerTopicListActivity topics = Robolectric.buildActivity(SyllabusPlannerTopicListActivity.class, Screens.next(screen)).setup().get();
        RecyclerView list = topics.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        Screens.layout(list);
        return topics;
    }

    @Test
    public void studentOpensSubTopicsAndFiles() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SyllabusPlannerTopicListActivity topics = mathsTopics();
        Screens.row(topics.findViewById(R.id.rv), "Decimals").performClick();
        SyllabusPlannerTopicListActivity subTopics = Robolectric.buildActivity(SyllabusPlannerTopicListActivity.class, Screens.next(topics)).setup().get();
        RecyclerView list = subTopics.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(list);
        assertTrue(Screens.texts(Screens.row(list, "Adding decimals")).contains("DELAY"));
        assertTrue(Screens.texts(Screens.row(list, "Place value of decimals")).contains("COMPLETED"));

        assertTrue(shadowOf(topics).clickMenuItem(R.id.menuContents));
        Intent intent = Screens.next(topics);
        SyllabusPlannerContentListActivity files = Robolectric.buildActivity(SyllabusPlannerContentListActivity.class, intent).setup().get();
        RecyclerView fileList = files.findViewById(R.id.rv);
        TestServer.await(() -> fileList.getAdapter().getItemCount() == 1);
        Screens.layout(fileList);
        assertTrue(Screens.texts(fileList.getChildAt(0)).containsAll(Arrays.asList("Fractions worksheet", "Vikram Iyer", "2024-09-12")));
    }

    /** A teacher's list holds the subjects they teach, in every class. */
    @Test
    public void teacherSeesTheSubjectsTheyTeach() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 3);
        Screens.layout(subjects);
        assertTrue(Screens.texts(Screens.row(subjects, "English")).containsAll(Arrays.asList("[7-B]", "Lecture: 35", "0.0%")));
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.facultySpinner).getVisibility());
    }
}

package com.brirotro.edu.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A teacher's quizzes (menu 29): the list, adding a quiz, adding a question. */
@RunWith(RobolectricTestRunner.class)
public class QuizStaffTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    static RecyclerView layout(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void teacherSeesEveryQuiz() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 29)).setup().get();
        TestServer.await(() -> {
            RecyclerView rv = screen.findViewById(R.id.rvQuiz);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3;
        });
        RecyclerView rv = layout(screen.findViewById(R.id.rvQuiz));
        assertEquals("Fractions", ((TextView) rv.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Mughal Empire", ((TextView) rv.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("[5-ALL] ", ((TextView) rv.getChildAt(0).findViewById(R.id.tvClasses)).getText().toString());
        assertEquals("[ALL] ", ((TextView) rv.getChildAt(1).findViewById(R.id.tvClasses)).getText().toString());
    }
}

/*
 * Each test starts the backend with TestServer, signs in a seeded account and opens a screen
 * through Screens, then checks which staff controls are visible. The holiday test edits the rights
 * stored for account 102 on the server between two openings of the same screen, so its second
 * check passes only if that opening reads the edited rights. The quiz test must wait for the list
 * to fill and lay it out before it can read a row.
 */
package com.brirotro.edu.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.edu.fragment.AdminScheduleListFragment;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Module rights: staff read the rights SuperActivity fetched and stored for them, students and
 * parents get none, so staff controls follow the rights and never show to a student.
 */
@RunWith(RobolectricTestRunner.class)
public class RightsTest {

    /**
     * Kept so the holiday test can reach the server's stored accounts through server.store.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test signs in against a running backend.
        server = TestServer.start();
    }

    @Test
    public void adminTimetableTileOpensTheScheduleListWithItsAddButton() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(5);
        // The fragment held in fragment_container tells which screen the tile opened.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminScheduleListFragment);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fabAdd).getVisibility());
    }

    @Test
    public void holidayAddButtonFollowsTheTeachersAddRight() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // Before the change, this teacher's stored Holidays right hides add_work.
        assertEquals(View.GONE, Screens.menu(20).findViewById(R.id.add_work).getVisibility());

        // JsonObject.add replaces any existing "Holidays" member of account 102's rights object,
        // so only that module's entry changes.
        server.store.account("102").getAsJsonObject("rights").add("Holidays", (JsonArray) new JsonParser().parse("[1,1,0,0,0]"));
        // A second opening of the screen is needed, because the first has already read the old
        // rights.
        assertEquals(View.VISIBLE, Screens.menu(20).findViewById(R.id.add_work).getVisibility());
    }

    @Test
    public void studentQuizListHasNoStatusOrMenu() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.menu(29);
        RecyclerView quizzes = screen.findViewById(R.id.rvQuiz);
        // The adapter is filled asynchronously, so this polls until it exists and has at least one
        // item.
        TestServer.await(() -> quizzes.getAdapter() != null && quizzes.getAdapter().getItemCount() > 0);
        // RecyclerView creates its row views only during layout, so getChildAt(0) needs this pass
        // after the items arrive.
        Screens.layout(quizzes);
        View row = quizzes.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.tvStatus).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ivMore).getVisibility());
    }
}

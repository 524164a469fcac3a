/*
 * Checks role limits on the works list opened through SuperActivity with menu_name 10. A parent
 * who opens it with notification extras naming a child that is not hers gets a refusal message and
 * no rows. A student sees her one work, with the class spinners and the add button gone. Each test
 * starts the backend, signs in with the role's account, builds the activity, and waits first on
 * the list view and then on its content.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

/** Who may see what: a parent only her own children's work; students get no class filter or add button. */
@RunWith(RobolectricTestRunner.class)
public class AssignmentRoleGateTest {

    @Before
    public void setUp() throws Exception {
        // The server reference is not kept, because these tests read only the screen.
        TestServer.start();
    }

    @Test
    public void parentIsRefusedAnotherChildsWork() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // as an assignment notification opens it, here naming a child that is not hers
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10)
                .putExtra("assignmentDate", "2025-01-15").putExtra("assignmentChangeID", "203").putExtra("assignmentChangeName", "Kabir Khan");
        // The extras name a date, a child id and a child name that do not belong to the signed-in
        // parent.
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        TextView empty = screen.findViewById(R.id.noRecordTextView);
        // The refusal arrives as the empty-state text, awaited by its exact wording; the list must
        // stay empty as well.
        TestServer.await(() -> "You can see only your own or your child's assignments.".equals(empty.getText().toString()));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvStudentList)).getAdapter().getItemCount());
    }

    @Test
    public void studentHasNoClassFilterNorAddButton() throws Exception {
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // The student's list holds one work, and the visibility checks run only after that row has
        // arrived and the screen has been laid out.
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        Screens.layout(screen.getWindow().getDecorView());
        // GONE rather than INVISIBLE: for a student these views take no space at all.
        assertEquals(View.GONE, screen.findViewById(R.id.standardSpinner).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.divisionSpinner).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.add_work).getVisibility());
        assertEquals(true, Screens.texts(list).contains("Draw the water cycle"));
    }
}

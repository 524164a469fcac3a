/*
 * Signs in as a parent and opens the Assignments menu of SuperActivity, waiting with
 * TestServer.await for the backend before reading the child list and then the assignment list.
 * With two children the screen first shows a chooser; with one, set by editing the account's
 * children array in the server store, it goes straight to the work. A third case writes a local
 * database row tying a child to another parent before the screen opens.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A parent of two opens Assignments (menu 10), picks a child and sees that child's class work. */
@RunWith(RobolectricTestRunner.class)
public class ParentAssignmentListTest {

    /**
     * Kept so tests can edit the backend's store and check what the app wrote to it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void parentPicksAChildAndSeesItsWork() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // Menu number 10 selects the Assignments screen inside SuperActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        // The child list is filled from the backend, so the test waits for both rows before laying
        // out.
        TestServer.await(() -> screen.findViewById(R.id.child_listview) != null
                && ((ListView) screen.findViewById(R.id.child_listview)).getCount() == 2);
        Screens.layout(screen.getWindow().getDecorView());
        ListView children = screen.findViewById(R.id.child_listview);
        View arjun = null;
        // Rows are found by their shown text because their order is not fixed; if none matches,
        // the variable stays null.
        for (int i = 0; i < children.getChildCount(); i++) {
            if (Screens.texts(children.getChildAt(i)).toString().contains("Arjun")) {
                arjun = children.getChildAt(i);
            }
        }
        // Clicking through the ListView runs its item click listener with the row's position, as a
        // tap would.
        children.performItemClick(arjun, children.getPositionForView(arjun), 0);
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null
                && ((RecyclerView) screen.findViewById(R.id.rvStudentList)).getAdapter().getItemCount() > 0);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        Screens.layout(screen.getWindow().getDecorView());
        List<String> texts = Screens.texts(list);
        // Only one assignment belongs to the chosen child's class.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts.toString(), texts.contains("The Mughal empire"));
        assertFalse(texts.contains("1/1"));
        // Opening the list records homework 5 as seen by user 301 with role parent in the server's
        // homework_seen table.
        assertTrue(server.store.list("homework_seen").toString().contains("{\"homework_id\":\"5\",\"user_id\":\"301\",\"role\":\"parent\""));
    }

    @Test
    public void parentOfOneChildSeesItsWorkDirectly() throws Exception {
        JsonArray onlyArjun = new JsonArray();
        onlyArjun.add("202");
        // Gson's add replaces the children array, so the account now has one child, id 202.
        server.store.find("accounts", "user_id", "301").add("children", onlyArjun);
        TestServer.signIn("gvhs.meera", "Parent@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null
                && ((RecyclerView) screen.findViewById(R.id.rvStudentList)).getAdapter().getItemCount() > 0);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        Screens.layout(screen.getWindow().getDecorView());
        // With one child no chooser is built at all, so its view is absent.
        assertEquals(null, screen.findViewById(R.id.child_listview));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("The Mughal empire"));
    }

    @Test
    public void aChildAlsoStoredForAnotherParentOnTheDeviceIsListed() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // Riya's other parent has signed in on this phone before.
        new EduDatabase(RuntimeEnvironment.getApplication()).insertChild("302", "201", "Riya", "gvhs.riya");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 10);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        // The awaited count of two shows the extra local row neither adds a third entry nor drops
        // one.
        TestServer.await(() -> screen.findViewById(R.id.child_listview) != null
                && ((ListView) screen.findViewById(R.id.child_listview)).getCount() == 2);
        Screens.layout(screen.getWindow().getDecorView());
        assertTrue(Screens.texts(screen.findViewById(R.id.child_listview)).toString().contains("Riya"));
    }
}

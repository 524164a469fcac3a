/*
 * Checks the admin's works list, opened through SuperActivity with menu_name 9, against the seeded
 * backend. Filtering first by class and then by faculty narrows the rows and adds selection chips,
 * and scrolling to the tenth row loads a second page. open() signs in as admin and waits for the
 * list view. The paging tests first append ten works straight into the server's store so that the
 * list has more than one page. The last test holds the store's monitor while it scrolls and
 * searches, so any server work that locks the same store waits until the search has been sent.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The admin's list of every class's works (menu 9): the class and faculty filters, and paging past ten. */
@RunWith(RobolectricTestRunner.class)
public class AdminAssignmentListTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Shared start for every test here: the admin sign-in must happen before the activity is
     * built, and only the list view's presence is awaited, so callers still wait for their own row
     * counts.
     */
    private static SuperActivity open() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 9);
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null);
        return screen;
    }

    @Test
    public void adminFiltersByClassAndFaculty() throws Exception {
        SuperActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        Spinner standards = screen.findViewById(R.id.standardSpinner);
        // The rows and the standard choices come from separate replies, so the wait covers both
        // before any selection is made; five works are listed unfiltered.
        TestServer.await(() -> list.getAdapter().getItemCount() == 5 && standards.getCount() == 3);
        Screens.select(screen, R.id.standardSpinner, "5");
        Spinner divisions = screen.findViewById(R.id.divisionSpinner);
        TestServer.await(() -> divisions.getCount() == 3);
        Screens.select(screen, R.id.divisionSpinner, "A");
        // The filter applies on the search click; after it, the count drops from five to three,
        // the works of class 5-A.
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);

        Spinner faculties = screen.findViewById(R.id.facultySpinner);
        // The faculty spinner holds two entries, and the text matched is the item's toString, a
        // map in brace form with a name and an id.
        TestServer.await(() -> faculties.getCount() == 2);
        Screens.select(screen, R.id.facultySpinner, "{name=Vikram Iyer, id=102}");
        screen.findViewById(R.id.btnSearch).performClick();
        // The faculty filter is added on top of the class filter, leaving two of the class's three
        // works; the reading work is the one excluded.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(screen.getWindow().getDecorView());
        List<String> texts = Screens.texts(list);
        assertTrue(texts.contains("Fractions: exercise 4.1") && texts.contains("Parts of a plant cell"));
        assertFalse(texts.contains("Read chapter 3 of the reader"));
        // The chips container shows each active filter as text, one chip per filter.
        List<String> chips = Screens.texts(screen.findViewById(R.id.currentSelectionContainer));
        assertTrue(chips.toString(), chips.contains("Class: 5-A") && chips.contains("Faculty: Vikram Iyer"));
    }

    /** Ten more works of 7-A, so the list has a second page. */
    private void addTenWorksOf7A() {
        // Each work takes the next id from the store and a different day, so the ten rows have
        // distinct ids and dates; empty fields are set as empty strings and attachments as an
        // empty array, so no property is missing from the stored object.
        for (int day = 1; day <= 10; day++) {
            JsonObject h = new JsonObject();
            h.addProperty("id", String.valueOf(server.store.nextId("homework")));
            h.addProperty("period_id", "");
            // %02d pads the day to two digits, for example day 3 becomes 03, giving the
            // year-month-day form that the other stored dates use.
            h.addProperty("date", String.format("2025-02-%02d", day));
            h.addProperty("standard", "7");
            h.addProperty("division", "A");
            h.addProperty("staff_id", "101");
            h.addProperty("classwork", "Reading " + day);
            h.addProperty("homework", "");
            h.addProperty("due_date", "");
            h.add("attachments", new JsonArray());
            // Appends to the live list the server answers from, so this must run before open().
            // Together with the five seeded works this makes fifteen: a first page of ten and a
            // second page of five, which is what the paging tests wait for.
            server.store.list("homework").add(h);
        }
    }

    @Test
    public void scrollingLoadsThePageAfterTheFirstTen() throws Exception {
        addTenWorksOf7A();
        SuperActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        TestServer.await(() -> list.getAdapter().getItemCount() >= 10);
        Screens.layout(screen.getWindow().getDecorView());
        // Scrolling to index 9, the last loaded row, and then laying out is what makes the list
        // ask for the next page.
        list.scrollToPosition(9);
        Screens.layout(screen.getWindow().getDecorView());
        // 15 is the ten rows of page one plus the five that remain.
        TestServer.await(() -> list.getAdapter().getItemCount() == 15);
        // The second page's rows are drawn once the list has settled after its reply.
        TestServer.await(() -> {
            list.scrollToPosition(14);
            Screens.layout(screen.getWindow().getDecorView());
            return Screens.texts(list).contains("The Mughal empire");
        });
    }

    @Test
    public void searchWhileTheNextPageIsOnItsWayShowsOnlyTheSearch() throws Exception {
        addTenWorksOf7A();
        SuperActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        // Exactly ten rows, that is, the first page only.
        TestServer.await(() -> list.getAdapter().getItemCount() == 10);
        // the second page is asked for, and a date is searched before its reply comes
        synchronized (server.store) {
            // Inside the lock: scrolling to row 9 requests page two and shows the loading
            // indicator, and then a date search is sent while that request is still pending.
            Screens.layout(screen.getWindow().getDecorView());
            list.scrollToPosition(9);
            Screens.layout(screen.getWindow().getDecorView());
            // The indicator is still visible here because the page request cannot be served while
            // the store is held.
            assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.paginationLoading).getVisibility());
            Screens.pickDate(screen.findViewById(R.id.day_title), 2025, 0, 16);
            screen.findViewById(R.id.btnSearch).performClick();
        }
        // After the lock is released both replies can arrive; waiting until rows exist and the
        // indicator is hidden covers either order of arrival.
        TestServer.await(() -> list.getAdapter().getItemCount() > 0 && screen.findViewById(R.id.paginationLoading).getVisibility() != android.view.View.VISIBLE);
        // Ten rounds of a short sleep followed by a main-looper idle give a late page reply time
        // to arrive and be applied; if it were appended after the search, the count below would
        // exceed one.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Only the single work on the searched date is listed, and none from the page-two reply.
        assertEquals(1, list.getAdapter().getItemCount());
        Screens.layout(screen.getWindow().getDecorView());
        assertTrue(Screens.texts(list).contains("Read chapter 3 of the reader"));
    }
}

/*
 * Drives the placement screens end to end through Robolectric against the test backend. It covers
 * the admin's company list and staff detail, a student's openings and student detail, follow-up
 * comments, applying and withdrawing, and attachment downloads. Each test signs in, then opens a
 * screen either through Screens.menu(32) or by building an activity from a hand-made intent
 * carrying the company's id and title. It checks a view that only changes once data has loaded,
 * and then checks both what the views show and what server.store recorded. Screens.next reads the
 * intent the current activity started, and the test builds that activity itself with Robolectric.
 */
package com.brirotro.edu.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.CompanyDetailStaffActivity;
import com.brirotro.edu.activity.CompanyDetailStudentActivity;
import com.brirotro.edu.activity.FollowUpPlacementActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Placement (menu 32): the admin's company list and one company's details; a student's job openings. */
@RunWith(RobolectricTestRunner.class)
public class PlacementTest {

    /**
     * Backend returned by TestServer.start; tests read its store to check what the app saved, and
     * one test empties part of it to change what the next fetch returns.
     */
    private backend.BackendServer server;

    /**
     * Runs before every test, so each test has a server before it signs in.
     */
    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void adminOpensACompanyFromTheList() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(32);
        RecyclerView list = screen.findViewById(R.id.rv);
        // The admin's list holds two companies; rows exist as views only after Screens.layout
        // measures and lays out the RecyclerView, and Screens.row depends on that.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(list);
        // The second company is listed with an inactive status, read from the visible texts of its
        // row.
        assertTrue(Screens.texts(Screens.row(list, "Deccan Motors")).contains("Status: INACTIVE"));

        Screens.row(list, "Sahyadri Software").performClick();
        Intent intent = Screens.next(screen);
        // Tapping the first company's row must start the detail with id 1 as an int extra; the -1
        // fallback makes a missing extra fail the check.
        assertEquals(1, intent.getIntExtra("id", -1));
        CompanyDetailStaffActivity company = Robolectric.buildActivity(CompanyDetailStaffActivity.class, intent).setup().get();
        // The bottom bar turning visible is taken as the sign that the company's details have
        // arrived, before any field is read.
        TestServer.await(() -> company.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);
        // Each field is shown with its label prefix, so the label is part of the expected string.
        assertEquals("Name: Neha Kulkarni", ((TextView) company.findViewById(R.id.tvCp1Name)).getText().toString());
        assertEquals("Industry: Information Technology", ((TextView) company.findViewById(R.id.tvIndustry)).getText().toString());
        assertEquals("Last Date of Apply: 2025-01-31", ((TextView) company.findViewById(R.id.tvApplicationDeadline)).getText().toString());
        // The first company carries one job description, shown as one item in the rvJD list.
        assertEquals(1, ((RecyclerView) company.findViewById(R.id.rvJD)).getAdapter().getItemCount());
    }

    @Test
    public void companyWithoutJobDescriptionShowsNoRecord() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // The second company is opened directly with the id and title extras the list would send.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CompanyDetailStaffActivity.class)
                .putExtra("id", 2).putExtra("title", "Deccan Motors");
        CompanyDetailStaffActivity company = Robolectric.buildActivity(CompanyDetailStaffActivity.class, intent).setup().get();
        TestServer.await(() -> company.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);
        // With no job description the details container is hidden, the no_record string is shown
        // instead, and the email row is hidden too.
        assertEquals(View.GONE, company.findViewById(R.id.containerJobDescriptionDetails).getVisibility());
        assertEquals(company.getString(R.string.no_record), ((TextView) company.findViewById(R.id.noRecordJDTextView)).getText().toString());
        assertEquals(View.GONE, company.findViewById(R.id.tvEmail).getVisibility());
    }

    @Test
    public void studentOpensAJobOpening() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.menu(32);
        RecyclerView list = screen.findViewById(R.id.rv);
        // A student sees only openings, one here, and its row shows the vacancy count.
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        Screens.layout(list);
        assertTrue(Screens.texts(list.getChildAt(0)).contains("Total Vacancy: 10"));

        Screens.row(list, "Sahyadri Software").performClick();
        Intent intent = Screens.next(screen);
        // For a student the same tap routes to the student detail activity rather than the staff
        // one.
        assertEquals(CompanyDetailStudentActivity.class.getName(), intent.getComponent().getClassName());
        CompanyDetailStudentActivity company = Robolectric.buildActivity(CompanyDetailStudentActivity.class, intent).setup().get();
        TestServer.await(() -> company.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);
        assertEquals("Last Date of Apply: 2025-01-31", ((TextView) company.findViewById(R.id.tvApplicationDeadline)).getText().toString());
    }

    @Test
    public void adminAddsAFollowUpComment() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent detail = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CompanyDetailStaffActivity.class)
                .putExtra("id", 1).putExtra("title", "Sahyadri Software");
        CompanyDetailStaffActivity company = Robolectric.buildActivity(CompanyDetailStaffActivity.class, detail).setup().get();
        TestServer.await(() -> company.findViewById(R.id.bottomBar).getVisibility() == View.VISIBLE);
        // The follow-up link on the staff detail starts FollowUpPlacementActivity, which first
        // shows two stored comments.
        company.findViewById(R.id.tvFollowUp).performClick();
        Intent intent = Screens.next(company);
        FollowUpPlacementActivity followUp = Robolectric.buildActivity(FollowUpPlacementActivity.class, intent).setup().get();
        RecyclerView comments = followUp.findViewById(R.id.rv);
        TestServer.await(() -> comments.getAdapter().getItemCount() == 2);

        ((android.widget.EditText) followUp.findViewById(R.id.etMessage)).setText("Sent the list of 12 students.");
        // Sending the typed message must add a third comment whose text appears once the list is
        // laid out again.
        followUp.findViewById(R.id.ivSend).performClick();
        TestServer.await(() -> comments.getAdapter().getItemCount() == 3);
        Screens.layout(comments);
        assertTrue(Screens.texts(comments).contains("Sent the list of 12 students."));
        // The new comment is stored with id 3 after the two seeded ones, under the signed-in
        // admin's user id 101 and the placement id 1 that the detail intent carried.
        com.google.gson.JsonObject stored = server.store.find("placement_follow_ups", "id", "3");
        assertEquals("101", stored.get("user_id").getAsString());
        assertEquals("1", stored.get("placement_id").getAsString());
    }

    @Test
    public void studentAppliesAndCancels() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CompanyDetailStudentActivity.class)
                .putExtra("id", 1).putExtra("title", "Sahyadri Software");
        CompanyDetailStudentActivity company = Robolectric.buildActivity(CompanyDetailStudentActivity.class, intent).setup().get();
        TextView apply = company.findViewById(R.id.tvApply);
        // Apply becoming visible marks that the student detail has loaded; follow-up stays hidden
        // for students, and the remove icon stays hidden until an application exists.
        TestServer.await(() -> apply.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, company.findViewById(R.id.tvFollowUp).getVisibility());
        assertEquals("Apply", apply.getText().toString());
        assertEquals(View.GONE, company.findViewById(R.id.ivRemoveResume).getVisibility());

        // Applying switches the label to Applied, shows the remove icon and stores an application
        // for student 201 under placement 1.
        apply.performClick();
        TestServer.await(() -> company.findViewById(R.id.ivRemoveResume).getVisibility() == View.VISIBLE);
        assertEquals("Applied", apply.getText().toString());
        assertEquals("201", server.store.find("job_applications", "placement_id", "1").get("student_id").getAsString());

        // Withdrawing reverses all three: the icon is hidden, the label goes back to Apply and no
        // application rows are left in the store.
        company.findViewById(R.id.ivRemoveResume).performClick();
        TestServer.await(() -> company.findViewById(R.id.ivRemoveResume).getVisibility() == View.GONE);
        assertEquals("Apply", apply.getText().toString());
        assertEquals(0, server.store.list("job_applications").size());
    }

    /** The company's attachments menu lists its file; tapping it downloads the stored bytes. */
    @Test
    public void adminDownloadsACompanyAttachment() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent detail = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CompanyDetailStaffActivity.class)
                .putExtra("id", 1).putExtra("title", "Sahyadri Software");
        CompanyDetailStaffActivity company = Robolectric.buildActivity(CompanyDetailStaffActivity.class, detail).setup().get();
        // The attachments item is clicked only once the options menu shows it as visible, which
        // follows the details load.
        TestServer.await(() -> shadowOf(company).getOptionsMenu().findItem(R.id.attachments).isVisible());
        shadowOf(company).clickMenuItem(R.id.attachments);
        // The file list is read from the most recently shown dialog, and it must hold one file.
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals(1, files.getCount());
        // A null view with position 0 and id 0 is enough for the item listener to queue the
        // download.
        files.performItemClick(null, 0, 0);

        // Screens.queuedDownload fetches the URL of the last request queued with DownloadManager
        // using the same AUTH header, and the bytes must match the stub file the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/sahyadri_drive_brochure.pdf")), Screens.queuedDownload(company));
    }

    /** Comments removed on the server leave the list on a refresh. */
    @Test
    public void followUpRefreshDropsRemovedComments() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FollowUpPlacementActivity.class)
                .putExtra("id", 1).putExtra("title", "Sahyadri Software");
        FollowUpPlacementActivity followUp = Robolectric.buildActivity(FollowUpPlacementActivity.class, intent).setup().get();
        RecyclerView comments = followUp.findViewById(R.id.rv);
        TestServer.await(() -> comments.getAdapter().getItemCount() == 2);
        Screens.layout(comments);
        assertEquals(2, comments.getChildCount());

        // Emptying the array that store.list returns clears every comment from the server's data;
        // the test relies on that array being the store's own.
        com.google.gson.JsonArray stored = server.store.list("placement_follow_ups");
        while (stored.size() > 0) stored.remove(0);
        // onRefresh is called directly, as pull-to-refresh would call it, and the adapter must
        // drop to zero items instead of keeping the two old rows.
        followUp.onRefresh();
        TestServer.await(() -> comments.getAdapter().getItemCount() == 0);
        // The screen lays the list out again only when it asked for a new layout.
        if (comments.isLayoutRequested()) Screens.layout(comments);
        // After any needed layout no row views remain, so removed comments are gone from the
        // screen as well as from the adapter.
        assertEquals(0, comments.getChildCount());
    }
}

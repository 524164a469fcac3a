/*
 * Drives the add-assignment screen under Robolectric against a backend started fresh for each
 * test, and checks both what reaches the server's store and what the screens show. One test fills
 * the class, division and period spinners in turn, sends the work, and then opens the menu-9 list
 * to find it. The other two start the screen with an ACTION_SEND intent that carries a file Uri,
 * and check that exactly one attachment appears under the expected name. Each test signs in before
 * it builds an activity, and it waits on the backend's asynchronous replies with TestServer.await
 * rather than with fixed delays.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A teacher adds class work and homework for a period of a class from the add screen. */
@RunWith(RobolectricTestRunner.class)
public class AddAssignmentTest {

    /**
     * Backend returned by TestServer.start; its store is read directly to check what the send
     * wrote.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started before every test so that each test sees the same starting data; later sign-ins
        // and screen requests go to this server.
        server = TestServer.start();
    }

    @Test
    public void teacherAddsWorkForAPeriodAndItIsListed() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class);
        AddAssignmentActivity screen = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup().get();
        Spinner standards = screen.findViewById(R.id.standard_select_spinner);
        // The standard spinner fills from a server reply after setup, so the test waits for its
        // three entries before it lays out the screen and picks from it.
        TestServer.await(() -> standards.getCount() == 3);
        Screens.layout(screen.getWindow().getDecorView());

        // The month argument counts from zero: argument 0 is stored as month 01 in the date
        // asserted below.
        Screens.pickDate(screen.findViewById(R.id.work_date_layout), 2027, 0, 6);
        // Choosing a standard fetches that class's divisions, and choosing a division fetches its
        // periods, so each following spinner is awaited before it is used.
        Screens.select(screen, R.id.standard_select_spinner, "5");
        Spinner divisions = screen.findViewById(R.id.division_select_spinner);
        TestServer.await(() -> divisions.getCount() == 3);
        Screens.select(screen, R.id.division_select_spinner, "A");
        Spinner periods = screen.findViewById(R.id.period_select_spinner);
        TestServer.await(() -> periods.getCount() == 3);
        // The period is chosen by its displayed text, which is the subject followed by the time
        // range in parentheses.
        Screens.select(screen, R.id.period_select_spinner, "Mathematics ( 08:00 - 08:45 )");
        ((EditText) screen.findViewById(R.id.classwork_edittext)).setText("Decimals: exercise 5.1");
        ((EditText) screen.findViewById(R.id.homework_edittext)).setText("Exercise 5.2");
        // This due date is picked two days after the work date; the store later holds it under
        // due_date.
        Screens.pickDate(screen.findViewById(R.id.date_layout), 2027, 0, 8);

        // The save completes asynchronously, so the test waits for the screen to finish before it
        // reads the toast, the result code and the store.
        shadowOf(screen).clickMenuItem(R.id.send);
        TestServer.await(screen::isFinishing);
        assertEquals(screen.getString(R.string.work_added), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Finds the new row in the homework list by its classwork text, then checks the picked
        // period's id, both dates in the store's year-month-day form, and the signed-in teacher's
        // staff id.
        JsonObject added = server.store.find("homework", "classwork", "Decimals: exercise 5.1");
        assertEquals("1", added.get("period_id").getAsString());
        assertEquals("2027-01-06", added.get("date").getAsString());
        assertEquals("2027-01-08", added.get("due_date").getAsString());
        assertEquals("102", added.get("staff_id").getAsString());

        // the teacher's list (menu 9) shows it
        Intent list = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 9);
        // A second activity, built after the first has finished; menu_name 9 opens the works list
        // for the same signed-in account.
        SuperActivity listScreen = Robolectric.buildActivity(SuperActivity.class, list).setup().get();
        // The list view exists only once the screen's content has loaded, so its presence is
        // awaited before the adapter is read.
        TestServer.await(() -> listScreen.findViewById(R.id.rvStudentList) != null);
        RecyclerView rows = listScreen.findViewById(R.id.rvStudentList);
        // Waits for the first rows to arrive, then lays the screen out so that row views exist and
        // their text can be collected.
        TestServer.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        Screens.layout(listScreen.getWindow().getDecorView());
        assertTrue(Screens.texts(rows).contains("Decimals: exercise 5.1"));
    }

    @Test
    public void sharedFileBecomesAnAttachment() throws Exception {
        // A real temporary file, so the file Uri points at readable bytes; its name is random, so
        // the check below uses getName rather than a fixed string.
        File notes = File.createTempFile("notes", ".pdf");
        Files.write(notes.toPath(), "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII));
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // what the dashboard's "Add Assignment" choice starts for a file shared into the app
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)
                .setAction(Intent.ACTION_SEND).setType("application/pdf").putExtra("ParcelableExtra", Uri.fromFile(notes));
        // The Uri travels under the extra named ParcelableExtra, together with ACTION_SEND and a
        // PDF type; the attachment must appear straight after setup, with no waiting.
        AddAssignmentActivity screen = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup().get();
        RecyclerView attachments = screen.findViewById(R.id.rvAttachments);
        Screens.layout(screen.getWindow().getDecorView());
        assertEquals(1, attachments.getAdapter().getItemCount());
        // The list's texts serve as the failure message, so a miss shows what was drawn instead.
        assertTrue(Screens.texts(attachments).toString(), Screens.texts(attachments).contains(notes.getName()));
    }

    @Test
    public void fileSharedFromDownloadsKeepsItsOwnName() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // the Downloads app shares by a document id that holds the file's path, with no display name
        Uri shared = Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Freport.pdf");
        // Robolectric's content resolver has no data for this Uri unless told otherwise;
        // registering a stream gives the screen bytes to read for it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(shared, new java.io.ByteArrayInputStream("%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)
                .setAction(Intent.ACTION_SEND).setType("application/pdf").putExtra("ParcelableExtra", shared);
        AddAssignmentActivity screen = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup().get();
        RecyclerView attachments = screen.findViewById(R.id.rvAttachments);
        Screens.layout(screen.getWindow().getDecorView());
        assertEquals(1, attachments.getAdapter().getItemCount());
        // The expected name is the last segment of the path inside the document id, because
        // nothing in the resolver supplies a display name.
        assertTrue(Screens.texts(attachments).toString(), Screens.texts(attachments).contains("report.pdf"));
    }
}

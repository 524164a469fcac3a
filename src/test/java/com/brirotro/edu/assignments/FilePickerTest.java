/*
 * Exercises the SybeBex file picker over the media rows installed in setUp, and the add screen
 * that receives its result. setUp starts the backend, writes a small real PDF, grants storage
 * reading, and installs four rows: the written file, a large document, a photo, and a file in a
 * hidden folder. The first test picks within the size and count limits and feeds the picker's
 * result back to the add screen with receiveResult. It then saves the work and checks that the
 * upload's id and the work's attachment id match. The second test checks the count limit and the
 * search box.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.support.v7.widget.SearchView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;
import com.sybebex.activities.SybeBexActivity;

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
import java.util.List;

import app.common.ViewIds;

/** The file picker lists the device's documents, picks within the limits and returns the paths; the work is saved with the file. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    private BackendServer server;
    /**
     * A real file, so that the upload has bytes; its name is random, so the checks use getName and
     * getPath.
     */
    private File worksheet;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        worksheet = File.createTempFile("worksheet", ".pdf");
        // The content is 18 ASCII bytes, the size the upload later records.
        Files.write(worksheet.toPath(), "%PDF-1.4 worksheet".getBytes(StandardCharsets.US_ASCII));
        // Granted before any picker is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The assertions below expect only the two documents in the picker's list, leaving out the
        // photo and the file in the hidden folder.
        FakeMediaStore.install(
                new Object[]{"_data", worksheet.getPath(), "bucket_display_name", "Documents", "_size", 40_000L, "title", "worksheet"},
                new Object[]{"_data", "/sdcard/Documents/notes.docx", "bucket_display_name", "Documents", "_size", 9_000_000L, "title", "notes"},
                new Object[]{"_data", "/sdcard/DCIM/photo.jpg", "bucket_display_name", "DCIM", "_size", 1_000L, "title", "photo"},
                new Object[]{"_data", "/sdcard/.hidden/secret.pdf", "bucket_display_name", ".hidden", "_size", 1_000L, "title", "secret"});
    }

    @Test
    public void teacherPicksADocumentForTheAssignment() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddAssignmentActivity add = Robolectric.buildActivity(AddAssignmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)).setup().get();
        // what the add screen's "File" choice starts (request 9, its limits)
        Intent pick = new Intent(add, SybeBexActivity.class).putExtra("maxSelectionLimit", 5).putExtra("sizeLimit", 2048 * 1024L);
        // Registers request 9 on the add screen so that the later receiveResult matches it.
        add.startActivityForResult(pick, 9);

        // Robolectric does not launch the started activity, so the picker is built separately from
        // the same intent.
        SybeBexActivity picker = Robolectric.buildActivity(SybeBexActivity.class, pick).setup().get();
        RecyclerView files = picker.findViewById(ViewIds.rvFiles);
        Screens.layout(picker.getWindow().getDecorView());
        List<String> shown = Screens.texts(files);
        assertEquals(2, files.getAdapter().getItemCount());
        // notes is listed before worksheet, so child 0 is the oversized file.
        assertTrue(shown.indexOf("notes") < shown.indexOf("worksheet"));

        View notes = files.getChildAt(0);
        // The oversized file is refused with a toast and is not selected, since the count reads
        // one after the next click.
        notes.performClick();
        assertEquals("You can't file with size more than 2.1 MB", ShadowToast.getTextOfLatestToast());
        files.getChildAt(1).performClick();
        // The title counts the selected files over maxSelectionLimit.
        assertEquals("Selected: (1/5)", picker.getSupportActionBar().getTitle().toString());
        shadowOf(picker).clickMenuItem(ViewIds.done);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Paths come back as a string array extra, holding only the worksheet, because the refused
        // file was never selected.
        assertArrayEquals(new String[]{worksheet.getPath()}, result.getStringArrayExtra("selectedFilePathArray"));

        // back on the add screen the file is an attachment
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, result);
        // After receiveResult, the add screen lists the returned path as one attachment shown by
        // its file name.
        RecyclerView attachments = add.findViewById(R.id.rvAttachments);
        Screens.layout(add.getWindow().getDecorView());
        assertEquals(1, attachments.getAdapter().getItemCount());
        assertTrue(Screens.texts(attachments).toString(), Screens.texts(attachments).contains(worksheet.getName()));

        // saving uploads the file first, then the work names it
        Screens.pickDate(add.findViewById(R.id.work_date_layout), 2027, 0, 6);
        Screens.select(add, R.id.standard_select_spinner, "5");
        Spinner divisions = add.findViewById(R.id.division_select_spinner);
        TestServer.await(() -> divisions.getCount() == 3);
        Screens.select(add, R.id.division_select_spinner, "A");
        Spinner periods = add.findViewById(R.id.period_select_spinner);
        TestServer.await(() -> periods.getCount() == 3);
        Screens.select(add, R.id.period_select_spinner, "Science ( 08:45 - 09:30 )");
        ((EditText) add.findViewById(R.id.classwork_edittext)).setText("Worksheet on magnets");
        shadowOf(add).clickMenuItem(R.id.send);
        TestServer.await(add::isFinishing);
        // The upload is found by file name, and its recorded size is the 18 bytes written in
        // setUp.
        JsonObject upload = server.store.find("uploads", "file_name", worksheet.getName());
        assertEquals(18, upload.get("size").getAsInt());
        JsonObject work = server.store.find("homework", "classwork", "Worksheet on magnets");
        assertEquals(1, work.getAsJsonArray("attachments").size());
        // The work's attachments array holds the upload's id, which links the two records.
        assertEquals(upload.get("id").getAsString(), work.getAsJsonArray("attachments").get(0).getAsString());
    }
    @Test
    public void searchNarrowsTheListAndTheLimitHolds() throws Exception {
        // No sizeLimit extra here and a limit of one file; this picker is built without an add
        // screen or a sign-in.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SybeBexActivity.class).putExtra("maxSelectionLimit", 1);
        SybeBexActivity picker = Robolectric.buildActivity(SybeBexActivity.class, pick).setup().get();
        RecyclerView files = picker.findViewById(ViewIds.rvFiles);
        Screens.layout(picker.getWindow().getDecorView());
        // The second click, on a different row, goes over the limit of one, so it is refused with
        // the toast and the count stays at 1/1.
        files.getChildAt(0).performClick();
        files.getChildAt(1).performClick();
        assertEquals("You can select up to 1 File(s)", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected: (1/1)", picker.getSupportActionBar().getTitle().toString());

        android.support.v7.widget.Toolbar toolbar = picker.findViewById(ViewIds.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(ViewIds.search).getActionView();
        // A query set without submitting narrows the list on the next layout; of the two listed
        // titles, only worksheet contains "work".
        search.setQuery("work", false);
        Screens.layout(picker.getWindow().getDecorView());
        assertEquals(1, files.getAdapter().getItemCount());
        assertTrue(Screens.texts(files).contains("worksheet"));
    }
}

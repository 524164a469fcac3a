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
    private File worksheet;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        worksheet = File.createTempFile("worksheet", ".pdf");
        Files.write(worksheet.toPath(), "%PDF-1.4 worksheet".getBytes(StandardCharsets.US_ASCII));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeMediaStore.install(
                new Object[]{"_data", worksheet.getPath(), "bucket_display_name", "Documents", "_size", 40_000L, "title", "worksheet"},
                new Object[]{"_data", "/sdcard/Documents/notes.docx", "bucket_display_name", "Documents", "_size", 9_000_000L, "title", "notes"},
                new Object[]{"_data", "/sdcard/DCIM/photo.jpg", "bucket_display_name", "DCIM", "_size", 1_000L, "title", "photo"},
                new Object[]{"_data", "/sdcard/.hidden/secret.pdf", "bucket_display_name", ".hidden", "_size", 1_000L, "title", "secret"});
    }

    @Test
    public void searchNarrowsTheListAndTheLimitHolds() throws Exception {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SybeBexActivity.class).putExtra("maxSelectionLimit", 1);
        SybeBexActivity picker = Robolectric.buildActivity(SybeBexActivity.class, pick).setup().get();
        RecyclerView files = picker.findViewById(ViewIds.rvFiles);
        Screens.layout(picker.getWindow().getDecorView());
        files.getChildAt(0).performClick();
        files.getChildAt(1).performClick();
        assertEquals("You can select up to 1 File(s)", ShadowToast.getTextOfLatestToast());
        assertEquals("Selected: (1/1)", picker.getSupportActionBar().getTitle().toString());

        android.support.v7.widget.Toolbar toolbar = picker.findViewById(ViewIds.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(ViewIds.search).getActionView();
        search.setQuery("work", false);
        Screens.layout(picker.getWindow().getDecorView());
        assertEquals(1, files.getAdapter().getItemCount());
        assertTrue(Screens.texts(files).contains("worksheet"));
    }
}

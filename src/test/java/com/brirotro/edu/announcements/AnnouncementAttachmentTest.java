/*
 * Walks the add-announcement screen through both attachment pickers against a test backend, then
 * checks that the stored announcement names both files. setUp starts the server, writes two small
 * temp files, grants storage read permission and seeds the media store with two videos and a PDF
 * whose _data paths point at those files. The test starts each picker with the intent the
 * attachment menu would use and drives the picker's own screen. It then hands the picker's result
 * intent back to the add screen with receiveResult. Only after both results are in does it choose
 * recipients, fill the text and send.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAnnouncementForSelectedUserActivity;
import com.brirotro.edu.assignments.FakeMediaStore;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;
import com.sybebex.activities.SybeBexActivity;
import com.welrevo.activities.MyGalleryPickerActivity;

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

import app.common.ViewIds;
import app.picker.PickerViewIds;

/**
 * An announcement's attachments: a video through the gallery picker in video mode (one over the
 * school's video size refused) and a document through the file picker, uploaded and published.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementAttachmentTest {

    /**
     * Restarted before each test; the closing store lookup by title expects to find only the row
     * this test creates.
     */
    private BackendServer server;
    private File clip;
    private File circular;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // The picker returns the _data path of the chosen row, so the seeded path must be this
        // real file for the path comparison to hold.
        clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), "clip".getBytes(StandardCharsets.US_ASCII));
        circular = File.createTempFile("circular", ".pdf");
        Files.write(circular.toPath(), "%PDF-1.4 circular".getBytes(StandardCharsets.US_ASCII));
        // The pickers read the media store, which needs READ_EXTERNAL_STORAGE on the emulated
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // media_type 3: videos; the school allows 20480 KB a video
        FakeMediaStore.install(
                new Object[]{"media_type", 3, "parent", 40L, "bucket_display_name", "Movies", "_data", clip.getPath(), "_display_name", clip.getName(),
                        "title", "clip", "_size", 3_000_000L, "mime_type", "video/mp4"},
                new Object[]{"media_type", 3, "parent", 40L, "bucket_display_name", "Movies", "_data", "/sdcard/Movies/lecture.mp4", "_display_name", "lecture.mp4",
                        "title", "lecture", "_size", 50_000_000L, "mime_type", "video/mp4"},
                new Object[]{"media_type", 0, "parent", 30L, "bucket_display_name", "Documents", "_data", circular.getPath(), "_display_name", circular.getName(),
                        "title", "circular", "_size", 20_000L, "mime_type", "application/pdf"});
    }

    @Test
    public void adminAttachesAVideoAndADocument() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        AddAnnouncementForSelectedUserActivity add = Robolectric.buildActivity(AddAnnouncementForSelectedUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAnnouncementForSelectedUserActivity.class)).setup().get();
        // The limit comes in KB from the LoginPref preferences. With 20480 KB, videoSizeLimit
        // becomes 20480 × 1024 = 20,971,520 bytes. That is above the 3,000,000-byte clip and below
        // the 50,000,000-byte lecture row.
        long kb = RuntimeEnvironment.getApplication().getSharedPreferences("LoginPref", 0).getLong("max_attachment_video_size", 0);

        // what the attachment menu's "Gallery" starts (request 8)
        Intent gallery = new Intent(add, MyGalleryPickerActivity.class).putExtra("maxSelectionLimit", 5)
                .putExtra("isShowVideo", true).putExtra("videoSizeLimit", kb * 1024);
        // Registers request 8 with the shadow activity, so the later receiveResult with this same
        // intent is matched to that request code.
        add.startActivityForResult(gallery, 8);
        // Robolectric records the started activity rather than launching it, so the picker is
        // built from the same intent by hand.
        MyGalleryPickerActivity picker = Robolectric.buildActivity(MyGalleryPickerActivity.class, gallery).setup().get();
        // Switches the picker to its video mode, so the video rows seeded with media_type 3 are
        // listed.
        shadowOf(picker).clickMenuItem(PickerViewIds.toggle_image_video);
        RecyclerView albums = picker.findViewById(PickerViewIds.rv_album);
        // Rows exist as child views only after layout, so the bucket row can be found by its text
        // only from here on.
        Screens.layout(albums);
        Screens.row(albums, "Movies").performClick();
        RecyclerView videos = picker.findViewById(PickerViewIds.rv_image);
        Screens.layout(videos);
        // A long press on the first cell starts multi-selection; the taps that follow then toggle
        // single rows.
        videos.getChildAt(0).performLongClick();
        // This row is 50,000,000 bytes, over the 20,971,520-byte limit, so it is refused with a
        // toast. Only the message prefix is checked.
        Screens.row(videos, "lecture.mp4").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("You can't select video with size more than"));
        // The 3,000,000-byte clip is under the limit and gets selected.
        Screens.row(videos, clip.getName()).performClick();
        Screens.layout(videos);
        picker.getWindow().getDecorView().findViewById(PickerViewIds.done_image_picker).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // Only the clip's path comes back; the refused lecture is not in the result.
        assertArrayEquals(new String[]{clip.getPath()}, picked.getStringArrayExtra("selectedImagePathArray"));
        assertTrue(picked.getBooleanExtra("isResultContainVideos", false));
        // Delivers the selection to the add screen as the answer to request 8.
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, picked);

        // what "File" starts (request 9)
        Intent file = new Intent(add, SybeBexActivity.class).putExtra("maxSelectionLimit", 4).putExtra("sizeLimit", 5120L * 1024);
        add.startActivityForResult(file, 9);
        SybeBexActivity files = Robolectric.buildActivity(SybeBexActivity.class, file).setup().get();
        RecyclerView rows = files.findViewById(ViewIds.rvFiles);
        Screens.layout(rows);
        Screens.row(rows, "circular").performClick();
        shadowOf(files).clickMenuItem(ViewIds.done);
        // Hands the file picker's result to the add screen as the answer to request 9.
        shadowOf(add).receiveResult(file, Activity.RESULT_OK, shadowOf(files).getResultIntent());

        // Reuses the recipient fixture from AddAnnouncementTest so the announcement has an
        // audience before it is sent.
        AddAnnouncementTest.pickRecipients(add, AddAnnouncementTest.RIYA_AND_PARENT);
        ((EditText) add.findViewById(R.id.etTitle)).setText("Annual day rehearsal");
        ((EditText) add.findViewById(R.id.etDescription)).setText("The rehearsal video and the schedule are attached.");
        shadowOf(add).clickMenuItem(R.id.send);

        // Uploading and posting run in the background; the add screen finishing marks that the
        // server has answered.
        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject stored = server.store.find("announcements", "title", "Annual day rehearsal");
        String attached = stored.get("attachments").toString();
        // Temp file names carry random digits, so matching both names in the attachments JSON ties
        // them to this upload.
        assertTrue(attached, attached.contains(clip.getName()) && attached.contains(circular.getName()));
    }
}

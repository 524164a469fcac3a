/*
 * Drives the gallery picker activity in Robolectric against a fake media store of five rows: two
 * Camera photos, one Screenshots image, one PDF and one video. Each test taps through the album
 * list, the image grid and, for videos, the pager. Screens.layout is called after each tap so the
 * recycler views have child views to click. Picks come back as a string array of file paths, and
 * one test passes that array on to the add-assignment screen. The Scanner shadow holds the media
 * scanner's callback so a test can install new rows before reporting the scan as done.
 */
package com.brirotro.edu.assignments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.skipsschool.R;
import com.welrevo.activities.MyGalleryPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.picker.PickerViewIds;

/** The gallery picker shows the device's albums, opens one and returns the photo picked, or several picked within the limit; videos play and photos can be taken. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerTest {

    @Before
    public void setUp() throws Exception {
        // The backend is started for every test, though only the assignment test signs in to it.
        TestServer.start();
        // Granted before any activity is built, since the picker lists the device's media.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each test starts from the same five rows; the camera test installs them again later with
        // one more row.
        FakeMediaStore.install(rows());
    }

    /** The device's media, with any more rows given. */
    private static Object[][] rows(Object[]... more) {
        // Each row is a flat list of alternating column names and values; media_type 1 is an
        // image, 3 a video and 0 neither, as in MediaStore.Files. List.of is immutable, so it is
        // wrapped in an ArrayList to take extra rows.
        List<Object[]> rows = new java.util.ArrayList<>(List.of(
                new Object[]{"media_type", 1, "parent", 10L, "bucket_display_name", "Camera", "_data", "/sdcard/DCIM/board.jpg", "_display_name", "board.jpg", "_size", 50_000L, "mime_type", "image/jpeg"},
                new Object[]{"media_type", 1, "parent", 10L, "bucket_display_name", "Camera", "_data", "/sdcard/DCIM/chart.jpg", "_display_name", "chart.jpg", "_size", 60_000L, "mime_type", "image/jpeg"},
                new Object[]{"media_type", 1, "parent", 20L, "bucket_display_name", "Screenshots", "_data", "/sdcard/Pictures/shot.png", "_display_name", "shot.png", "_size", 9_000L, "mime_type", "image/png"},
                new Object[]{"media_type", 0, "parent", 30L, "bucket_display_name", "Documents", "_data", "/sdcard/Documents/a.pdf", "_display_name", "a.pdf", "_size", 9_000L, "mime_type", "application/pdf"},
                new Object[]{"media_type", 3, "parent", 40L, "bucket_display_name", "Movies", "_data", clip().getPath(), "_display_name", "trip.mp4", "_size", 70_000L, "mime_type", "video/mp4"}));
        // Extra rows go after the five base rows; the camera test's photo joins the Camera bucket
        // through its parent 10 and bucket name.
        rows.addAll(List.of(more));
        return rows.toArray(new Object[0][]);
    }

    /**
     * Lies under the external storage root, so the expected content URI in the video test can end
     * with Movies/trip.mp4.
     */
    private static File clip() {
        return new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4");
    }

    /** The picker as the attachment screens start it with videos allowed, switched to videos. */
    private static MyGalleryPickerActivity showVideos() {
        // Started with isShowVideo true, as when videos are allowed, so the picker offers the
        // image/video toggle.
        MyGalleryPickerActivity picker = Robolectric.buildActivity(MyGalleryPickerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyGalleryPickerActivity.class).putExtra("isShowVideo", true)).setup().get();
        // The picker opens on images; one click on the toggle switches it to videos, and the
        // camera test clicks it again to go back.
        shadowOf(picker).clickMenuItem(PickerViewIds.toggle_image_video);
        // Lays the screen out so the album recycler view has child views for the caller to click.
        Screens.layout(picker.getWindow().getDecorView());
        return picker;
    }

    @Test
    public void aVideoPageOpensTheVideoInAPlayer() throws Exception {
        // Video mode lists only the Movies album, so the first album, first grid cell and first
        // pager page all refer to the one clip.
        MyGalleryPickerActivity picker = showVideos();
        ((RecyclerView) picker.findViewById(PickerViewIds.rv_album)).getChildAt(0).performClick();
        Screens.layout(picker.getWindow().getDecorView());
        ((RecyclerView) picker.findViewById(PickerViewIds.rv_image)).getChildAt(0).performClick();
        Screens.layout(picker.getWindow().getDecorView());
        ((ViewPager) picker.findViewById(PickerViewIds.view_pager_image)).getChildAt(0).performClick();

        // Robolectric records started activities instead of launching them, so the player intent
        // is read back from the shadow.
        Intent play = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The clip is handed over as a content URI under the app's provider, with its path
        // relative to external storage, not as a file path.
        assertEquals("content://com.brirotro.skipsschool.provider/external_files/Movies/trip.mp4", String.valueOf(play.getData()));
    }

    /** Stands in for the device's media scanner: the test finishes the scan when it chooses. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Static, so it holds the callback of the latest scanFile call; it is set only when the
         * picker asks for a scan.
         */
        static MediaScannerConnection.OnScanCompletedListener done;

        /**
         * Nothing is scanned; the callback is only stored, and the test calls it once the new row
         * is in place.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            done = callback;
        }
    }

    @Test
    @Config(shadows = Scanner.class)
    public void aPhotoTakenWhileVideosShowAppearsOnceScanned() throws Exception {
        // A camera activity is registered for the capture intent, so the picker finds one to start
        // when its camera menu item is clicked.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a phone, DCIM lies on the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The camera is started from video mode, which the album count below depends on.
        MyGalleryPickerActivity picker = showVideos();
        shadowOf(picker).clickMenuItem(PickerViewIds.camera_image_picker_view_pager);
        // The capture request is read from the shadow; the same intent delivers the result below.
        Intent capture = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The picker keeps the path it gave the camera in a private field; writing three bytes
        // there creates the file the camera would have saved.
        String photo = ReflectionHelpers.getField(picker, "cameraImagePath");
        Files.write(new File(photo).toPath(), new byte[]{1, 2, 3});

        // The result carries no data intent, so the picker has only the path it stored.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        // the scan ends after the result: only then is the photo in the media store
        FakeMediaStore.install(rows(new Object[]{"media_type", 1, "parent", 10L, "bucket_display_name", "Camera", "_data", photo, "_display_name", new File(photo).getName(), "_size", 3L, "mime_type", "image/jpeg"}));
        // Reporting the scan as done makes the picker reload from the store installed just above,
        // now six rows with the photo in Camera.
        Scanner.done.onScanCompleted(photo, null);
        // Runs the reload posted to the main looper before the album list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView albums = picker.findViewById(PickerViewIds.rv_album);
        Screens.layout(picker.getWindow().getDecorView());
        // Still in video mode, the list shows just one album, Movies.
        assertEquals(Screens.texts(albums).toString(), 1, albums.getAdapter().getItemCount());
        assertTrue(Screens.texts(albums).toString(), Screens.texts(albums).contains("Movies"));

        // Back to images, Camera now counts three photos: the two base ones plus the new one.
        shadowOf(picker).clickMenuItem(PickerViewIds.toggle_image_video);
        Screens.layout(picker.getWindow().getDecorView());
        List<String> shown = Screens.texts(albums);
        // Album order is not fixed, so Camera's index is worked out from the shown texts: 0 when
        // Camera is listed before Screenshots, else 1.
        albums.getChildAt(shown.indexOf("Camera") < shown.indexOf("Screenshots") ? 0 : 1).performClick();
        Screens.layout(picker.getWindow().getDecorView());
        assertEquals(3, ((RecyclerView) picker.findViewById(PickerViewIds.rv_image)).getAdapter().getItemCount());
    }

    @Test
    public void teacherPicksAPhotoForTheAssignment() throws Exception {
        // The add-assignment screen needs a signed-in teacher.
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddAssignmentActivity add = Robolectric.buildActivity(AddAssignmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)).setup().get();
        // what the add screen's "Gallery" choice starts (request 8, the free attachment slots)
        Intent pick = new Intent(add, MyGalleryPickerActivity.class).putExtra("maxSelectionLimit", 5);
        // Registers the request with the add screen, so receiveResult below can route the picker's
        // answer to request 8.
        add.startActivityForResult(pick, 8);

        // Robolectric does not launch the started activity, so the picker is built directly from
        // the same intent.
        MyGalleryPickerActivity picker = Robolectric.buildActivity(MyGalleryPickerActivity.class, pick).setup().get();
        RecyclerView albums = picker.findViewById(PickerViewIds.rv_album);
        Screens.layout(picker.getWindow().getDecorView());
        List<String> shown = Screens.texts(albums);
        // Image mode lists only the two albums that hold images; the PDF and video albums are left
        // out.
        assertEquals(shown.toString(), 2, albums.getAdapter().getItemCount());
        assertTrue(shown.toString(), shown.contains("Camera") && shown.contains("Screenshots"));

        albums.getChildAt(shown.indexOf("Camera") < shown.indexOf("Screenshots") ? 0 : 1).performClick();
        RecyclerView images = picker.findViewById(PickerViewIds.rv_image);
        Screens.layout(picker.getWindow().getDecorView());
        // Camera holds board.jpg and chart.jpg; the second cell is chart.jpg, as the returned path
        // confirms.
        assertEquals(2, images.getAdapter().getItemCount());
        images.getChildAt(1).performClick();
        Screens.layout(picker.getWindow().getDecorView());
        // A single tap selects one photo, and the done menu item returns its path.
        shadowOf(picker).clickMenuItem(PickerViewIds.done_image_picker_view_pager);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new String[]{"/sdcard/DCIM/chart.jpg"}, result.getStringArrayExtra("selectedImagePathArray"));

        // Hands the picker's result to the add screen as the answer to request 8.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, result);
        RecyclerView attachments = add.findViewById(R.id.rvAttachments);
        Screens.layout(add.getWindow().getDecorView());
        // The attachment list shows the file name, chart.jpg, not the full path.
        assertTrue(Screens.texts(attachments).toString(), Screens.texts(attachments).contains("chart.jpg"));
    }

    @Test
    public void longPressSelectsSeveralWithinTheLimit() throws Exception {
        // A limit of 1 makes the second photo the one that goes over.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), MyGalleryPickerActivity.class).putExtra("maxSelectionLimit", 1);
        MyGalleryPickerActivity picker = Robolectric.buildActivity(MyGalleryPickerActivity.class, pick).setup().get();
        RecyclerView albums = picker.findViewById(PickerViewIds.rv_album);
        Screens.layout(picker.getWindow().getDecorView());
        List<String> shown = Screens.texts(albums);
        albums.getChildAt(shown.indexOf("Camera") < shown.indexOf("Screenshots") ? 0 : 1).performClick();
        RecyclerView images = picker.findViewById(PickerViewIds.rv_image);
        Screens.layout(picker.getWindow().getDecorView());

        // The long press puts the grid into multi-select before the taps.
        images.getChildAt(0).performLongClick();
        images.getChildAt(0).performClick();
        // With the first photo selected, the second would make two against a limit of one, so a
        // toast refuses it.
        images.getChildAt(1).performClick();
        assertEquals("You can select up to 1 images!", ShadowToast.getTextOfLatestToast());
        Screens.layout(picker.getWindow().getDecorView());
        // Confirms through the done view in the layout, where the single-pick test uses the done
        // menu item.
        picker.getWindow().getDecorView().findViewById(PickerViewIds.done_image_picker).performClick();
        Screens.layout(picker.getWindow().getDecorView());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Only board.jpg, the first Camera photo, comes back; the refused tap added nothing.
        assertArrayEquals(new String[]{"/sdcard/DCIM/board.jpg"}, shadowOf(picker).getResultIntent().getStringArrayExtra("selectedImagePathArray"));
    }
}

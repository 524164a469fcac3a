package com.brirotro.edu.assignments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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

import java.util.List;

import app.picker.PickerViewIds;

/** The gallery picker shows the device's albums, opens one and returns the photo picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FakeMediaStore.install(
                new Object[]{"media_type", 1, "parent", 10L, "bucket_display_name", "Camera", "_data", "/sdcard/DCIM/board.jpg", "_display_name", "board.jpg", "_size", 50_000L, "mime_type", "image/jpeg"},
                new Object[]{"media_type", 1, "parent", 10L, "bucket_display_name", "Camera", "_data", "/sdcard/DCIM/chart.jpg", "_display_name", "chart.jpg", "_size", 60_000L, "mime_type", "image/jpeg"},
                new Object[]{"media_type", 1, "parent", 20L, "bucket_display_name", "Screenshots", "_data", "/sdcard/Pictures/shot.png", "_display_name", "shot.png", "_size", 9_000L, "mime_type", "image/png"},
                new Object[]{"media_type", 0, "parent", 30L, "bucket_display_name", "Documents", "_data", "/sdcard/Documents/a.pdf", "_display_name", "a.pdf", "_size", 9_000L, "mime_type", "application/pdf"});
    }

    @Test
    public void teacherPicksAPhotoForTheAssignment() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddAssignmentActivity add = Robolectric.buildActivity(AddAssignmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAssignmentActivity.class)).setup().get();
        // what the add screen's "Gallery" choice starts (request 8, the free attachment slots)
        Intent pick = new Intent(add, MyGalleryPickerActivity.class).putExtra("maxSelectionLimit", 5);
        add.startActivityForResult(pick, 8);

        MyGalleryPickerActivity picker = Robolectric.buildActivity(MyGalleryPickerActivity.class, pick).setup().get();
        RecyclerView albums = picker.findViewById(PickerViewIds.rv_album);
        Screens.layout(picker.getWindow().getDecorView());
        List<String> shown = Screens.texts(albums);
        assertEquals(shown.toString(), 2, albums.getAdapter().getItemCount());
        assertTrue(shown.toString(), shown.contains("Camera") && shown.contains("Screenshots"));

        albums.getChildAt(shown.indexOf("Camera") < shown.indexOf("Screenshots") ? 0 : 1).performClick();
        RecyclerView images = picker.findViewById(PickerViewIds.rv_image);
        Screens.layout(picker.getWindow().getDecorView());
        assertEquals(2, images.getAdapter().getItemCount());
        images.getChildAt(1).performClick();
        Screens.layout(picker.getWindow().getDecorView());
        shadowOf(picker).clickMenuItem(PickerViewIds.done_image_picker_view_pager);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertArrayEquals(new String[]{"/sdcard/DCIM/chart.jpg"}, result.getStringArrayExtra("selectedImagePathArray"));

        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, result);
        RecyclerView attachments = add.findViewById(R.id.rvAttachments);
        Screens.layout(add.getWindow().getDecorView());
        assertTrue(Screens.texts(attachments).toString(), Screens.texts(attachments).contains("chart.jpg"));
    }
}

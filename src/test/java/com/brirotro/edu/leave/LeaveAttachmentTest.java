package com.brirotro.edu.leave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ApplyStudentLeaveActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;
import com.sybebex.activities.SybeBexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A student's own leave with an attachment: the attachment menu (behind Dexter's storage
 * permission) offers its pickers; the picked file goes up with the leave, and opening it from the
 * leave list queues a download the replacement answers with the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveAttachmentTest {

    private BackendServer server;
    private Intent applyIntent;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Riya's apply screen, started by the leave screen's button, with its attachment menu open. */
    private ApplyStudentLeaveActivity openAttachmentMenu(SuperActivity screen) {
        screen.findViewById(R.id.fabApplyLeave).performClick();
        applyIntent = shadowOf(screen).getNextStartedActivity();
        ApplyStudentLeaveActivity apply = Robolectric.buildActivity(ApplyStudentLeaveActivity.class, applyIntent).setup().get();
        withText(apply.getWindow().getDecorView(), apply.getString(R.string.leave_add_attachment)).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return apply;
    }

    /** The visible choices of the popup menu last shown. */
    private static List<MenuItem> popupChoices(ListView list) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((MenuItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static List<View> withText(View v, String text) {
        List<View> found = new ArrayList<>();
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) v).getChildAt(i), text));
            }
        }
        return found;
    }

    @Test
    public void attachmentMenuOffersThePickers() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.open(28);
        ApplyStudentLeaveActivity apply = openAttachmentMenu(screen);

        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<MenuItem> choices = popupChoices(list);
        List<String> titles = new ArrayList<>();
        for (MenuItem item : choices) {
            titles.add(item.getTitle().toString());
        }
        assertEquals(List.of(apply.getString(R.string.attachment_camera), apply.getString(R.string.attachment_gallery),
                apply.getString(R.string.attachment_file)), titles);
        list.performItemClick(null, 2, choices.get(2).getItemId());
        ShadowActivity.IntentForResult picker = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(SybeBexActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(9, picker.requestCode);
        assertEquals(1, picker.intent.getIntExtra("maxSelectionLimit", 0));
    }

    @Test
    public void attachedFileComesBackFromTheDownload() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.open(28);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Fever"));
        ApplyStudentLeaveActivity apply = openAttachmentMenu(screen);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, 2, R.id.file);
        ShadowActivity.IntentForResult picker = shadowOf(apply).getNextStartedActivityForResult();
        File note = new File(Files.createTempDirectory("leave").toFile(), "doctor_note.pdf");
        byte[] content = "%PDF-1.4 doctor's note\n\u00ff\u0000end".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(note.toPath(), content);
        shadowOf(apply).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selectedFilePathArray", new String[]{note.getPath()}));
        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(1);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Clinic visit");
        apply.findViewById(R.id.btnApplyLeave).performClick();
        TestServer.await(apply::isFinishing);

        JsonObject leave = server.store.find("student_leaves", "comment", "Clinic visit");
        JsonObject upload = server.store.find("uploads", "id", leave.get("attachment_id").getAsString());
        assertArrayEquals(content, Base64.getDecoder().decode(upload.get("content").getAsString()));

        shadowOf(screen).receiveResult(applyIntent, Activity.RESULT_OK, null);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("doctor_note.pdf"));
        View name = withText(screen.findViewById(R.id.pager), "doctor_note.pdf").get(0);
        while (name.getId() != R.id.containerAttachment) {
            name = (View) name.getParent();
        }
        name.performClick();

        DownloadManager manager = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request queued = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        assertNotNull(queued);
        String token = null;
        for (Pair<String, String> header : shadowOf(queued).getRequestHeaders()) {
            token = "AUTH".equals(header.first) ? header.second : token;
        }
        OkHttpClient http = new OkHttpClient();
        Request.Builder get = new Request.Builder().url(shadowOf(queued).getUri().toString());
        try (Response response = http.newCall(get.header("AUTH", token).build()).execute()) {
            assertEquals("application/pdf", response.header("Content-Type"));
            assertArrayEquals(content, response.body().bytes());
        }
        try (Response response = http.newCall(get.header("AUTH", "nobody").build()).execute()) {
            assertFalse(response.isSuccessful());
            assertEquals(404, response.code());
        }
    }

    @Test
    public void cameraPhotoIsAttachedWhenTheCameraReturnsNoIntent() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        SuperActivity screen = Screens.open(28);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.pager)).contains("Fever"));
        ApplyStudentLeaveActivity apply = openAttachmentMenu(screen);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, 0, R.id.camera);
        ShadowActivity.IntentForResult shot = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals(7, shot.requestCode);
        // The camera app writes the photo where it was asked to and, as many do, returns no intent.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = "\u00ff\u00d8\u00ff\u00e0 photo".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(CommonUtils.getCameraFolder(apply), out.getLastPathSegment()).toPath(), photo);
        shadowOf(apply).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ((Spinner) apply.findViewById(R.id.reasonSpinner)).setSelection(1);
        ((EditText) apply.findViewById(R.id.etComment)).setText("Sprained ankle");
        apply.findViewById(R.id.btnApplyLeave).performClick();
        TestServer.await(apply::isFinishing);

        JsonObject leave = server.store.find("student_leaves", "comment", "Sprained ankle");
        JsonObject upload = server.store.find("uploads", "id", leave.get("attachment_id").getAsString());
        assertArrayEquals(photo, Base64.getDecoder().decode(upload.get("content").getAsString()));
    }
}

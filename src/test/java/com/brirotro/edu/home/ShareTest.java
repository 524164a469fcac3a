/*
 * Covers an image shared into the app. The first test checks that the manifest routes a PNG
 * ACTION_SEND to the launcher. It then starts Dashboard directly with the extras the launcher
 * passes on, picks an album from the chooser and follows the gallery screens until the stored
 * image can be read. The second test starts the launcher itself with a share for an account whose
 * subscription has ended and checks that it goes to the expired screen.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.Dashboard;
import com.brirotro.edu.activity.GalleryInnerActivity;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.feedback.Screens;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Sharing into the app: the launcher receives the share and, past the session and subscription
 * checks, hands it to Dashboard, which asks where to add it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void imageSharedIntoTheAppReachesTheAlbumChosen() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
        // queryIntentActivities resolves against the manifest's intent filters, and the first
        // match for a PNG share must be the launcher.
        assertEquals(LauncherActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(share, 0).get(0).activityInfo.name);

        TestServer.signIn("gvhs.admin", "Admin@2024");
        File photo = File.createTempFile("volcano", ".png");
        photo.deleteOnExit();
        // The file gets six bytes, and the stored record's bytes field is later expected to equal
        // that length, 6.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 4, 5});
        // Dashboard as the launcher starts it for a share.
        Intent handedOn = new Intent(RuntimeEnvironment.getApplication(), Dashboard.class).putExtra("fromPush", false)
                .setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, (String) null)
                .putExtra("ParcelableExtra", Uri.fromFile(photo));
        // The file's Uri goes under the ParcelableExtra key with a null EXTRA_TEXT. The chooser is
        // already shown once setup returns.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, handedOn).setup().get();
        // The chooser is the AlertDialog that has a list view; the loop keeps the last such dialog
        // shown.
        AlertDialog chooser = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) {
                chooser = (AlertDialog) shown;
            }
        }
        assertEquals(4, chooser.getListView().getAdapter().getCount());
        // Position 3 is the fourth and last of the four choices, and it leads to the gallery, menu
        // 19.
        chooser.getListView().performItemClick(null, 3, 3);

        Intent gallery = Screens.next(dashboard);
        assertEquals(19, gallery.getIntExtra("menu_name", 0));
        SuperActivity screen = Robolectric.buildActivity(SuperActivity.class, gallery).setup().get();
        // Staff see the screen once their rights have loaded: the list is looked up then.
        TestServer.await(() -> screen.findViewById(R.id.rv) != null && ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter() != null
                && ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter().getItemCount() == 3);
        RecyclerView albums = screen.findViewById(R.id.rv);
        Screens.layout(albums);
        Screens.row(albums, "Science Fair").performClick();

        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, Screens.next(screen)).setup().get();
        RecyclerView photos = album.findViewById(R.id.rv);
        TestServer.await(() -> photos.getAdapter().getItemCount() == 2);
        // The upload from this share is read at index 3 of the stored images. It belongs to album
        // 2, whose screen now lists two photos, it records the six bytes written above and it
        // keeps the temporary file's name prefix.
        com.google.gson.JsonObject stored = server.store.list("gallery_images").get(3).getAsJsonObject();
        assertEquals("2", stored.get("album_id").getAsString());
        assertEquals(6, stored.get("bytes").getAsInt());
        assertTrue(stored.toString(), stored.toString().contains("volcano"));
    }

    @Test
    public void aShareStillStopsAtAnEndedSubscription() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        HomeTests.drain();
        Intent share = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class).setAction(Intent.ACTION_SEND)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/volcano.png"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, share).setup().get();
        Intent next = HomeTests.next(launcher);
        assertEquals(com.brirotro.edu.activity.MunimjiAppExpiredActivity.class.getName(), next.getComponent().getClassName());
    }
}

/*
 * Covers the gallery of menu 19: the album list, an album's photos, album creation, and
 * SuperActivity as a share target that uploads shared images or a YouTube link into the album the
 * user picks. A share intent starts SuperActivity with ACTION_SEND or ACTION_SEND_MULTIPLE; the
 * album list then shows an instruction, and the screen of the tapped album takes the shared
 * content. The test reads the BackendServer store to check what was uploaded and where, and
 * switches the emulated network off and on to check the gallery offline. The store starts with
 * three images, so uploads land at indexes 3 and 4.
 */
package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.GalleryInnerActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Gallery (menu 19): the albums and one album's photos; a photo shared into an album. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Declared after setUp but assigned there before each test, so tests can read the backend's
     * stored albums and images.
     */
    private backend.BackendServer server;

    @Test
    public void studentOpensAnAlbumFromTheAlbumList() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.menu(19);
        RecyclerView albums = screen.findViewById(R.id.rv);
        // A student sees three albums, and all three titles must be among the row texts.
        TestServer.await(() -> albums.getAdapter().getItemCount() == 3);
        Screens.layout(albums);
        assertTrue(Screens.texts(albums).containsAll(java.util.Arrays.asList("Annual Day 2024", "Science Fair", "Sports Meet")));
        // The add-album button is hidden for a student; the admin test taps it.
        assertEquals(View.GONE, screen.findViewById(R.id.fab_add_album).getVisibility());

        Screens.row(albums, "Annual Day 2024").performClick();
        Intent intent = Screens.next(screen);
        // The album's id goes to the album screen as category_id; the first album has id 1.
        assertEquals("1", intent.getStringExtra("category_id"));
        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, intent).setup().get();
        RecyclerView photos = album.findViewById(R.id.rv);
        TestServer.await(() -> photos.getAdapter().getItemCount() == 2);
        Screens.layout(photos);
        assertTrue(Screens.texts(photos).containsAll(java.util.Arrays.asList("Opening dance", "Prize distribution")));
    }

    @Test
    public void emptyAlbumShowsTheEmptyText() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // Album 3 holds no photos, so its screen shows the empty text and hides the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryInnerActivity.class)
                .putExtra("category_id", "3").putExtra("category_name", "Sports Meet");
        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, intent).setup().get();
        TextView empty = album.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, album.findViewById(R.id.rv).getVisibility());
    }

    /** The share target: a photo shared into the app goes to the album the user picks. */
    @Test
    public void adminSharesAPhotoIntoAnAlbum() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // createTempFile adds characters to the prefix, so the expected title is later taken from
        // the file's own name rather than written out.
        java.io.File photo = java.io.File.createTempFile("microscope", ".png");
        photo.deleteOnExit();
        // Seven bytes are written, the size the stored upload must report.
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The shared image's Uri goes in the ParcelableExtra extra, and menu 19 opens the gallery.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class)
                .setAction(Intent.ACTION_SEND).setType("image/png").putExtra("menu_name", 19)
                .putExtra("ParcelableExtra", android.net.Uri.fromFile(photo));
        SuperActivity screen = Screens.open(share);
        // In share mode the album list shows an instruction to pick an album.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvAlbumSelectionInstruction).getVisibility());
        RecyclerView albums = screen.findViewById(R.id.rv);
        TestServer.await(() -> albums.getAdapter().getItemCount() == 3);
        Screens.layout(albums);
        Screens.row(albums, "Science Fair").performClick();

        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, Screens.next(screen)).setup().get();
        RecyclerView photos = album.findViewById(R.id.rv);
        // Album 2 shows two photos once the shared one is added.
        TestServer.await(() -> photos.getAdapter().getItemCount() == 2);
        // The store starts with three images, so the new upload is at index 3; it must be in album
        // 2 with all seven bytes.
        com.google.gson.JsonObject stored = server.store.list("gallery_images").get(3).getAsJsonObject();
        assertEquals("2", stored.get("album_id").getAsString());
        assertEquals(7, stored.get("bytes").getAsInt());
        Screens.layout(photos);
        // The photo's title is the shared file's name without its extension.
        assertTrue(Screens.texts(photos).contains(photo.getName().replace(".png", "")));
    }

    @Test
    public void adminCreatesAnAlbum() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(19);
        RecyclerView albums = screen.findViewById(R.id.rv);
        TestServer.await(() -> albums.getAdapter().getItemCount() == 3);
        screen.findViewById(R.id.fab_add_album).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_album_name)).setText("Winter Camp");
        // Adding the album opens it; any other activity the screen starts is skipped below.
        dialog.findViewById(R.id.bt_add).performClick();

        // A one-element array holds the match because the lambda can capture only effectively
        // final locals; each poll reads one started activity and keeps it only if it is the album
        // screen.
        Intent[] album = {null};
        TestServer.await(() -> {
            Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
            album[0] = next != null && next.getComponent().getClassName().equals(GalleryInnerActivity.class.getName()) ? next : album[0];
            return album[0] != null;
        });
        Intent intent = album[0];
        // The new album gets id 4 after the three existing ones, and the list now shows it as a
        // fourth row.
        assertEquals("4", intent.getStringExtra("category_id"));
        assertEquals("Winter Camp", server.store.find("gallery_albums", "id", "4").get("name").getAsString());
        assertEquals(4, albums.getAdapter().getItemCount());
    }

    /** The album list as the share target: the album picked takes the shared content. */
    private static GalleryInnerActivity shareInto(Intent share, String album) throws InterruptedException {
        // Opens menu 19 with the share intent, taps the named album, and returns that album's
        // screen built from the intent the tap started.
        SuperActivity screen = Screens.open(share.putExtra("menu_name", 19));
        RecyclerView albums = screen.findViewById(R.id.rv);
        TestServer.await(() -> albums.getAdapter().getItemCount() == 3);
        Screens.layout(albums);
        Screens.row(albums, album).performClick();
        return Robolectric.buildActivity(GalleryInnerActivity.class, Screens.next(screen)).setup().get();
    }

    @Test
    public void adminSharesAYouTubeLinkIntoAnAlbum() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // A plain-text share carrying the YouTubeLink extra adds a video entry instead of an
        // image.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra("YouTubeLink", "https://youtu.be/dQw4w9WgXcQ");
        GalleryInnerActivity album = shareInto(share, "Sports Meet");
        RecyclerView items = album.findViewById(R.id.rv);
        // Sports Meet starts empty, so one item means the link was added.
        TestServer.await(() -> items.getAdapter().getItemCount() == 1);
        // The video's id is taken from the link and stored as youtube_id, in album 3.
        com.google.gson.JsonObject stored = server.store.find("gallery_images", "youtube_id", "dQw4w9WgXcQ");
        assertEquals("3", stored.get("album_id").getAsString());
    }

    @Test
    public void adminSharesSeveralImagesIntoAnAlbum() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        java.util.ArrayList<android.os.Parcelable> photos = new java.util.ArrayList<>();
        for (String name : new String[]{"relay", "long_jump"}) {
            java.io.File photo = java.io.File.createTempFile(name, ".png");
            photo.deleteOnExit();
            java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 4, 5});
            photos.add(android.net.Uri.fromFile(photo));
        }
        // Several images go in the ParcelableArrayListExtra extra with ACTION_SEND_MULTIPLE.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/png").putParcelableArrayListExtra("ParcelableArrayListExtra", photos);
        GalleryInnerActivity album = shareInto(share, "Sports Meet");
        RecyclerView items = album.findViewById(R.id.rv);
        TestServer.await(() -> items.getAdapter().getItemCount() == 2);
        // Both uploads are stored: five images in all after the starting three, the last at index
        // 4 and in album 3.
        assertEquals(5, server.store.list("gallery_images").size());
        assertEquals("3", server.store.list("gallery_images").get(4).getAsJsonObject().get("album_id").getAsString());
    }

    @Test
    public void albumPushOpensTheAlbumAndBackGoesToTheGallery() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        // The push extras carry the album's id and name, as a tap on the album list does.
        Intent intent = SuggestionTest.push("gallery_inner", "201", "category_id", "1", "category_name", "Annual Day 2024");
        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, intent).setup().get();
        RecyclerView photos = album.findViewById(R.id.rv);
        TestServer.await(() -> photos.getAdapter().getItemCount() == 2);
        // Back from an album opened by a push starts the gallery, menu 19, rather than only
        // closing.
        album.onBackPressed();
        Intent back = Screens.next(album);
        assertEquals(SuperActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(19, back.getIntExtra("menu_name", 0));
    }

    /** Opened offline, the gallery shows its albums once a pull-to-refresh goes through. */
    @Test
    public void albumsShowAfterRefreshOnceOnline() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        android.net.ConnectivityManager network = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline open.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the gallery loads nothing and shows the empty text.
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(null);
        SuperActivity screen = Screens.menu(19);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noRecordTextView).getVisibility());

        // Restoring the saved network, then calling onRefresh on the fragment in
        // fragment_container (the cast shows it is the refresh listener), stands in for a
        // pull-to-refresh once back online.
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(online);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).onRefresh();
        RecyclerView albums = screen.findViewById(R.id.rv);
        TestServer.await(() -> albums.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, albums.getVisibility());
        // Once the albums load, the list shows and the empty text is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.noRecordTextView).getVisibility());
    }
}

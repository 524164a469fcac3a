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

/** Gallery (menu 19): the albums and one album's photos. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.signIn("gvhs.riya", "Riya@2024");
    }

    @Test
    public void studentOpensAnAlbumFromTheAlbumList() throws Exception {
        SuperActivity screen = Screens.menu(19);
        RecyclerView albums = screen.findViewById(R.id.rv);
        TestServer.await(() -> albums.getAdapter().getItemCount() == 3);
        Screens.layout(albums);
        assertTrue(Screens.texts(albums).containsAll(java.util.Arrays.asList("Annual Day 2024", "Science Fair", "Sports Meet")));
        assertEquals(View.GONE, screen.findViewById(R.id.fab_add_album).getVisibility());

        Screens.row(albums, "Annual Day 2024").performClick();
        Intent intent = Screens.next(screen);
        assertEquals("1", intent.getStringExtra("category_id"));
        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, intent).setup().get();
        RecyclerView photos = album.findViewById(R.id.rv);
        TestServer.await(() -> photos.getAdapter().getItemCount() == 2);
        Screens.layout(photos);
        assertTrue(Screens.texts(photos).containsAll(java.util.Arrays.asList("Opening dance", "Prize distribution")));
    }

    @Test
    public void emptyAlbumShowsTheEmptyText() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryInnerActivity.class)
                .putExtra("category_id", "3").putExtra("category_name", "Sports Meet");
        GalleryInnerActivity album = Robolectric.buildActivity(GalleryInnerActivity.class, intent).setup().get();
        TextView empty = album.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, album.findViewById(R.id.rv).getVisibility());
    }
}

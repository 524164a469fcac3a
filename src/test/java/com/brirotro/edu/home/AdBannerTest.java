/*
 * Opens StudentProfileActivity for profile 201 while the admin is signed in, waits for its banner
 * to show, and checks that the server recorded the display with its screen_id. It then taps the
 * banner and reads the VIEW intent it starts. It requests that intent's address itself, with
 * redirects turned off. That checks the server's 302 to the ad page and the click records: the
 * ad's counter and an ad_clicks entry.
 */
package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.StudentProfileActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** The in-house banner of a screen: its image comes from getAdImage, a tap opens clickAd. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    /**
     * Kept so the test can read the server's stored records and its port.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void bannerShowsAndItsClickIsCounted() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // Built directly with the userID extra instead of being reached through a menu.
        StudentProfileActivity screen = Robolectric.buildActivity(StudentProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentProfileActivity.class).putExtra("userID", "201")).setup().get();
        View banner = screen.findViewById(R.id.adView);
        // Picasso hands its loaded images over in batches, 200 ms apart on the clock.
        TestServer.await(() -> {
            // Each poll moves the clock forward one batch interval, then checks again whether the
            // banner became visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return banner.getVisibility() == View.VISIBLE;
        });
        assertEquals("32", server.store.list("banners_shown").get(0).getAsJsonObject().get("screen_id").getAsString());
        HomeTests.drain();

        banner.performClick();
        Intent open = HomeTests.next(screen);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The browser opens the click address: the click is counted and it is sent on to the ad.
        HttpURLConnection click = (HttpURLConnection) new URL(open.getData().toString()).openConnection();
        // With redirects left on, the connection would follow to the ad page, and the 302 status
        // and Location header could not be checked.
        click.setInstanceFollowRedirects(false);
        assertEquals(302, click.getResponseCode());
        // Built from server.port(), so the check holds for whatever port the server started on.
        assertEquals("https://localhost:" + server.port() + "/files/ad_science_camp.html", click.getHeaderField("Location"));
        // One request to the click address must raise the ad's counter to exactly 1.
        assertEquals(1, server.store.find("ads", "id", "1").get("clicks").getAsInt());
        // The click is recorded against 101, the signed-in account, not against profile 201 being
        // viewed.
        assertEquals("101", server.store.list("ad_clicks").get(0).getAsJsonObject().get("user_id").getAsString());
    }
}

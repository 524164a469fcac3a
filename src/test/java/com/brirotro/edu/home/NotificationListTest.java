package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.ResultDetailActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The notification inbox (menu 2, the default screen): the user's notifications from the server,
 * newest first; opening an unread one marks it read on the server and opens its record.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void listsOwnNotificationsAndOpeningMarksRead() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        RecyclerView list = screen.findViewById(R.id.notification_list);
        TestServer.await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Annual day celebrations on 20 December", "Result of the unit test is declared",
                "Fees of the second term are due"), HomeTests.texts(list, R.id.notification_name));

        list.getChildAt(1).performClick();
        Intent result = HomeTests.next(screen);
        assertEquals(ResultDetailActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("1", result.getStringExtra("Result_id"));
        TestServer.await(() -> server.store.find("notifications", "id", "2").get("is_read").getAsInt() == 1);
        assertEquals(0, server.store.find("notifications", "id", "1").get("is_read").getAsInt());
    }

    @Test
    public void noNotificationsShowsTheServersMessage() throws Exception {
        TestServer.signIn("gvhs.kabir", "Kabir@2024");
        SuperActivity screen = HomeTests.openMenu(123);
        TextView empty = screen.findViewById(R.id.noRecordTextView);
        TestServer.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("You have no notifications yet.", empty.getText().toString());
        assertTrue(((RecyclerView) screen.findViewById(R.id.notification_list)).getAdapter().getItemCount() == 0);
    }
}

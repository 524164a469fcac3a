package com.brirotro.edu.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.LauncherActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The drawer: the account's menu plus About and Logout; Logout, confirmed, signs the account out
 * on the server and removes it from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void drawerShowsMenuAndLogoutSignsOut() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = HomeTests.openMenu(2);
        RecyclerView drawer = screen.findViewById(R.id.rvDrawerMenu);
        List<String> rows = HomeTests.texts(drawer, R.id.tvTitle);
        assertEquals(22, rows.size());
        assertEquals("Notifications", rows.get(0));
        assertEquals(screen.getString(R.string.text_drawer_label_about_edu), rows.get(20));
        assertEquals(screen.getString(R.string.text_drawer_label_log_out), rows.get(21));

        drawer.getChildAt(21).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent restart = HomeTests.next(screen);
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(new EduDatabase(screen).getAllUsers().isEmpty());
        assertNull(server.store.account("201").get("token"));
    }

    @Test
    public void adminDrawerAddsStaffListAndCancelKeepsTheAccount() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = HomeTests.openMenu(1);
        RecyclerView drawer = screen.findViewById(R.id.rvDrawerMenu);
        TestServer.await(() -> drawer.getAdapter() != null);
        List<String> rows = HomeTests.texts(drawer, R.id.tvTitle);
        assertEquals(26, rows.size());
        assertEquals(screen.getString(R.string.text_drawer_label_staff_list), rows.get(23));

        drawer.getChildAt(25).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertEquals(1, new EduDatabase(screen).getAllUsers().size());
        assertTrue(server.store.account("101").has("token"));
    }
}

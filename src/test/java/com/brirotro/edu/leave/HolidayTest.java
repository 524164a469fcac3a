/*
 * Checks listing, adding, renaming and deleting holidays against the server's holidays store,
 * which holds two entries at the start of a test. The list opens as menu 20 through Screens.open.
 * AddHolidayActivity is built directly, without extras to add a holiday and with a holidayBean
 * JSON string to edit one, the way the list starts it. Each write test waits for the activity to
 * finish, then reads the store. The refusal tests check that the activity stays open and that the
 * store still holds two holidays.
 */
package com.brirotro.edu.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddHolidayActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Holidays: the list (menu 20); adding one and editing one in AddHolidayActivity, started as the
 * list's add button and row tap start it; the add right is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class HolidayTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void holidayListShowsStoredHolidays() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.open(20);
        // The test waits for the list to fill, then compares positions in its joined text, so both
        // the order and the content are checked.
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.rv)).contains("Republic Day"));
        String shown = Screens.texts(screen.findViewById(R.id.rv));
        assertTrue(shown, shown.indexOf("Diwali Vacation") < shown.indexOf("Republic Day"));
    }

    @Test
    public void adminAddsHoliday() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        AddHolidayActivity add = Robolectric.buildActivity(AddHolidayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddHolidayActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.etHolidayName)).setText("Founders Day");
        add.findViewById(R.id.btnApplyLeave).performClick();
        // Only a name is entered. The stored record shows that the app supplied type "holiday" and
        // a one-day range with start equal to end.
        TestServer.await(add::isFinishing);

        JsonObject stored = server.store.find("holidays", "holiday_name", "Founders Day");
        assertEquals("holiday", stored.get("type").getAsString());
        assertEquals(stored.get("start_date").getAsString(), stored.get("end_date").getAsString());
        assertEquals("Holiday added successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankHolidayNameIsRefused() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        AddHolidayActivity add = Robolectric.buildActivity(AddHolidayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddHolidayActivity.class)).setup().get();
        add.findViewById(R.id.btnApplyLeave).performClick();
        assertEquals("Holiday Name cannot be blank!", ShadowToast.getTextOfLatestToast());
        // The blank name is refused on the screen, and the store keeps its two holidays.
        assertEquals(2, server.store.list("holidays").size());
    }

    @Test
    public void adminRenamesHoliday() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // The stored record's JSON string is passed as holidayBean, which opens the activity with
        // the name already filled in.
        String bean = server.store.find("holidays", "id", "1").toString();
        AddHolidayActivity edit = Robolectric.buildActivity(AddHolidayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddHolidayActivity.class).putExtra("holidayBean", bean)).setup().get();
        EditText name = edit.findViewById(R.id.etHolidayName);
        assertEquals("Republic Day", name.getText().toString());
        name.setText("Republic Day (observed)");
        edit.findViewById(R.id.btnApplyLeave).performClick();
        TestServer.await(edit::isFinishing);

        JsonObject stored = server.store.find("holidays", "id", "1");
        assertEquals("Republic Day (observed)", stored.get("holiday_name").getAsString());
        // The rename changes only the name: date and repeat_annually keep their stored values.
        assertEquals("2027-01-26", stored.get("date").getAsString());
        assertEquals(1, stored.get("repeat_annually").getAsInt());
    }

    @Test
    public void teacherWithoutAddRightIsRefused() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        AddHolidayActivity add = Robolectric.buildActivity(AddHolidayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddHolidayActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.etHolidayName)).setText("Sports Day");
        add.findViewById(R.id.btnApplyLeave).performClick();
        // The refusal arrives asynchronously, so the toast is awaited. The activity stays open and
        // nothing is added.
        TestServer.await(() -> "You have no rights to change holidays.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(2, server.store.list("holidays").size());
    }

    @Test
    public void adminDeletesHolidayFromTheList() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.open(20);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.rv)).contains("Republic Day"));
        RecyclerView list = screen.findViewById(R.id.rv);
        // The loop clicks the row whose text contains Republic Day, and that tap starts
        // AddHolidayActivity with the row's holiday.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains("Republic Day")) {
                list.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(screen).getNextStartedActivity();
        AddHolidayActivity edit = Robolectric.buildActivity(AddHolidayActivity.class, intent).setup().get();
        // The delete menu item asks for confirmation first, and the positive button carries out
        // the delete.
        shadowOf(edit).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(edit::isFinishing);
        assertEquals(null, server.store.find("holidays", "id", "1"));

        // Feeding RESULT_OK back to the list screen makes it show the list without the deleted
        // holiday, while the other holiday remains.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        TestServer.await(() -> !Screens.texts(list).contains("Republic Day"));
        assertTrue(Screens.texts(list).contains("Diwali Vacation"));
    }
}

/*
 * Exercises the digital diary for an admin, a staff member without the diary right, a parent and a
 * student. The tests list, filter, open a note's message thread, reply, close, remind, and add
 * notes through the add screen and the student picker. openDiary starts SuperActivity on menu 35,
 * and showNotes waits for the first page and lays it out so rows can be read with text. Server
 * replies arrive off the main thread, so each step after a click polls with TestServer.await.
 * Results are checked on screen and in the store's dd_notes, dd_chat and dd_notifications
 * collections.
 */
package com.brirotro.edu.announcements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddDigitalDiaryNoteActivity;
import com.brirotro.edu.activity.DigitalDiaryNoteDetailActivity;
import com.brirotro.edu.activity.DigitalDiaryStudentListActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.utils.CustomSpinner;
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

import java.time.Duration;

/** The digital diary (menu 35): the notes, a note's thread, a new note. */
@RunWith(RobolectricTestRunner.class)
public class DigitalDiaryTest {

    /**
     * Started before each test; the counts below start from the three seeded notes in dd_notes.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    static SuperActivity openDiary() {
        // Menu number 35 makes SuperActivity show the diary.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperActivity.class).putExtra("menu_name", 35);
        return Robolectric.buildActivity(SuperActivity.class, intent).setup().get();
    }

    /** Waits for the first page of notes and lays the rows out. */
    static RecyclerView showNotes(SuperActivity screen) throws InterruptedException {
        // The list is checked for null first because the wait begins right after setup.
        TestServer.await(() -> screen.findViewById(R.id.rvStudentList) != null
                && ((RecyclerView) screen.findViewById(R.id.rvStudentList)).getAdapter().getItemCount() > 0);
        RecyclerView list = screen.findViewById(R.id.rvStudentList);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        // A height of 3000 gives room for every seeded row, so getChildAt reaches each of them.
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    static String text(View row, int id) {
        // Throws if the row has no view with that id or if that view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void adminSeesEveryNoteOpensOneAndReplies() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = openDiary();
        RecyclerView list = showNotes(screen);
        // The admin sees all three seeded notes.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Arjun Sharma", text(list.getChildAt(0), R.id.tvFrom));
        assertEquals("Riya Sharma", text(list.getChildAt(1), R.id.tvFrom));
        list.getChildAt(1).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DigitalDiaryNoteDetailActivity.class.getName(), next.getComponent().getClassName());
        DigitalDiaryNoteDetailActivity detail = Robolectric.buildActivity(DigitalDiaryNoteDetailActivity.class, next).setup().get();
        RecyclerView thread = detail.findViewById(R.id.rv);
        // Waits for the thread's first load: one entry before any reply.
        TestServer.await(() -> thread.getAdapter().getItemCount() == 1);
        assertEquals("Riya did not bring her mathematics homework today.", text(detail.getWindow().getDecorView(), R.id.tvDescription));

        ((EditText) detail.findViewById(R.id.etMessage)).setText("Thank you, noted.");
        // Sending adds the reply to the thread (two entries) and to dd_chat. The stored row is
        // tied to note 1 and to user 101, the signed-in admin.
        detail.findViewById(R.id.ivSend).performClick();
        TestServer.await(() -> thread.getAdapter().getItemCount() == 2);
        JsonObject reply = server.store.find("dd_chat", "message", "Thank you, noted.");
        assertEquals("1", reply.get("note_id").getAsString());
        assertEquals("101", reply.get("user_id").getAsString());
    }

    @Test
    public void adminFiltersTheClosedNotesThenTheReceivedOnes() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = openDiary();
        RecyclerView list = showNotes(screen);
        shadowOf(screen).clickMenuItem(R.id.menuFilter);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filterContainer).getVisibility());
        ((RadioButton) screen.findViewById(R.id.rbStatusClosed)).setChecked(true);
        // Only one seeded note is closed, so the list drops to one row.
        screen.findViewById(R.id.btnSearch).performClick();
        // The row count and the first sender are checked in one condition. firstFrom lays the rows
        // out on each poll, so a stale row cannot pass.
        TestServer.await(() -> list.getAdapter().getItemCount() == 1 && "Kabir Khan".equals(firstFrom(list)));

        // all statuses, only what parents wrote to the school
        ((RadioButton) screen.findViewById(R.id.rbStatusALL)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.rbDirectionReceived)).setChecked(true);
        // The received direction keeps only notes that parents wrote, which leaves one of all
        // statuses.
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 1 && "Arjun Sharma".equals(firstFrom(list)));
    }

    private static String firstFrom(RecyclerView list) {
        // Runs posted adapter updates and lays out again so the children match the current data.
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 1000, 3000);
        // Returns an empty string when nothing is laid out, so the await condition just keeps
        // polling.
        return list.getChildCount() == 0 ? "" : text(list.getChildAt(0), R.id.tvFrom);
    }

    @Test
    public void parentPicksAChildAndWritesANote() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = openDiary();
        // The parent first sees a list of her children; the wait ends when both are listed.
        TestServer.await(() -> screen.findViewById(R.id.child_listview) != null
                && ((ListView) screen.findViewById(R.id.child_listview)).getCount() == 2);
        ListView children = screen.findViewById(R.id.child_listview);
        // Choosing the second child loads that child's notes, which here number one.
        shadowOf(children).performItemClick(1);
        RecyclerView list = showNotes(screen);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Arjun will be away on Friday for a family function.", text(list.getChildAt(0), R.id.tvDescription));

        // The add button passes the chosen child's id, 202, so the add screen needs no student
        // picker.
        screen.findViewById(R.id.add_work).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddDigitalDiaryNoteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("202", next.getStringExtra("studentID"));
        AddDigitalDiaryNoteActivity add = Robolectric.buildActivity(AddDigitalDiaryNoteActivity.class, next).setup().get();
        CustomSpinner type = add.findViewById(R.id.typeSpinner);
        // The type spinner holds four entries once loaded. Position 2 is then saved as type_id
        // "2", as asserted below.
        TestServer.await(() -> type.getAdapter().getCount() == 4);
        type.setSelection(2);
        ((EditText) add.findViewById(R.id.etDescription)).setText("Arjun has a dentist appointment on Monday morning.");
        shadowOf(add).clickMenuItem(R.id.send);

        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject note = server.store.find("dd_notes", "description", "Arjun has a dentist appointment on Monday morning.");
        assertEquals("202", note.get("student_id").getAsString());
        assertEquals("2", note.get("type_id").getAsString());
        // The note is marked as coming from a parent because the signed-in account is a parent.
        assertTrue(note.get("is_from_parent").getAsBoolean());
    }

    /** Riya and Kabir, as the student picker returns them. */
    static final String RIYA_AND_KABIR = "[{\"user_id\":\"201\",\"first_name\":\"Riya\",\"last_name\":\"Sharma\",\"rollNumber\":\"1\","
            + "\"classes\":[{\"standard\":\"5\",\"division\":\"A\"}]},{\"user_id\":\"203\",\"first_name\":\"Kabir\",\"last_name\":\"Khan\","
            + "\"rollNumber\":\"7\",\"classes\":[{\"standard\":\"5\",\"division\":\"B\"}]}]";

    /** Opens the add screen as the list's button does for staff, picks the students and a type. */
    private static AddDigitalDiaryNoteActivity writeAboutRiyaAndKabir(String description) throws InterruptedException {
        // Built without extras, as for staff, so the students must come from the picker's result.
        AddDigitalDiaryNoteActivity add = Robolectric.buildActivity(AddDigitalDiaryNoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddDigitalDiaryNoteActivity.class)).setup().get();
        CustomSpinner type = add.findViewById(R.id.typeSpinner);
        TestServer.await(() -> type.getAdapter().getCount() == 4);
        type.setSelection(2);
        add.findViewById(R.id.tvSelectedStudents).performClick();
        // Tapping the selected-students line starts the picker; the shadow records that intent.
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(DigitalDiaryStudentListActivity.class.getName(), picker.getComponent().getClassName());
        // Feeds the JSON in RIYA_AND_KABIR back as the picker's answer, which the screen counts as
        // two students.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedStudents", RIYA_AND_KABIR));
        assertEquals("Selected Students: 2", text(add.getWindow().getDecorView(), R.id.tvSelectedStudents));
        ((EditText) add.findViewById(R.id.etDescription)).setText(description);
        // Only sends; each caller waits for its own outcome.
        shadowOf(add).clickMenuItem(R.id.send);
        return add;
    }

    @Test
    public void adminWritesOneNotePerChosenStudent() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        AddDigitalDiaryNoteActivity add = writeAboutRiyaAndKabir("Please sign the report card.");
        TestServer.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // One note per chosen student: 3 seeded + 2 = 5, and the last stored (index 4) is for the
        // second student, 203.
        assertEquals(5, server.store.list("dd_notes").size());
        JsonObject last = server.store.list("dd_notes").get(4).getAsJsonObject();
        assertEquals("203", last.get("student_id").getAsString());
        // added_by holds the signed-in admin's id, 101, the same id the chat reply stored.
        assertEquals("101", last.get("added_by").getAsString());
        assertFalse(last.get("is_from_parent").getAsBoolean());
    }

    @Test
    public void staffWithoutTheDiaryRightCannotWriteANote() throws Exception {
        TestServer.signIn("gvhs.kavita", "Staff@2024");
        AddDigitalDiaryNoteActivity add = writeAboutRiyaAndKabir("Fees receipt is ready.");
        // The server refuses the note for lack of the diary right. The screen stays open and
        // dd_notes keeps its three rows.
        TestServer.await(() -> "You have no rights to add diary notes.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(3, server.store.list("dd_notes").size());
    }

    /** Note 1 (about Riya, written by her teacher) as the list hands it to the detail screen. */
    static final String NOTE_1 = "{\"id\":1,\"type_text\":\"Homework\",\"description\":\"Riya did not bring her mathematics homework today.\","
            + "\"date\":\"2026-12-14\",\"is_from_parent\":false,\"added_by_username\":\"vikram\",\"student_name\":\"Riya Sharma\","
            + "\"attachment_id\":0,\"file_name\":\"\",\"closed_by\":null}";

    @Test
    public void parentClosesANoteTheSchoolWrote() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // The detail screen gets note 1 as JSON in the form the list hands over.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryNoteDetailActivity.class)
                .putExtra("digitalDiaryNoteBean", NOTE_1);
        DigitalDiaryNoteDetailActivity detail = Robolectric.buildActivity(DigitalDiaryNoteDetailActivity.class, intent).setup().get();
        RecyclerView thread = detail.findViewById(R.id.rv);
        TestServer.await(() -> thread.getAdapter().getItemCount() == 1);
        // the side that did not write the note may close it; the writer may only remind
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.menuItemCloseNote).isVisible());
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.menuItemNotify).isVisible());

        // Closing needs the confirm dialog's positive button before any request is made.
        shadowOf(detail).clickMenuItem(R.id.menuItemCloseNote);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("The note is closed.", ShadowToast.getTextOfLatestToast());
        // closed_by records the closing parent's username.
        assertEquals("meera", server.store.find("dd_notes", "id", "1").get("closed_by").getAsString());
    }

    @Test
    public void parentRemindsTheSchoolOfHerOwnNote() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        // note 2, written by Meera about Arjun, opened from a push (by id only)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryNoteDetailActivity.class)
                .putExtra("id", 2).putExtra("title", "Arjun Sharma").putExtra("fromPush", true);
        // Only the id and push extras are passed, so the screen loads the note itself; the
        // description fills once that reply arrives.
        DigitalDiaryNoteDetailActivity detail = Robolectric.buildActivity(DigitalDiaryNoteDetailActivity.class, intent).setup().get();
        TextView description = detail.findViewById(R.id.tvDescription);
        TestServer.await(() -> description.getText().length() > 0);
        assertEquals("Arjun will be away on Friday for a family function.", description.getText().toString());
        // The signed-in parent wrote this note, so reminding is offered and closing is not.
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.menuItemNotify).isVisible());
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.menuItemCloseNote).isVisible());

        shadowOf(detail).clickMenuItem(R.id.menuItemNotify);
        // Waits for the stored notification first, then for the toast that follows the reply.
        TestServer.await(() -> server.store.list("dd_notifications").size() == 1);
        TestServer.await(() -> "Notification sent.".equals(ShadowToast.getTextOfLatestToast()));
        // sent_by is the parent's id, 301.
        assertEquals("301", server.store.list("dd_notifications").get(0).getAsJsonObject().get("sent_by").getAsString());
    }

    @Test
    public void aNoteNeedsATypeAndADescription() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDigitalDiaryNoteActivity.class)
                .putExtra("studentID", "201").putExtra("studentName", "Riya Sharma");
        AddDigitalDiaryNoteActivity add = Robolectric.buildActivity(AddDigitalDiaryNoteActivity.class, intent).setup().get();
        CustomSpinner type = add.findViewById(R.id.typeSpinner);
        TestServer.await(() -> type.getAdapter().getCount() == 4);
        ((EditText) add.findViewById(R.id.etDescription)).setText("Riya will be late tomorrow.");
        // No type has been chosen yet, so sending stops with a toast and nothing is sent.
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please select a type!", ShadowToast.getTextOfLatestToast());

        // Position 3 is a real type, so the check moves on to the description.
        type.setSelection(3);
        ((EditText) add.findViewById(R.id.etDescription)).setText("  ");
        shadowOf(add).clickMenuItem(R.id.send);
        // A description of only spaces counts as empty.
        assertEquals("Please enter the description!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Neither attempt reached the server: dd_notes still holds three rows.
        assertEquals(3, server.store.list("dd_notes").size());
    }

    @Test
    public void adminFiltersByTypeThenClassThenFaculty() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = openDiary();
        RecyclerView list = showNotes(screen);
        shadowOf(screen).clickMenuItem(R.id.menuFilter);

        // Selects the spinner entry by its label; only one seeded note has the Behaviour type.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.typeSpinner, "Behaviour");
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 1 && "Kabir Khan".equals(firstFrom(list)));

        // any type, class 7-B: the parent's note about Arjun
        screen.findViewById(R.id.ivResetType).performClick();
        // The type filter was reset above, so this search filters by class alone.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.standardSpinner, "7");
        com.brirotro.edu.fees.Screens.pick(screen, R.id.divisionSpinner, "B");
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 1 && "Arjun Sharma".equals(firstFrom(list)));

        // class 5-A, written by its teacher (the class's faculty load with the class)
        com.brirotro.edu.fees.Screens.pick(screen, R.id.standardSpinner, "5");
        // Choosing the class loads its faculty, so the faculty pick must come after the division.
        com.brirotro.edu.fees.Screens.pick(screen, R.id.divisionSpinner, "A");
        com.brirotro.edu.fees.Screens.pick(screen, R.id.facultySpinner, "Vikram");
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 1 && "Riya Sharma".equals(firstFrom(list)));
    }

    @Test
    public void aStudentSeesHerOwnNotes() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        RecyclerView list = showNotes(openDiary());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Riya did not bring her mathematics homework today.", text(list.getChildAt(0), R.id.tvDescription));
    }

    @Test
    public void adminPicksEveryStudentOfAStandard() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // An empty JSON array means no student starts selected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigitalDiaryStudentListActivity.class).putExtra("selectedStudents", "[]");
        DigitalDiaryStudentListActivity picker = Robolectric.buildActivity(DigitalDiaryStudentListActivity.class, intent).setup().get();
        CustomSpinner standard = picker.findViewById(R.id.standard_select_spinner);
        TestServer.await(() -> standard.getAdapter().getCount() == 3);
        // Passing false to setSelection sets position 1 without animation.
        standard.setSelection(1, false);
        // standard 5 lists its pupils in every division: the divisions' reply asks for them at once.
        // The replacement answers no call while the test holds its store, so that answer comes
        // after the next frame has laid the divisions out (their placeholder selected, which
        // empties the list), as on a device
        CustomSpinner division = picker.findViewById(R.id.division_select_spinner);
        // Polls every 20 ms and fails after 30 seconds. Each pass holds the store's lock while the
        // main looper runs, so the server cannot answer meanwhile. Once the divisions are in,
        // advancing the clock by 100 ms lets the next frame lay them out before the students'
        // reply is handled.
        for (long end = System.currentTimeMillis() + 30_000; division.getAdapter().getCount() != 3; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            synchronized (server.store) {
                shadowOf(Looper.getMainLooper()).idle();
                if (division.getAdapter().getCount() == 3) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            }
        }
        RecyclerView list = picker.findViewById(R.id.rvStudentList);
        // Standard 5's two pupils arrive once the lock is released.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);

        // The toggle selects every listed student, so the count line reads two.
        shadowOf(picker).clickMenuItem(R.id.toggle_selection);
        assertEquals("Selected Students: 2", text(picker.getWindow().getDecorView(), R.id.tvSelectedStudents));
        shadowOf(picker).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String chosen = shadowOf(picker).getResultIntent().getStringExtra("selectedStudents");
        // The result JSON must hold both user ids, 201 and 203.
        assertTrue(chosen, chosen.contains("\"201\"") && chosen.contains("\"203\""));
    }
}

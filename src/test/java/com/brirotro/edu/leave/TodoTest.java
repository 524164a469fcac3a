/*
 * Exercises the to-do screen and the activities it opens against a backend started fresh for each
 * test, reading the backend store to confirm what requests wrote. Robolectric records the intents
 * a screen fires instead of launching them, so tests read each intent with getNextStartedActivity
 * and build the target activity from it. Results sent back to the list are delivered by hand with
 * receiveResult, which makes the list reload. The button helper walks the view tree to find the
 * reminder badge by its count text. The delete test reaches the list's private multi-choice
 * callback by reflection to tap the contextual Delete item.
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
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.EditText;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddTodoActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.TodoReminderActivity;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * To-do list (menu 16): the user's items by tab, adding and editing one through AddTodoActivity,
 * deleting a selected one, and completing an overdue one from the reminder screen the badge opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {

    /**
     * Backend for the current test; its store is compared with what the screens sent.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void todoListShowsOwnItemsByStatus() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(16);
        // The first tab lists only items in the to-do state, so an in-process item must stay
        // absent until its tab is chosen.
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.todoList)).contains("Plan science fair"));
        assertFalse(Screens.texts(screen.findViewById(R.id.todoList)).contains("Check unit test papers"));

        screen.findViewById(R.id.inprogress_tab).performClick();
        String shown = Screens.texts(screen.findViewById(R.id.todoList));
        // The row shows the due date in day-month-year form, while the store keeps the same date
        // in ISO form, as the edit test checks.
        assertTrue(shown, shown.contains("Check unit test papers") && shown.contains("01-12-2026"));
        assertFalse(shown.contains("Finish drawing book"));
    }

    @Test
    public void addedTodoIsStoredAndListed() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(16);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.todoList)).contains("Plan science fair"));
        screen.findViewById(R.id.add_todo).performClick();
        // The add button only fires an intent; AddTodoActivity is built from it so that it sees
        // the same extras the screen sent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        AddTodoActivity add = Robolectric.buildActivity(AddTodoActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.title_edittext)).setText("Grade essays");
        shadowOf(add).clickMenuItem(R.id.send);
        TestServer.await(add::isFinishing);

        // With only a title entered, the item is stored in the to-do state, and its due date is
        // today in the app's own ISO format.
        JsonObject stored = server.store.find("todos", "subject", "Grade essays");
        assertEquals("TODO", stored.get("status").getAsString());
        assertEquals(CommonUtils.getIsoDateFormat().format(System.currentTimeMillis()), stored.get("due_date").getAsString());
        // The list reloads only when the result for the add request arrives, so the test delivers
        // RESULT_OK itself.
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.todoList)).contains("Grade essays"));
    }

    @Test
    public void todoWithoutTitleIsRefused() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        // Built without an intent, the activity opens as an empty add form.
        AddTodoActivity add = Robolectric.buildActivity(AddTodoActivity.class).setup().get();
        shadowOf(add).clickMenuItem(R.id.send);
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        // The store still holds only its three seeded items, so the refused form sent nothing.
        assertEquals(3, server.store.list("todos").size());
    }

    /** A button of the screen showing the text, or null. */
    private static Button button(View v, String text) {
        // Depth-first search. A shown Button whose text matches is returned before its children
        // are looked at. A view that is not a ViewGroup fails the loop condition, so it ends the
        // search of that branch.
        if (v instanceof Button && text.equals(((Button) v).getText().toString()) && v.isShown()) {
            return (Button) v;
        }
        // The first match in child order wins, so when several buttons match, the earliest one in
        // the tree is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void overdueReminderIsCompletedFromReminderScreen() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(16);
        View decor = screen.getWindow().getDecorView();
        // Waits for a shown button labelled 1: the reminder badge for the single overdue item.
        TestServer.await(() -> Screens.texts(decor) != null && button(decor, "1") != null);
        button(decor, "1").performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The reminder activity is built from the intent the badge fired.
        TodoReminderActivity reminders = Robolectric.buildActivity(TodoReminderActivity.class, intent).setup().get();
        ListView list = reminders.findViewById(R.id.reminderList);
        assertTrue(Screens.texts(list).contains("Check unit test papers"));

        // Tapping the overdue row opens a confirmation dialog; its positive button completes the
        // item.
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the only reminder is completed, the list hides and the no-record message takes its
        // place.
        TestServer.await(() -> list.getVisibility() == View.GONE);
        assertEquals("COMPLETED", server.store.find("todos", "id", "1").get("status").getAsString());
        assertEquals(View.VISIBLE, reminders.findViewById(R.id.noRecordTextView).getVisibility());
    }

    @Test
    public void editedTodoKeepsItsStatus() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(16);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.todoList)).contains("Plan science fair"));
        ListView list = screen.findViewById(R.id.todoList);
        screen.findViewById(R.id.inprogress_tab).performClick();
        Screens.texts(list);
        // The first row of the in-progress tab belongs to record 1; its edit button opens the form
        // for that item.
        list.getChildAt(0).findViewById(R.id.todo_edit).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        AddTodoActivity edit = Robolectric.buildActivity(AddTodoActivity.class, intent).setup().get();
        EditText title = edit.findViewById(R.id.title_edittext);
        // The form opens prefilled with the item's current title.
        assertEquals("Check unit test papers", title.getText().toString());
        title.setText("Check and return unit test papers");
        shadowOf(edit).clickMenuItem(R.id.send);
        TestServer.await(edit::isFinishing);

        // Only the title changed, so the status and due date must come back from the save
        // unchanged.
        JsonObject stored = server.store.find("todos", "id", "1");
        assertEquals("Check and return unit test papers", stored.get("subject").getAsString());
        assertEquals("INPROCESS", stored.get("status").getAsString());
        assertEquals("2026-12-01", stored.get("due_date").getAsString());
    }

    @Test
    public void selectedTodoIsDeleted() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.open(16);
        TestServer.await(() -> Screens.texts(screen.findViewById(R.id.todoList)).contains("Plan science fair"));
        ListView list = screen.findViewById(R.id.todoList);
        // Checking row 0 starts the list's multi-choice action mode, which is what creates the
        // mode object read below.
        list.setItemChecked(0, true);
        // The list's contextual bar: its Delete item, as a tap on it reaches the list's listener.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        // Both fields are private to the framework class, so they have to be made accessible
        // before they can be read.
        mode.setAccessible(true);
        callback.setAccessible(true);
        ((AbsListView.MultiChoiceModeListener) callback.get(list)).onActionItemClicked((ActionMode) mode.get(list), new RoboMenuItem(R.id.item_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> !Screens.texts(list).contains("Plan science fair"));

        // The first row held record 2; deleting it leaves two of the three seeded records.
        assertEquals(null, server.store.find("todos", "id", "2"));
        assertEquals(2, server.store.list("todos").size());
    }
}

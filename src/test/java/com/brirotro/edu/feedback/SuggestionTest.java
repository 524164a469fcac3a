/*
 * Exercises the suggestion box through Robolectric against the test backend: a student adding a
 * suggestion, the input checks on the add screen, the admin reading a thread and replying, a
 * student refused someone else's suggestion, and a push notification opening one. Tests reach the
 * screens either from Screens.menu(17) or by building an activity from an intent with the
 * suggestion_id and suggestion_name extras. They then check toasts, activity results, the
 * clipboard text and the records in server.store. The push helper builds PushNotificationActivity
 * and hands back whatever intent it starts, for the caller to build next.
 */
package com.brirotro.edu.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.AddSuggestionActivity;
import com.brirotro.edu.activity.SuggestionDetailsActivity;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.skipsschool.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Suggestion box (menu 17): a student adds a suggestion; the admin reads one and replies. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {

    /**
     * Backend returned by TestServer.start; its store is read to check saved suggestions and
     * replies.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    /**
     * Fills the title and detail fields and sends through the send menu item; it returns the same
     * activity so a test can build and submit in one expression, and it can be called again on the
     * same screen after a refused attempt.
     */
    private static AddSuggestionActivity typeSuggestion(AddSuggestionActivity add, String title, String detail) {
        ((EditText) add.findViewById(R.id.suggestion_title_edittext)).setText(title);
        ((EditText) add.findViewById(R.id.suggestion_detail_edittext)).setText(detail);
        shadowOf(add).clickMenuItem(R.id.send);
        return add;
    }

    @Test
    public void studentAddsSuggestionFromTheList() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.menu(17);
        TextView empty = screen.findViewById(R.id.noRecordTextView);
        // The student's own list is empty at first, so the no-record text turning visible is the
        // sign that the screen has loaded.
        TestServer.await(() -> empty.getVisibility() == android.view.View.VISIBLE);

        screen.findViewById(R.id.add_suggestion).performClick();
        Intent intent = Screens.next(screen);
        assertEquals(AddSuggestionActivity.class.getName(), intent.getComponent().getClassName());
        AddSuggestionActivity add = typeSuggestion(Robolectric.buildActivity(AddSuggestionActivity.class, intent).setup().get(),
                "Library on Saturdays", "Please keep the library open on Saturday mornings.");

        // A successful save finishes the add screen with RESULT_OK and the suggestion_created
        // toast; the stored record carries the student's user id 201 and the detail as its
        // description.
        TestServer.await(add::isFinishing);
        assertEquals(add.getString(R.string.suggestion_created), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject stored = server.store.find("suggestions", "subject", "Library on Saturdays");
        assertEquals("201", stored.get("user_id").getAsString());
        assertEquals("Please keep the library open on Saturday mornings.", stored.get("description").getAsString());
    }

    @Test
    public void adminOpensSuggestionAndReplies() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(17);
        RecyclerView list = screen.findViewById(R.id.rv);
        // The admin sees both stored suggestions.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(list);
        Screens.row(list, "More sports periods").performClick();

        Intent intent = Screens.next(screen);
        // The suggestion id travels as a String extra, so getStringExtra is used; an int extra
        // would read as null here.
        assertEquals("9", intent.getStringExtra("suggestion_id"));
        SuggestionDetailsActivity details = Robolectric.buildActivity(SuggestionDetailsActivity.class, intent).setup().get();
        ListView thread = details.findViewById(R.id.suggestionDetailList);
        // The thread ListView gets its adapter only after loading, so the condition checks for
        // null before counting the two entries.
        TestServer.await(() -> thread.getAdapter() != null && thread.getAdapter().getCount() == 2);
        TextView poster = details.findViewById(R.id.suggestionPoster);
        // The poster line shows the poster's name followed by the role in brackets.
        assertEquals("Meera Sharma [Parent]", poster.getText().toString());
        assertEquals("More sports periods", ((TextView) details.findViewById(R.id.suggestion_title)).getText().toString());

        ((EditText) details.findViewById(R.id.reply_edittext)).setText("Approved from next term.");
        // A reply grows the thread to three entries, shows the reply toast and is stored with the
        // admin's user id 101 against suggestion 9.
        details.findViewById(R.id.buttonSend).performClick();
        TestServer.await(() -> thread.getAdapter().getCount() == 3);
        assertEquals(details.getString(R.string.successfull_suggestion_reply), ShadowToast.getTextOfLatestToast());
        JsonObject reply = server.store.find("suggestion_responses", "response_text", "Approved from next term.");
        assertEquals("101", reply.get("user_id").getAsString());
        assertEquals("9", reply.get("suggestion_id").getAsString());

        ListView header = details.findViewById(R.id.suggestionDetailList);
        // Long-pressing the first entry of the thread copies the suggestion to the clipboard, with
        // each label on its own line before its value.
        header.getChildAt(0).performLongClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) details.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Title:\nMore sports periods\nDetail:\nCould the children"));
        assertTrue(copied, copied.contains("Posted by:\nMeera Sharma [Parent]\nRiya Sharma [1] [5-A]"));
    }

    /** Only the poster and the suggestion staff may read a suggestion. */
    @Test
    public void studentCannotOpenAnotherUsersSuggestion() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SuggestionDetailsActivity.class)
                .putExtra("suggestion_id", "9").putExtra("suggestion_name", "More sports periods");
        SuggestionDetailsActivity details = Robolectric.buildActivity(SuggestionDetailsActivity.class, intent).setup().get();
        // The refused fetch shows only the error toast, and the footer that holds the reply box
        // stays hidden, so nothing can be sent.
        TestServer.await(() -> details.getString(R.string.error_suggestion_details).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(android.view.View.GONE, details.findViewById(R.id.footerLayout).getVisibility());
    }

    @Test
    public void emptyOrTooLongFieldsAreNotSent() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        AddSuggestionActivity add = Robolectric.buildActivity(AddSuggestionActivity.class).setup().get();
        // A title of a single space is refused like an empty one, an empty detail is refused next,
        // and a detail of 1001 characters is refused as too long; that string replaces every NUL
        // char of a new 1001-char array with 'a'.
        typeSuggestion(add, " ", "detail");
        assertEquals(add.getString(R.string.error_suggestion_add_title), ShadowToast.getTextOfLatestToast());
        typeSuggestion(add, "Title", "");
        assertEquals(add.getString(R.string.error_suggestion_add_detail), ShadowToast.getTextOfLatestToast());
        typeSuggestion(add, "Title", new String(new char[1001]).replace('\0', 'a'));
        assertEquals(add.getString(R.string.error_suggestion_long_detail), ShadowToast.getTextOfLatestToast());
        // None of the three attempts reaches the server: the store still holds only its two seeded
        // suggestions, and the screen stays open.
        assertEquals(2, server.store.list("suggestions").size());
        assertTrue(!add.isFinishing());
    }

    /** PushNotificationActivity tapped with the push's extras; the screen it starts. */
    static Intent push(String type, String masterId, String... extras) throws InterruptedException {
        Intent push = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.brirotro.edu.activity.PushNotificationActivity.class)
                .putExtra("pushNotificationType", type).putExtra("MASTER_ID", masterId);
        // Extras are read as key, value pairs; an odd count makes extras[i + 1] run past the end
        // and throw.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        // Only the intent the push activity starts is returned; the push screen itself is not
        // checked.
        return Screens.next(Robolectric.buildActivity(com.brirotro.edu.activity.PushNotificationActivity.class, push).setup().get());
    }

    @Test
    public void suggestionPushOpensItAndBackGoesToTheList() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        // The push carries MASTER_ID 101, the admin's user id in the store, and suggestion_id 9.
        Intent intent = push("suggestion", "101", "suggestion_id", "9");
        SuggestionDetailsActivity details = Robolectric.buildActivity(SuggestionDetailsActivity.class, intent).setup().get();
        ListView thread = details.findViewById(R.id.suggestionDetailList);
        TestServer.await(() -> thread.getAdapter() != null && thread.getAdapter().getCount() == 2);
        assertEquals("More sports periods", ((TextView) details.findViewById(R.id.suggestion_title)).getText().toString());

        // Back from a suggestion opened by a push starts SuperActivity on menu 17 with
        // showDashboard set.
        details.onBackPressed();
        Intent back = Screens.next(details);
        assertEquals(SuperActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(17, back.getIntExtra("menu_name", 0));
        assertTrue(back.getBooleanExtra("showDashboard", false));
    }
}

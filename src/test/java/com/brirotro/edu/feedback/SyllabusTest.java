/*
 * Covers the syllabus planner screens through Robolectric against the test backend, as a student,
 * a teacher, a parent and the admin. Student tests walk from the subject list to a subject's
 * topics, a topic's sub-topics and the subject's file list, and download a file. The admin tests
 * add, edit, delete and filter subjects through dialogs, popups and spinners. Private helpers
 * carry the shared steps: mathsTopics opens the Mathematics topic list, pick chooses a spinner
 * entry once its data has arrived, rowMenu picks an item from a row's edit popup, and dialogWith
 * finds the dialog that holds a given view. Results are checked both on screen and in the server's
 * store.
 */
package com.brirotro.edu.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brirotro.edu.TestServer;
import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.activity.SyllabusPlannerContentListActivity;
import com.brirotro.edu.activity.SyllabusPlannerTopicListActivity;
import com.brirotro.skipsschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Syllabus planner (menu 33): a student's subjects with their progress, one subject's topics, a
 * topic's sub-topics and the subject's files.
 */
@RunWith(RobolectricTestRunner.class)
public class SyllabusTest {

    /**
     * Backend returned by TestServer.start; its store is read to check added, edited and deleted
     * subjects.
     */
    private backend.BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void studentOpensTheTopicsOfASubject() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        // A student sees two subjects; the Mathematics row shows its teacher, class, lecture count
        // and progress percentage among its texts.
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 2);
        Screens.layout(subjects);
        List<String> maths = Screens.texts(Screens.row(subjects, "Mathematics"));
        assertTrue(maths.toString(), maths.containsAll(Arrays.asList("Vikram Iyer", "[5-A]", "Lecture: 40", "50.0%")));

        Screens.row(subjects, "Mathematics").performClick();
        Intent intent = Screens.next(screen);
        assertEquals(SyllabusPlannerTopicListActivity.class.getName(), intent.getComponent().getClassName());
        SyllabusPlannerTopicListActivity topics = Robolectric.buildActivity(SyllabusPlannerTopicListActivity.class, intent).setup().get();
        RecyclerView list = topics.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        Screens.layout(list);
        assertTrue(Screens.texts(Screens.row(list, "Fractions")).contains("COMPLETED"));
        assertTrue(Screens.texts(Screens.row(list, "Decimals")).contains("PROGRESS: 50.0%"));
        assertTrue(Screens.texts(Screens.row(list, "Geometry basics")).contains("TODO"));
    }

    /** The topic list of Mathematics, opened as the subject list does. */
    private static SyllabusPlannerTopicListActivity mathsTopics() throws Exception {
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 2);
        Screens.layout(subjects);
        Screens.row(subjects, "Mathematics").performClick();
        SyllabusPlannerTopicListActivity topics = Robolectric.buildActivity(SyllabusPlannerTopicListActivity.class, Screens.next(screen)).setup().get();
        RecyclerView list = topics.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        Screens.layout(list);
        return topics;
    }

    @Test
    public void studentOpensSubTopicsAndFiles() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SyllabusPlannerTopicListActivity topics = mathsTopics();
        Screens.row(topics.findViewById(R.id.rv), "Decimals").performClick();
        // A topic row opens another SyllabusPlannerTopicListActivity, this time listing the
        // topic's two sub-topics with their own status labels.
        SyllabusPlannerTopicListActivity subTopics = Robolectric.buildActivity(SyllabusPlannerTopicListActivity.class, Screens.next(topics)).setup().get();
        RecyclerView list = subTopics.findViewById(R.id.rv);
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        Screens.layout(list);
        assertTrue(Screens.texts(Screens.row(list, "Adding decimals")).contains("DELAY"));
        assertTrue(Screens.texts(Screens.row(list, "Place value of decimals")).contains("COMPLETED"));

        // The contents item is clicked on the topic list, not the sub-topic screen; Screens.next
        // has already consumed the sub-topic intent, so the next intent read is the file list's.
        assertTrue(shadowOf(topics).clickMenuItem(R.id.menuContents));
        Intent intent = Screens.next(topics);
        SyllabusPlannerContentListActivity files = Robolectric.buildActivity(SyllabusPlannerContentListActivity.class, intent).setup().get();
        RecyclerView fileList = files.findViewById(R.id.rv);
        TestServer.await(() -> fileList.getAdapter().getItemCount() == 1);
        Screens.layout(fileList);
        // The single file row shows its title, uploader and date.
        assertTrue(Screens.texts(fileList.getChildAt(0)).containsAll(Arrays.asList("Fractions worksheet", "Vikram Iyer", "2024-09-12")));
    }

    /** Tapping a subject's file downloads the stored file from the replacement. */
    @Test
    public void studentDownloadsASubjectFile() throws Exception {
        TestServer.signIn("gvhs.riya", "Riya@2024");
        SyllabusPlannerTopicListActivity topics = mathsTopics();
        assertTrue(shadowOf(topics).clickMenuItem(R.id.menuContents));
        SyllabusPlannerContentListActivity files = Robolectric.buildActivity(SyllabusPlannerContentListActivity.class, Screens.next(topics)).setup().get();
        RecyclerView fileList = files.findViewById(R.id.rv);
        TestServer.await(() -> fileList.getAdapter().getItemCount() == 1);
        Screens.layout(fileList);
        Screens.row(fileList, "Fractions worksheet").performClick();

        // Screens.queuedDownload refetches the last queued download with the app's AUTH header,
        // and its bytes must equal the stub file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/fractions_worksheet.pdf")), Screens.queuedDownload(files));
    }

    /** A teacher's list holds the subjects they teach, in every class. */
    @Test
    public void teacherSeesTheSubjectsTheyTeach() throws Exception {
        TestServer.signIn("gvhs.vikram", "Teach@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        // A teacher gets three subjects across classes, one of them in class 7-B with no progress
        // yet, and the faculty spinner stays hidden for a teacher.
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 3);
        Screens.layout(subjects);
        assertTrue(Screens.texts(Screens.row(subjects, "English")).containsAll(Arrays.asList("[7-B]", "Lecture: 35", "0.0%")));
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.facultySpinner).getVisibility());
    }

    /** Picks the entry of the dialog's spinner once the spinner holds it, as a user does. */
    private static void pick(android.app.Dialog dialog, int id, String entry) throws InterruptedException {
        // Dialogs are searched from their window's decor view, so the same search serves dialogs
        // and activity screens.
        pick(dialog.getWindow().getDecorView(), id, entry);
    }

    /** Picks the entry of the spinner under root once it holds it. */
    private static void pick(View root, int id, String entry) throws InterruptedException {
        android.widget.Spinner spinner = root.findViewById(id);
        // The condition is retried until the spinner holds the entry, because its items are filled
        // after a fetch; map items are compared by their name value, and other items by
        // String.valueOf.
        TestServer.await(() -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                Object item = spinner.getItemAtPosition(i);
                if (entry.equals(String.valueOf(item instanceof java.util.Map ? ((java.util.Map<?, ?>) item).get("name") : item))) {
                    // setSelection(int) runs the listener itself besides the layout's notification
                    // (a second fetch whose reply would reset the next spinner).
                    spinner.setSelection(i, false);
                    // Measuring and laying out the root gives the spinner the layout pass in which
                    // it reports the new selection to its listener.
                    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                    root.layout(0, 0, 1080, 1920);
                    return true;
                }
            }
            return false;
        });
        // Idling the main looper runs work the listener queued before the caller picks the next
        // spinner.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The admin's subject list (every class), laid out. */
    private static RecyclerView adminSubjects(SuperActivity screen) throws InterruptedException {
        RecyclerView subjects = screen.findViewById(R.id.rv);
        // The admin sees all three subjects; the list is laid out before it is returned so rows
        // can be found.
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 3);
        Screens.layout(subjects);
        return subjects;
    }

    /** The row's edit icon, then the popup's item with the title. */
    private static void rowMenu(RecyclerView subjects, String subject, int title) {
        Screens.row(subjects, subject).findViewById(R.id.ivEdit).performClick();
        // The row's edit icon opens a popup; the looper is idled so the popup is shown before
        // Robolectric's latest popup is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list is looked up by android.R.id.list first, and otherwise by searching its
        // views for the first ListView.
        android.widget.ListView items = (android.widget.ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : findList(popup.getContentView());
        // The item's position is the index of its title among the list's visible texts, which
        // matches only while each item shows one text.
        int position = Screens.texts(items).indexOf(subjects.getContext().getString(title));
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView at or under the view, or null when there
     * is none.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown dialog holding the view. */
    private static android.app.Dialog dialogWith(int id) {
        // Dialogs shown earlier and then dismissed are still listed, so only those still showing
        // count; the first one holding the view wins, and finding none fails the test.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    @Test
    public void adminAddsASubject() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(33);
        adminSubjects(screen);
        screen.findViewById(R.id.add_work).performClick();
        // The add button opens the dialog; class, division, subject and teacher are picked in that
        // order, because each pick can refill the spinner after it.
        android.app.Dialog dialog = dialogWith(R.id.btnAdd);
        pick(dialog, R.id.standardSpinner, "5");
        pick(dialog, R.id.divisionSpinner, "B");
        pick(dialog, R.id.spinnerSubject, "Mathematics");
        pick(dialog, R.id.spinnerTeacher, "Vikram Iyer");
        ((android.widget.EditText) dialog.findViewById(R.id.etLectureCount)).setText("20");
        dialog.findViewById(R.id.btnAdd).performClick();

        // The store grows from three to four subjects; the new one is the last entry and stores
        // the picked subject and teacher as ids 1 and 102, with 20 lectures.
        TestServer.await(() -> server.store.list("syllabus_subjects").size() == 4);
        com.google.gson.JsonObject added = server.store.list("syllabus_subjects").get(3).getAsJsonObject();
        assertEquals(Arrays.asList("5", "B", "1", "102", "20"), Arrays.asList(added.get("standard").getAsString(), added.get("division").getAsString(),
                added.get("subject_id").getAsString(), added.get("staff_id").getAsString(), added.get("lecture").getAsString()));
        RecyclerView subjects = screen.findViewById(R.id.rv);
        // The screen's list also shows the fourth subject once it reloads.
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 4);
    }

    @Test
    public void adminEditsASubjectsLectures() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = adminSubjects(screen);
        // Edit is chosen from the Science row's popup; the subject and teacher are picked again
        // before the lecture count is changed to 45.
        rowMenu(subjects, "Science", R.string.syllabus_menu_edit);
        android.app.Dialog dialog = dialogWith(R.id.btnAdd);
        pick(dialog, R.id.spinnerSubject, "Science");
        pick(dialog, R.id.spinnerTeacher, "Vikram Iyer");
        ((android.widget.EditText) dialog.findViewById(R.id.etLectureCount)).setText("45");
        dialog.findViewById(R.id.btnAdd).performClick();

        // The dialog closing marks the save; stored record 2 then holds 45 lectures, and the row
        // shows the new count after layout.
        TestServer.await(() -> !dialog.isShowing());
        assertEquals(45, server.store.find("syllabus_subjects", "id", "2").get("lecture").getAsInt());
        Screens.layout(subjects);
        assertTrue(Screens.texts(Screens.row(subjects, "Science")).contains("Lecture: 45"));
    }

    @Test
    public void adminDeletesASubjectWithItsTopics() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = adminSubjects(screen);
        // The delete item asks for confirmation in an AlertDialog, and its positive button
        // confirms.
        rowMenu(subjects, "Mathematics", R.string.syllabus_menu_delete);
        ((android.support.v7.app.AlertDialog) dialogWith(android.R.id.button1)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Deleting subject 1 also removes its topics and leaves no contents at all in the store.
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 2);
        assertEquals(null, server.store.find("syllabus_subjects", "id", "1"));
        assertEquals(null, server.store.find("syllabus_topics", "syllabus_subject_id", "1"));
        assertEquals(0, server.store.list("syllabus_contents").size());
    }

    /** The filter's class and search narrow the admin's list. */
    @Test
    public void adminFiltersTheSubjectsByClass() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = adminSubjects(screen);
        // The filter controls are on the screen itself, so their spinners are looked up from the
        // activity's decor view; class 7-B then leaves one subject, English, after search.
        shadowOf(screen).clickMenuItem(R.id.menuFilter);
        pick(screen.getWindow().getDecorView(), R.id.standardSpinner, "7");
        pick(screen.getWindow().getDecorView(), R.id.divisionSpinner, "B");
        screen.findViewById(R.id.btnSearch).performClick();
        TestServer.await(() -> subjects.getAdapter().getItemCount() == 1);
        Screens.layout(subjects);
        assertTrue(Screens.texts(subjects).contains("English"));
    }

    @Test
    public void parentOpensAChildsSyllabusFromTheChildList() throws Exception {
        TestServer.signIn("gvhs.meera", "Parent@2024");
        SuperActivity screen = Screens.menu(33);
        android.widget.ListView children = screen.findViewById(R.id.child_listview);
        // A parent first sees a list of two children; the ListView is measured and laid out by
        // hand so its row views exist.
        TestServer.await(() -> children.getAdapter() != null && children.getAdapter().getCount() == 2);
        children.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        children.layout(0, 0, 1080, 1920);
        // The row whose student_id text is 201 is picked, so the test does not depend on the order
        // of the children.
        int riya = ((android.widget.TextView) children.getChildAt(0).findViewById(R.id.student_id)).getText().toString().trim().equals("201") ? 0 : 1;
        children.performItemClick(children.getChildAt(riya), riya, riya);
        // The subject list replaces the child list on the same screen, so the condition checks
        // that the RecyclerView and its adapter exist before counting two subjects.
        TestServer.await(() -> screen.findViewById(R.id.rv) != null && ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter() != null
                && ((RecyclerView) screen.findViewById(R.id.rv)).getAdapter().getItemCount() == 2);
        RecyclerView subjects = screen.findViewById(R.id.rv);
        Screens.layout(subjects);
        assertTrue(Screens.texts(subjects).containsAll(Arrays.asList("Mathematics", "Science")));
    }

    /** Saving an edit with the teacher left at "Select Teacher" shows the row without a faculty. */
    @Test
    public void adminEditsASubjectAndRemovesItsTeacher() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(33);
        RecyclerView subjects = adminSubjects(screen);
        rowMenu(subjects, "Science", R.string.syllabus_menu_edit);
        android.app.Dialog dialog = dialogWith(R.id.btnAdd);
        pick(dialog, R.id.spinnerSubject, "Science");
        pick(dialog, R.id.spinnerTeacher, "Vikram Iyer");
        // The teacher is first set to a real entry and then back to the Select Teacher
        // placeholder, so the listener sees a change to the placeholder; saving then stores an
        // empty staff_id, and the row shows no placeholder text.
        pick(dialog, R.id.spinnerTeacher, "Select Teacher");
        dialog.findViewById(R.id.btnAdd).performClick();

        TestServer.await(() -> !dialog.isShowing());
        assertEquals("", server.store.find("syllabus_subjects", "id", "2").get("staff_id").getAsString());
        Screens.layout(subjects);
        assertTrue(!Screens.texts(Screens.row(subjects, "Science")).contains("Select Teacher"));
    }

    /** Opening the add dialog leaves the filter's subject list as it was. */
    @Test
    public void addDialogKeepsTheFilterSubjects() throws Exception {
        TestServer.signIn("gvhs.admin", "Admin@2024");
        SuperActivity screen = Screens.menu(33);
        adminSubjects(screen);
        android.widget.Spinner filterSubjects = screen.findViewById(R.id.subjectSpinner);
        // The filter's subject spinner is counted once it holds more than one entry; the add
        // dialog then loads its own subject spinner, and after it is dismissed the filter spinner
        // must still hold the same count.
        TestServer.await(() -> filterSubjects.getCount() > 1);
        int count = filterSubjects.getCount();
        screen.findViewById(R.id.add_work).performClick();
        android.app.Dialog dialog = dialogWith(R.id.btnAdd);
        android.widget.Spinner dialogSubjects = dialog.findViewById(R.id.spinnerSubject);
        TestServer.await(() -> dialogSubjects.getCount() > 1);
        dialog.dismiss();
        assertEquals(count, filterSubjects.getCount());
    }
}

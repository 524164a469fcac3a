/*
 * Keeps a device-local SQLite copy of accounts, children, exams, results, notifications,
 * announcements and quiz data, mapping cursor rows to and from the app's beans. Methods generally
 * fetch a handle from the helper into the shared database field, run their query or write, and
 * call helper.close() rather than keeping a handle open between calls. The user_is_login flag
 * marks the active account: resetLoginState clears it on every row before saveUser,
 * setUserLoggedIn, activateFirstUser or deleteUserByMasterUid sets it again, and getLoggedInUser
 * reads it. Notification and announcement types are stored as names by index and read back into
 * the same indexes.
 */
package com.brirotro.edu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import com.brirotro.edu.beans.Announcement;
import com.brirotro.edu.beans.DrawerMenuItem;
import com.brirotro.edu.beans.DueDateStatus;
import com.brirotro.edu.beans.ExamResult2;
import com.brirotro.edu.beans.Notice;
import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.beans.Question;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.edu.beans.ScoreItem;
import com.brirotro.edu.beans.StudentBean;
import com.brirotro.edu.beans.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class EduDatabase {

    /**
     * Supplies the database handles; methods call close() on it when they finish, and the next
     * call asks it for a handle again.
     */
    private final MySQLiteHelper helper;
    /**
     * Handle shared by all methods and overwritten at the start of each; resetLoginState also
     * reassigns it to a writable handle, so a caller that keeps using database afterwards, such as
     * deleteUserByMasterUid, writes through that handle.
     */
    private SQLiteDatabase database;
    /**
     * Projection for the children queries in getChildren, getChild and hasChild; the transport
     * columns are left out and read by their own queries.
     */
    private final String[] childrenColumns = {"_id", "parent_userid", "children_userid", "children_name", "children_username"};
    /**
     * Projection for getNotifications; names carry the notication_ spelling used by the table, and
     * a column read by name there must appear here, since getColumnIndex returns -1 for a column
     * not in the projection.
     */
    private final String[] notificationColumns = {
            "_id", "notication_userid", "notication_id", "notication_name", "notication_type", "notication_date", "notication_type", "notication_forward_id", "notication_read"
    };
    /**
     * Projection shared by getExams, getExamDetails and getExamName; every column they read by
     * name must be listed here.
     */
    private final String[] examColumns = {"_id", "exam_userid", "exam_id", "exam_name", "exam_standard", "exam_details"};
    /**
     * Projection shared by getResults and the single-field lookups by result_id.
     */
    private final String[] resultColumns = {"_id", "result_userid", "result_student_name", "result_id", "result_name", "result_date", "result_detail", "result_std_div"};

    /**
     * Only builds the helper; no database handle is taken until a method runs.
     */
    public EduDatabase(Context context) {
        helper = new MySQLiteHelper(context);
    }

    /**
     * Clears user_is_login on every row of users, since the update has no where clause, leaving no
     * account active until the caller flags one. It leaves database pointing at a writable handle
     * and does not close the helper, so the caller's own close covers it.
     */
    private void resetLoginState() {
        ContentValues v = new ContentValues();
        v.put("user_is_login", 0);
        database = helper.getWritableDb();
        database.update("users", v, null, null);
    }

    /**
     * Adds one parent-child link row and returns true whatever insert reports;
     * SQLiteDatabase.insert signals failure by returning -1 rather than throwing.
     */
    public boolean insertChild(String parentId, String userId, String userName, String userUsername) {
        database = helper.getWritableDb();
        ContentValues v = new ContentValues();
        v.put("parent_userid", parentId);
        v.put("children_userid", userId);
        v.put("children_name", userName);
        v.put("children_username", userUsername);
        database.insert("children", null, v);
        helper.close();
        return true;
    }

    /**
     * Returns every account whose user_type is exactly faculty or staff; the comparison is
     * case-sensitive, and an empty list comes back when nothing matches.
     */
    public List<UserInfo> getFacultyAndStaffUsers() {

        List<UserInfo> users = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor c = database.query("users", null, "user_type=? OR user_type=?", new String[]{"faculty", "staff"}, null, null, null);

        if (c != null) {

            UserInfo user;

            if (c.moveToFirst()) {
                do {
                    // Integer flags become booleans by comparing with 1, so a stored 1 gives true
                    // and 0 or any other value gives false.
                    user = new UserInfo(c.getString(c.getColumnIndexOrThrow("user_token")),
                            c.getString(c.getColumnIndexOrThrow("user_master_uid")),
                            c.getString(c.getColumnIndexOrThrow("user_name")),
                            c.getString(c.getColumnIndexOrThrow("user_type")),
                            c.getString(c.getColumnIndexOrThrow("user_attendance_type")),
                            c.getString(c.getColumnIndexOrThrow("user_school_id")),
                            c.getString(c.getColumnIndexOrThrow("user_school_code")),
                            c.getString(c.getColumnIndexOrThrow("user_school_name")),
                            c.getString(c.getColumnIndexOrThrow("user_school_logo_url")),
                            c.getInt(c.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                            c.getString(c.getColumnIndexOrThrow("user_access_rights")),
                            c.getInt(c.getColumnIndexOrThrow("show_remove_ads_option")) == 1);
                    users.add(user);
                } while (c.moveToNext());
            }

            c.close();

            helper.close();
        }

        return users;
    }

    /**
     * Same row mapping as getFacultyAndStaffUsers but with no filter, returning every stored
     * account in the table's unspecified order.
     */
    public ArrayList<UserInfo> getAllUsers() {

        ArrayList<UserInfo> users = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor c = database.query("users", null, null, null, null, null, null);

        if (c != null) {

            UserInfo user;

            if (c.moveToFirst()) {
                do {
                    user = new UserInfo(c.getString(c.getColumnIndexOrThrow("user_token")),
                            c.getString(c.getColumnIndexOrThrow("user_master_uid")),
                            c.getString(c.getColumnIndexOrThrow("user_name")),
                            c.getString(c.getColumnIndexOrThrow("user_type")),
                            c.getString(c.getColumnIndexOrThrow("user_attendance_type")),
                            c.getString(c.getColumnIndexOrThrow("user_school_id")),
                            c.getString(c.getColumnIndexOrThrow("user_school_code")),
                            c.getString(c.getColumnIndexOrThrow("user_school_name")),
                            c.getString(c.getColumnIndexOrThrow("user_school_logo_url")),
                            c.getInt(c.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                            c.getString(c.getColumnIndexOrThrow("user_access_rights")),
                            c.getInt(c.getColumnIndexOrThrow("show_remove_ads_option")) == 1);
                    users.add(user);
                } while (c.moveToNext());
            }

            c.close();

            helper.close();
        }

        return users;
    }

    /**
     * Builds drawer entries for accounts whose user_is_login is 0, carrying display name, school
     * name and master uid; the two numeric arguments are fixed for every entry.
     */
    public List<DrawerMenuItem> getLoggedOutUsers() {
        List<DrawerMenuItem> users = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor c = database.query("users", null, "user_is_login=?", new String[]{"0"}, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                do {
                    users.add(new DrawerMenuItem(
                            -1,
                            c.getString(c.getColumnIndexOrThrow("user_name")),
                            0,
                            c.getString(c.getColumnIndexOrThrow("user_school_name")),
                            c.getString(c.getColumnIndexOrThrow("user_master_uid"))
                    ));
                } while (c.moveToNext());
            }

            c.close();

        }

        helper.close();

        return users;
    }

    /**
     * Logs everyone out, then logs in whichever row the unordered query returns first. On an empty
     * table nobody is logged in.
     */
    public boolean activateFirstUser() {
        // Clearing first means only rows with the master uid picked below end up flagged.
        resetLoginState();
        database = helper.getWritableDb();
        Cursor c = database.query("users", null, null, null, null, null, null);
        // Only the first row is read; with no rows the reset above still stands and the method
        // still returns true.
        if (c.moveToFirst()) {
            String masterID = c.getString(c.getColumnIndexOrThrow("user_master_uid"));
            ContentValues v = new ContentValues();
            v.put("user_is_login", 1);
            database.update("users", v, "user_master_uid=?", new String[]{masterID});
        }
        c.close();
        helper.close();
        return true;
    }

    /**
     * Removes every account row with this token without flagging another account, so deleting the
     * flagged row can leave getLoggedInUser returning null.
     */
    public void deleteUserByToken(String userToken) {
        database = helper.getWritableDb();
        database.delete("users", "user_token=?", new String[]{userToken});
        helper.close();
    }

    /**
     * Lists all children linked to the parent in unspecified order; an unknown parent gives an
     * empty list.
     */
    public ArrayList<StudentBean> getChildren(String parentId) {

        ArrayList<StudentBean> students = new ArrayList<>();

        database = helper.getReadableDatabase();
        // String.valueOf on a null parentId yields the text null, so a null argument matches rows
        // whose parent_userid is that text rather than throwing.
        Cursor cursor = database.query("children",
                childrenColumns,
                "parent_userid = ?",
                new String[]{String.valueOf(parentId)},
                null,
                null,
                null);

        StudentBean student;

        if (cursor.moveToFirst()) {

            do {
                student = new StudentBean(
                        cursor.getString(cursor.getColumnIndex("children_userid")),
                        cursor.getString(cursor.getColumnIndex("children_name")),
                        cursor.getString(cursor.getColumnIndex("children_username"))
                );
                students.add(student);
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return students;

    }

    /**
     * Returns the user's exams with the highest exam_id first; each row becomes a DueDateStatus
     * filled through its setters.
     */
    public ArrayList<DueDateStatus> getExams(String userId) {

        ArrayList<DueDateStatus> exams = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "exams",
                examColumns,
                "exam_userid = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                "exam_id DESC");

        DueDateStatus exam;

        if (cursor.moveToFirst()) {
            do {
                exam = new DueDateStatus();
                // The stored user id is passed through onJsonReceived, and the exam id is passed
                // to setExamId.
                exam.onJsonReceived(cursor.getString(cursor.getColumnIndex("exam_userid")));
                exam.setExamId(cursor.getInt(cursor.getColumnIndex("exam_id")));
                exam.setName(cursor.getString(cursor.getColumnIndex("exam_name")));
                exam.setStdDiv(cursor.getString(cursor.getColumnIndex("exam_standard")));
                exam.setDetails(cursor.getString(cursor.getColumnIndex("exam_details")));
                exams.add(exam);
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return exams;
    }

    /**
     * Returns the user's stored notifications ordered by notication_id descending, turning each
     * stored type name back into the index saveNotifications wrote.
     */
    public ArrayList<Notification> getNotifications(String userId) {

        ArrayList<Notification> notifications = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "notifications",
                notificationColumns,
                "notication_userid = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                "notication_id DESC");

        Notification notification;

        int type;
        String typeStr;

        if (cursor.moveToFirst()) {
            do {

                // Lower-casing lets a stored name such as FEES map like fees, giving 4; any name
                // outside the switch falls to 0, the index of announcement in saveNotifications.
                typeStr = cursor.getString(cursor.getColumnIndex("notication_type")).toLowerCase();

                // index into the type names used by saveNotifications
                switch (typeStr) {
                    case "fees":
                        type = 4;
                        break;
                    case "result":
                        type = 1;
                        break;
                    case "exam":
                        type = 2;
                        break;
                    case "attendance":
                        type = 3;
                        break;
                    case "placement":
                        type = 5;
                        break;
                    case "syllabus_planner":
                        type = 6;
                        break;
                    default:
                        type = 0;
                        break;
                }

                // Every backslash is stripped from the title, because the regex written as four
                // backslashes in source matches one literal backslash; a stored Result\'s becomes
                // Result's.
                notification = new Notification(
                        0,
                        cursor.getInt(cursor.getColumnIndex("notication_id")),
                        cursor.getString(cursor.getColumnIndex("notication_name")).replaceAll("\\\\", ""),
                        cursor.getString(cursor.getColumnIndex("notication_date")),
                        type,
                        cursor.getString(cursor.getColumnIndex("notication_forward_id")),
                        cursor.getString(cursor.getColumnIndex("notication_read"))
                );
                notifications.add(notification);
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return notifications;

    }

    /**
     * Returns the user's results with the highest result_id first, copying id, name, detail and
     * result_std_div into ExamResult2 fields.
     */
    public ArrayList<ExamResult2> getResults(String userId) {

        ArrayList<ExamResult2> results = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "results",
                resultColumns,
                "result_userid = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                "result_id DESC");

        ExamResult2 result;

        if (cursor.moveToFirst()) {

            do {
                result = new ExamResult2();
                cursor.getString(cursor.getColumnIndex("result_userid"));
                result.resultId = cursor.getInt(cursor.getColumnIndex("result_id"));
                result.examName = cursor.getString(cursor.getColumnIndex("result_name"));
                result.details = cursor.getString(cursor.getColumnIndex("result_detail"));
                result.stdDiv = cursor.getString(cursor.getColumnIndex("result_std_div"));
                results.add(result);
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return results;
    }

    /**
     * Works like getNotifications for announcements: highest announcement_id first, every column
     * fetched, and the stored usertype name turned back into the index saveAnnouncements wrote.
     */
    public ArrayList<Announcement> getAnnouncements(String userId) {

        ArrayList<Announcement> announcements = new ArrayList<>();

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "announcements",
                null,
                "announcement_userid = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                "announcement_id DESC");

        Announcement announcement;

        int type;
        String typeStr;

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {

                    // Lower-casing makes the match case-insensitive, so a stored Faculty_Birthday
                    // still gives 5.
                    typeStr = cursor.getString(cursor.getColumnIndex("announcement_usertype")).toLowerCase();

                    // index into the type names used by saveAnnouncements
                    switch (typeStr) {
                        case "staff":
                            type = 1;
                            break;
                        case "faculty":
                            type = 2;
                            break;
                        case "system":
                            type = 3;
                            break;
                        case "birthday":
                            type = 4;
                            break;
                        case "faculty_birthday":
                            type = 5;
                            break;
                        default:
                            // admin and unknown types
                            type = 0;
                            break;
                    }

                    announcement = new Announcement(
                            0,
                            cursor.getInt(cursor.getColumnIndex("announcement_id")),
                            cursor.getString(cursor.getColumnIndex("announcement_name")),
                            type,
                            cursor.getString(cursor.getColumnIndex("announcement_time")),
                            cursor.getString(cursor.getColumnIndex("announcement_sender"))
                    );
                    announcements.add(announcement);
                } while (cursor.moveToNext());
            }

            cursor.close();

        }


        helper.close();

        return announcements;
    }

    /**
     * Returns exam_details of the exam with this id across all users; if several rows share the id
     * the loop keeps the last one, and with none the empty string comes back.
     */
    public String getExamDetails(String examId) {

        String json = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "exams",
                examColumns,
                "exam_id = ?",
                new String[]{String.valueOf(examId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                json = cursor.getString(cursor.getColumnIndex("exam_details"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return json;
    }

    /**
     * Same lookup as getExamDetails, returning exam_name, or the empty string when nothing
     * matches.
     */
    public String getExamName(String examId) {

        String result = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "exams",
                examColumns,
                "exam_id = ?",
                new String[]{String.valueOf(examId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(cursor.getColumnIndex("exam_name"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return result;

    }

    /**
     * Looks up result_detail by result_id across all users; the last matching row wins and no
     * match gives the empty string.
     */
    public String getResultDetail(String resultId) {

        String json = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "results",
                resultColumns,
                "result_id = ?",
                new String[]{String.valueOf(resultId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                json = cursor.getString(cursor.getColumnIndex("result_detail"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return json;
    }

    /**
     * Same lookup as getResultDetail, returning result_date.
     */
    public String getResultDate(String resultId) {

        String result = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "results",
                resultColumns,
                "result_id = ?",
                new String[]{String.valueOf(resultId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(cursor.getColumnIndex("result_date"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return result;
    }

    /**
     * Same lookup as getResultDetail, returning result_name.
     */
    public String getResultName(String resultId) {

        String result = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "results",
                resultColumns,
                "result_id = ?",
                new String[]{String.valueOf(resultId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(cursor.getColumnIndex("result_name"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return result;

    }

    /**
     * Same lookup as getResultDetail, returning result_student_name.
     */
    public String getResultStudentName(String resultId) {

        String result = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "results",
                resultColumns,
                "result_id = ?",
                new String[]{String.valueOf(resultId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(cursor.getColumnIndex("result_student_name"));
            } while (cursor.moveToNext());
        }

        cursor.close();

        helper.close();

        return result;

    }

    /**
     * Returns one child of the parent, taken from the last row the cursor visits, or null when the
     * parent has none; with several children only that last one is kept.
     */
    public StudentBean getChild(String parentId) {

        StudentBean student = null;

        database = helper.getReadableDatabase();
        Cursor cursor = database.query("children",
                childrenColumns,
                "parent_userid = ?",
                new String[]{String.valueOf(parentId)},
                null,
                null,
                null);


        if (cursor.moveToFirst()) {

            do {
                student = new StudentBean(
                        cursor.getString(cursor.getColumnIndex("children_userid")),
                        cursor.getString(cursor.getColumnIndex("children_name")),
                        cursor.getString(cursor.getColumnIndex("children_username"))
                );
            } while (cursor.moveToNext());
        }

        // The count must be read before close, since a closed cursor can no longer be queried.
        int c = cursor.getCount();

        cursor.close();

        helper.close();

        if (c == 0) return null;

        return student;

    }

    /**
     * Reads the driver text that updateChildTransport wrote for this child user id, from the first
     * matching row; no row gives the empty string.
     */
    public String getChildTransportDriverDetail(String userId) {

        String driver = "";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query("children",
                new String[]{"children_transportation_driver_detail"},
                "children_userid = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            driver = cursor.getString(cursor.getColumnIndex("children_transportation_driver_detail"));
        }

        cursor.close();
        helper.close();

        return driver;
    }

    /**
     * Reads the pickup points of the first matching child row. With no row the default is the text
     * of an empty JSON array; a row whose column is null returns null instead.
     */
    public String getChildPickupPoints(String userId) {

        String points = "[]";

        database = helper.getReadableDatabase();
        Cursor cursor = database.query("children",
                new String[]{"children_transportation_pickup_points"},
                "children_userid = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                null);

        if (cursor.moveToFirst()) {
            points = cursor.getString(cursor.getColumnIndex("children_transportation_pickup_points"));
        }

        cursor.close();
        helper.close();

        return points;
    }

    /**
     * Returns the first account row with this master uid, or null when there is none.
     */
    public UserInfo getUserByMasterUid(String masterUid) {
        UserInfo user = null;

        database = helper.getReadableDatabase();
        Cursor c = database.query("users", null, "user_master_uid=?", new String[]{masterUid}, null, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {

                user = new UserInfo(c.getString(c.getColumnIndexOrThrow("user_token")),
                        c.getString(c.getColumnIndexOrThrow("user_master_uid")),
                        c.getString(c.getColumnIndexOrThrow("user_name")),
                        c.getString(c.getColumnIndexOrThrow("user_type")),
                        c.getString(c.getColumnIndexOrThrow("user_attendance_type")),
                        c.getString(c.getColumnIndexOrThrow("user_school_id")),
                        c.getString(c.getColumnIndexOrThrow("user_school_code")),
                        c.getString(c.getColumnIndexOrThrow("user_school_name")),
                        c.getString(c.getColumnIndexOrThrow("user_school_logo_url")),
                        c.getInt(c.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                        c.getString(c.getColumnIndexOrThrow("user_access_rights")),
                        c.getInt(c.getColumnIndexOrThrow("show_remove_ads_option")) == 1);

            }

            c.close();

            helper.close();
        }

        return user;
    }

    /**
     * Clears every flag through resetLoginState and then flags rows with this master uid; it
     * returns true even when no row matches, which leaves no account logged in.
     */
    public boolean setUserLoggedIn(String masterUid) {
        resetLoginState();
        ContentValues v = new ContentValues();
        v.put("user_is_login", 1);
        database = helper.getWritableDb();
        database.update("users", v, "user_master_uid=?", new String[]{masterUid});
        helper.close();
        return true;
    }

    /**
     * Returns the master uid of the account that becomes logged in, or null when no accounts
     * remain. The others are cleared before the remaining row is flagged.
     */
    public String deleteUserByMasterUid(String masterUid) {
        database = helper.getWritableDb();
        database.delete("users", "user_master_uid=?", new String[]{masterUid});

        String firstMasterUid = null;

        // The next active account is whichever row the unordered query yields first, as in
        // activateFirstUser.
        Cursor c = database.query("users", null, null, null, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                firstMasterUid = c.getString(c.getColumnIndexOrThrow("user_master_uid"));
            }

            c.close();
        }

        // With an empty table there is nothing to flag, so no reset runs and null is returned.
        if (firstMasterUid != null) {

            resetLoginState();
            ContentValues v = new ContentValues();
            v.put("user_is_login", "1");
            database.update("users", v, "user_master_uid=?", new String[]{firstMasterUid});
        }

        helper.close();

        return firstMasterUid;
    }

    /**
     * Stores new notifications for the user inside one transaction; an empty list returns false
     * before the database is opened, otherwise the result is true.
     */
    public boolean saveNotifications(String userId, ArrayList<Notification> notifications) {
        if (notifications.size() == 0)
            return false;
        // The stored name is types[notification.type], so type must lie between 0 and 6;
        // getNotifications maps the names back, e.g. type 4 is saved as fees and read back as 4.
        String[] types = {"announcement", "result", "exam", "attendance", "fees", "placement", "syllabus_planner"};
        database = helper.getWritableDb();
        database.beginTransaction();
        for (Notification notification : notifications) {
            // Entries with isAd equal to 1 are never stored.
            if (notification.isAd == 1)
                continue;

            // Existence is checked by notication_id alone, without the user id, so an id already
            // stored under any user is skipped rather than duplicated or updated; the read flag of
            // a stored row is not refreshed here.
            Cursor c = database.rawQuery("SELECT * FROM notifications WHERE notication_id = ? LIMIT 1",
                    new String[]{String.valueOf(notification.notificationId)});
            if (c.getCount() > 0) {
                c.close();
                continue;
            } else {
                c.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("notication_userid", userId);
            cv.put("notication_id", notification.notificationId);
            cv.put("notication_name", notification.title);
            cv.put("notication_type", types[notification.type]);
            cv.put("notication_date", notification.notifDate);
            cv.put("notication_forward_id", notification.target);
            cv.put("notication_read", notification.notifIsRead);
            database.insert("notifications", null, cv);
        }
        // Marking the transaction successful before ending it commits every insert together;
        // ending it without this call would roll them all back.
        database.setTransactionSuccessful();
        database.endTransaction();
        helper.close();
        return true;
    }

    /**
     * Deletes every result row of the user.
     */
    public void deleteResultsByUser(String userId) {
        database = helper.getWritableDb();
        database.delete("results", "result_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();
    }

    /**
     * Replaces user_access_rights on rows with this master uid; updateAccessRightsByToken does the
     * same keyed by token.
     */
    public void updateAccessRightsByMasterUid(String id, String accessRights) {
        ContentValues values = new ContentValues();
        values.put("user_access_rights", accessRights);
        database = helper.getWritableDb();
        database.update("users", values, "user_master_uid = ?", new String[]{id});
        helper.close();
    }

    /**
     * Returns the live score of a sub-category: the sum of score over its questions with is_synced
     * -1, plus the score stored on the sub-category row by saveQuizCategories and
     * saveQuizQuestions.
     */
    public double getQuizScoreTotal(int subCategoryId) {
        double score = 0;
        database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT SUM(score) FROM quiz_questions WHERE sc_id=? AND is_synced=?",
                new String[]{String.valueOf(subCategoryId), String.valueOf(-1)});

        // SUM over no rows yields NULL, which getDouble reads as 0, so a sub-category without
        // unsynced questions contributes only its stored score; unsynced scores 1.0 and 2.0 with a
        // stored 4.5 give 7.5.
        if (c.moveToFirst()) {
            score = c.getDouble(0);
        }

        c.close();

        Cursor d = database.rawQuery("SELECT score FROM quiz_sub_category WHERE _id=?",
                new String[]{String.valueOf(subCategoryId)});

        // A missing sub-category row adds nothing, so the result is just the question sum.
        if (d.moveToFirst()) {
            score += d.getDouble(0);
        }

        d.close();
        helper.close();

        return score;
    }

    /**
     * Deletes notifications whose notication_userid equals the argument.
     */
    public void deleteNotificationsByUser(String userToken) {

        database = helper.getWritableDb();
        database.delete("notifications", "notication_userid = ?", new String[]{String.valueOf(userToken)});
        helper.close();
    }

    /**
     * Builds the user's quiz tree: one Quiz per category holding a ScoreItem per sub-category,
     * each score computed as in getQuizScoreTotal. The beans carry server api_id values, while the
     * local _id only links categories to sub-categories and sub-categories to questions.
     */
    public List<Quiz> getQuizCategories(int userId) {

        List<Quiz> list = new ArrayList<>();

        database = helper.getReadableDatabase();

        Cursor categories = database.query("quiz_category", null, "user_id=?", new String[]{String.valueOf(userId)}, null, null, null);

        Cursor subCategories = null;
        List<ScoreItem> subCats;
        double score;

        if (categories.moveToFirst()) {

            do {
                // A new sub-category cursor is opened for every category and closed once it is read.
                subCategories = database.query("quiz_sub_category", null, "category_id=?", new String[]{String.valueOf(categories.getInt(categories.getColumnIndex("_id")))}, null, null, null);
                subCats = new ArrayList<>();
                if (subCategories.moveToFirst()) {
                    do {
                        score = 0;
                        // sc_id is matched against the sub-category's local _id, the same key
                        // saveQuizQuestions stores.
                        Cursor sq = database.rawQuery("SELECT SUM(score) FROM quiz_questions WHERE sc_id=? AND is_synced=?",
                                new String[]{String.valueOf(subCategories.getInt(subCategories.getColumnIndex("_id"))), String.valueOf(-1)});
                        if (sq.moveToFirst()) {
                            score = sq.getDouble(0);
                        }
                        sq.close();
                        // Unsynced question scores summing to 3.0 plus a stored score of 2.0 give
                        // a ScoreItem score of 5.0.
                        score += subCategories.getDouble(subCategories.getColumnIndex("score"));
                        subCats.add(new ScoreItem(
                                subCategories.getInt(subCategories.getColumnIndex("api_id")),
                                subCategories.getString(subCategories.getColumnIndex("title")),
                                score
                        ));
                    } while (subCategories.moveToNext());
                }
                subCategories.close();
                list.add(new Quiz(
                        categories.getInt(categories.getColumnIndex("api_id")),
                        categories.getString(categories.getColumnIndex("title")),
                        subCats
                ));

            } while (categories.moveToNext());
        }

        if (subCategories != null) {
            subCategories.close();
        }

        categories.close();

        helper.close();

        return list;
    }

    /**
     * Deletes result rows whose result_id equals the number, across all users.
     */
    public void deleteResultById(int id) {
        database = helper.getWritableDb();
        database.delete("results", "result_id = '" + id + "'", null);
        helper.close();
    }

    /**
     * Sets notication_read on every row with this notication_id, whichever user it belongs to.
     */
    public void updateNotificationRead(String id, String read) {

        ContentValues values = new ContentValues();
        values.put("notication_read", read);
        database = helper.getWritableDb();
        database.update("notifications",
                values,
                "notication_id = ?",
                new String[]{id});
        helper.close();

    }

    /**
     * Deletes rows with this notication_id across all users.
     */
    public void deleteNotificationById(long id) {

        database = helper.getWritableDb();
        database.delete("notifications",
                "notication_id = '" + id + "'",
                null);
        helper.close();

    }

    /**
     * Deletes every exam of the user.
     */
    public void deleteExamsByUser(String userId) {

        database = helper.getWritableDb();
        database.delete("exams",
                "exam_userid = ?",
                new String[]{String.valueOf(userId)});
        helper.close();
    }

    /**
     * Removes every child link of the parent, including the transport columns stored on those
     * rows.
     */
    public void deleteChildrenByParent(String userId) {

        database = helper.getWritableDb();
        database.delete("children", "parent_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();

    }

    /**
     * Upserts the user's announcement summaries keyed on user id and announcement_id inside one
     * transaction; an empty list returns false before the database is opened.
     */
    public boolean saveAnnouncements(String userId, List<Announcement> announcements) {

        if (announcements.size() == 0) {
            return false;
        }

        // types[announcement.type] needs a type from 0 to 5; getAnnouncements maps each name back,
        // e.g. 4 is stored as birthday and read back as 4.
        String[] types = {"admin", "staff", "faculty", "system", "birthday", "faculty_birthday"};

        database = helper.getWritableDb();
        database.beginTransaction();

        for (Announcement announcement : announcements) {

            Cursor c = database.query("announcements", null, "announcement_userid=? AND announcement_id=?", new String[]{userId, String.valueOf(announcement.announcementId)}, null, null, null);

            ContentValues values = new ContentValues();

            // An existing row keeps its key, detail and attachment columns; only title, type, time
            // and sender are rewritten.
            if (c.getCount() != 0) {
                c.close();

                values.put("announcement_name", announcement.title);
                values.put("announcement_usertype", types[announcement.type]);
                values.put("announcement_time", announcement.annDate);
                values.put("announcement_sender", announcement.sentBy);

                database.update(
                        "announcements",
                        values,
                        "announcement_userid=? AND announcement_id=?",
                        new String[]{userId, String.valueOf(announcement.announcementId)});

            } else {
                // Only the count was needed, so the cursor is closed before writing in both
                // branches.
                c.close();

                values.put("announcement_userid", userId);
                values.put("announcement_id", announcement.announcementId);
                values.put("announcement_name", announcement.title);
                values.put("announcement_usertype", types[announcement.type]);
                values.put("announcement_time", announcement.annDate);
                values.put("announcement_sender", announcement.sentBy);

                database.insert("announcements", null, values);
            }

        }

        database.setTransactionSuccessful();
        database.endTransaction();

        helper.close();

        return true;
    }

    /**
     * Maps a server sub-category api id within a local category to its local _id; 0 means no such
     * row.
     */
    public int getQuizSubCategoryId(int categoryId, int apiId) {
        int id = 0;

        database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT _id FROM quiz_sub_category WHERE category_id=? AND api_id=?",
                new String[]{String.valueOf(categoryId), String.valueOf(apiId)});

        if (c.moveToFirst()) {
            id = c.getInt(0);
        }

        c.close();

        helper.close();

        return id;
    }

    /**
     * Replaces user_access_rights on rows with this token.
     */
    public void updateAccessRightsByToken(String token, String accessRights) {
        database = helper.getWritableDb();
        ContentValues values = new ContentValues();
        values.put("user_access_rights", accessRights);
        database.update(
                "users",
                values,
                "user_token=?",
                new String[]{token});
        helper.close();
    }

    /**
     * Writes both transport fields on every row of this child user id, including rows under
     * different parents; nothing is inserted when no row exists.
     */
    public void updateChildTransport(String userId, String pickupPoints, String driverDetail) {
        ContentValues cv = new ContentValues();
        cv.put("children_transportation_pickup_points", pickupPoints);
        cv.put("children_transportation_driver_detail", driverDetail);
        database = helper.getWritableDb();
        database.update("children", cv, "children_userid = ?", new String[]{userId});
        helper.close();
    }

    /**
     * Deletes questions with this server api id in every sub-category.
     */
    public void deleteQuizQuestionsByApiId(int id) {
        database = helper.getWritableDb();
        database.delete("quiz_questions", "api_id=?", new String[]{String.valueOf(id)});
        helper.close();
    }

    /**
     * Syncs one user's quiz categories and sub-categories with the server list: everything is
     * marked stale, each received item is updated or inserted with is_synced 1, and whatever is
     * still stale is deleted. With categories A and B stored and only A received, A is refreshed
     * while B and its sub-categories are removed.
     */
    public void saveQuizCategories(int uid, List<Quiz> categories) {

        database = helper.getWritableDb();
        // mark everything of this user as stale; rows still stale after the sync are deleted below
        database.execSQL("UPDATE quiz_category SET is_synced = 0 WHERE user_id ='" + uid + "'");
        // Sub-categories are picked through their category's user_id, since the join ties each
        // sub-category to its owning category.
        database.execSQL("UPDATE quiz_sub_category SET is_synced = 0 WHERE _id IN (SELECT quiz_sub_category._id FROM quiz_sub_category INNER JOIN quiz_category ON quiz_category.user_id = '" +
                uid + "' AND quiz_category._id = quiz_sub_category.category_id)");

        // The stale marking above and the deletes below run outside this transaction, so only the
        // upserts commit together.
        database.beginTransaction();
        Cursor e = null;
        for (Quiz quiz : categories) {
            ContentValues cv = new ContentValues();
            cv.put("api_id", quiz.quizId);
            cv.put("user_id", uid);
            cv.put("title", quiz.title);
            cv.put("is_synced", 1);

            // -1 marks a category whose local id could not be found or inserted; its
            // sub-categories are then not saved.
            long id = -1;

            // Update first and insert only when no row matched, keyed on api_id and user_id, so an
            // existing category keeps its local _id and its sub-category links stay valid.
            int u = database.update("quiz_category", cv, "api_id=? AND user_id=?", new String[]{
                    String.valueOf(quiz.quizId), String.valueOf(uid)
            });

            if (u > 0) {
                // Each matched category opens a new cursor into e, closed once its _id is read.
                e = database.rawQuery("SELECT _id FROM quiz_category WHERE api_id=? AND user_id=?", new String[]{
                        String.valueOf(quiz.quizId), String.valueOf(uid)
                });
                if (e.moveToFirst()) {
                    id = e.getLong(e.getColumnIndex("_id"));
                }
                e.close();
            } else {
                // insert returns the new row id, or -1 on failure, in which case this quiz's
                // sub-categories are skipped.
                id = database.insert("quiz_category", null, cv);
            }

            if (id != -1) {
                for (ScoreItem i : quiz.difficulty) {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("api_id", i.id);
                    cv2.put("category_id", id);
                    cv2.put("title", i.title);
                    // The server score overwrites the stored sub-category score on every sync;
                    // saveQuizQuestions later adds newly synced question scores on top of it.
                    cv2.put("score", i.score);
                    cv2.put("is_synced", 1);
                    int uu = database.update("quiz_sub_category", cv2, "api_id=? AND category_id=?", new String[]{
                            String.valueOf(i.id), String.valueOf(id)
                    });
                    // A sub-category is inserted only when the update matched no row for this
                    // api_id and local category.
                    if (uu <= 0) {
                        database.insert("quiz_sub_category", null, cv2);
                    }
                }
            }
        }
        if (e != null) {
            e.close();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Deletes sub-categories and then categories that the sync did not touch. The sub-category
        // delete joins on quiz_category, so it runs first, while stale categories still exist.
        database.execSQL("DELETE from quiz_sub_category WHERE _id IN (SELECT quiz_sub_category._id FROM quiz_sub_category INNER JOIN quiz_category ON quiz_category.user_id = '" +
                uid + "' AND quiz_category._id = quiz_sub_category.category_id AND quiz_sub_category.is_synced = '0')");
        database.execSQL("DELETE from quiz_category WHERE is_synced = '0' AND user_id = '" + uid + "'");
        helper.close();
    }

    /**
     * Upserts the full notice into announcements, keyed on user id and notice id; unlike
     * saveAnnouncements it also writes the detail and attachments and stores type as given rather
     * than through a name table.
     */
    public boolean saveAnnouncement(String userId, Notice notice) {

        database = helper.getWritableDb();

        Cursor c = database.query("announcements", null, "announcement_userid=? AND announcement_id=?", new String[]{userId, String.valueOf(notice.noticeId)}, null, null, null);

        ContentValues values = new ContentValues();

        if (c.getCount() != 0) {

            values.put("announcement_name", notice.title);
            values.put("announcement_usertype", notice.type);
            // Backslashes are stripped from the detail, and the attachments are serialized to a
            // JSON string with Gson, which getAnnouncement hands back unparsed.
            values.put("announcement_detail", notice.details.replaceAll("\\\\", ""));
            values.put("announcement_time", notice.date);
            values.put("announcement_attachments", new Gson().toJson(notice.attachments));
            values.put("announcement_sender", notice.sentBy);

            database.update(
                    "announcements",
                    values,
                    "announcement_userid=? AND announcement_id=?",
                    new String[]{userId, String.valueOf(notice.noticeId)});

        } else {

            values.put("announcement_userid", userId);
            values.put("announcement_id", notice.noticeId);
            values.put("announcement_name", notice.title);
            values.put("announcement_usertype", notice.type);
            values.put("announcement_detail", notice.details.replaceAll("\\\\", ""));
            values.put("announcement_time", notice.date);
            values.put("announcement_attachments", new Gson().toJson(notice.attachments));
            values.put("announcement_sender", notice.sentBy);

            database.insert("announcements", null, values);
        }

        // Only the count was used, so the cursor is closed once either branch has written.
        c.close();

        helper.close();

        return true;
    }

    /**
     * Returns the full notice stored for this user and id, or null; the attachments column comes
     * back as the raw JSON text.
     */
    public Notice getAnnouncement(String userId, String noticeId) {

        Notice notice = null;

        database = helper.getReadableDatabase();

        Cursor c = database.query("announcements", null, "announcement_userid=? AND announcement_id=?", new String[]{userId, noticeId}, null, null, null);

        if (c.moveToFirst()) {
            notice = new Notice(
                    c.getInt(c.getColumnIndex("announcement_id")),
                    c.getString(c.getColumnIndex("announcement_name")),
                    c.getString(c.getColumnIndex("announcement_usertype")),
                    c.getString(c.getColumnIndex("announcement_detail")),
                    c.getString(c.getColumnIndex("announcement_time")),
                    c.getString(c.getColumnIndex("announcement_attachments")),
                    c.getString(c.getColumnIndex("announcement_sender")));
        }

        c.close();

        helper.close();

        return notice;
    }

    /**
     * Returns the sub-category's questions with the given is_synced value, e.g. -1 for those
     * summed live by getQuizScoreTotal.
     */
    public List<Question> getQuizQuestions(int subCategoryId, int isSynced) {

        List<Question> list = new ArrayList<>();

        database = helper.getReadableDatabase();

        Cursor c = database.query("quiz_questions", null, "sc_id=? AND is_synced=?", new String[]{String.valueOf(subCategoryId), String.valueOf(isSynced)}, null, null, null);

        if (c.moveToFirst()) {

            do {
                // options is passed on as the JSON text saveQuizQuestions stored from
                // optionsAsJson.
                list.add(new Question(
                        c.getInt(c.getColumnIndex("api_id")),
                        c.getString(c.getColumnIndex("title")),
                        c.getString(c.getColumnIndex("options")),
                        c.getInt(c.getColumnIndex("correct_option")),
                        c.getInt(c.getColumnIndex("time_limit")),
                        c.getDouble(c.getColumnIndex("score")),
                        c.getDouble(c.getColumnIndex("total_score")),
                        c.getInt(c.getColumnIndex("is_synced")),
                        c.getDouble(c.getColumnIndex("quiz_score")),
                        c.getInt(c.getColumnIndex("total_question"))
                ));
            } while (c.moveToNext());

        }

        c.close();

        helper.close();

        return list;
    }

    /**
     * Inserts one exam row without looking for an existing exam_id, and returns true whatever
     * insert reports.
     */
    public boolean insertExam(String userId, int examId, String name, String std, String json) {
        database = helper.getWritableDb();
        ContentValues cv = new ContentValues();
        cv.put("exam_userid", userId);
        cv.put("exam_id", examId);
        cv.put("exam_standard", std);
        cv.put("exam_name", name);
        cv.put("exam_details", json);
        database.insert("exams", null, cv);
        helper.close();
        return true;
    }

    /**
     * Copies the result fields, including result.resultDate, into one new results row and returns
     * true whatever insert reports.
     */
    public boolean insertResult(String userId, String studentName, ExamResult2 result) {
        database = helper.getWritableDb();
        ContentValues cv = new ContentValues();
        cv.put("result_userid", userId);
        cv.put("result_student_name", studentName);
        cv.put("result_id", result.resultId);
        cv.put("result_name", result.examName);
        cv.put("result_date", result.resultDate);
        cv.put("result_detail", result.details);
        cv.put("result_std_div", result.stdDiv);
        database.insert("results", null, cv);
        helper.close();
        return true;
    }

    /**
     * Makes the account the logged-in one. A token already stored is only re-flagged and returns
     * false, keeping its stored fields; a new token is inserted already flagged and returns true.
     */
    public boolean saveUser(UserInfo user) {
        database = helper.getWritableDb();

        // Clearing first means that after either branch only the rows with this token carry the
        // flag.
        resetLoginState();

        Cursor x = database.query("users", null, "user_token=?", new String[]{user.token}, null, null, null);

        if (x.getCount() != 0) {
            x.close();
            ContentValues v = new ContentValues();
            v.put("user_is_login", 1);
            database.update("users", v, "user_token=?", new String[]{user.token});
            helper.close();
            return false;
        } else {
            x.close();
        }

        ContentValues cv = new ContentValues();
        cv.put("user_master_uid", user.userId);
        cv.put("user_type", user.userType);
        cv.put("user_attendance_type", user.attendanceType);
        cv.put("user_name", user.displayName);
        cv.put("user_token", user.token);
        cv.put("user_school_id", user.schoolId);
        cv.put("user_school_name", user.schoolName);
        cv.put("user_school_code", user.schoolCode);
        cv.put("user_school_logo_url", user.logoUrl);
        // Booleans are written as 1 or 0 to match the comparisons with 1 made when reading.
        cv.put("user_school_logo_enable", user.logoEnable ? 1 : 0);
        cv.put("user_is_login", 1);
        database.insert("users", null, cv);
        helper.close();
        return true;
    }

    /**
     * Refreshes school details on rows with this token; logoEnable is stored as passed, and
     * readers treat only 1 as enabled.
     */
    public boolean updateSchoolInfo(String token, String schoolName, String schoolLogo, int logoEnable, String attendanceType) {
        database = helper.getWritableDb();
        ContentValues cv = new ContentValues();
        cv.put("user_school_name", schoolName);
        cv.put("user_school_logo_url", schoolLogo);
        cv.put("user_school_logo_enable", logoEnable);
        cv.put("user_attendance_type", attendanceType);
        database.update("users", cv, "user_token=?", new String[]{token});
        helper.close();
        return true;
    }

    /**
     * Stores the option as 1 or 0, read back by comparing show_remove_ads_option with 1.
     */
    public boolean updateRemoveAdsOption(String token, boolean canRemove) {
        database = helper.getWritableDb();
        ContentValues cv = new ContentValues();
        cv.put("show_remove_ads_option", canRemove ? 1 : 0);
        database.update("users", cv, "user_token=?", new String[]{token});
        helper.close();
        return true;
    }

    /**
     * Returns the first row flagged with user_is_login 1, or null when no account is active. The
     * synchronized lock covers only this method on this instance.
     */
    public synchronized UserInfo getLoggedInUser() {

        UserInfo user = null;

        database = helper.getReadableDatabase();
        Cursor c = database.query("users", null, "user_is_login=?", new String[]{"1"}, null, null, null);

        if (c != null) {

            if (c.moveToFirst()) {
                user = new UserInfo(c.getString(c.getColumnIndexOrThrow("user_token")),
                        c.getString(c.getColumnIndexOrThrow("user_master_uid")),
                        c.getString(c.getColumnIndexOrThrow("user_name")),
                        c.getString(c.getColumnIndexOrThrow("user_type")),
                        c.getString(c.getColumnIndexOrThrow("user_attendance_type")),
                        c.getString(c.getColumnIndexOrThrow("user_school_id")),
                        c.getString(c.getColumnIndexOrThrow("user_school_code")),
                        c.getString(c.getColumnIndexOrThrow("user_school_name")),
                        c.getString(c.getColumnIndexOrThrow("user_school_logo_url")),
                        c.getInt(c.getColumnIndexOrThrow("user_school_logo_enable")) == 1,
                        c.getString(c.getColumnIndexOrThrow("user_access_rights")),
                        c.getInt(c.getColumnIndexOrThrow("show_remove_ads_option")) == 1);
            }

            c.close();

            helper.close();
        }
        return user;
    }

    /**
     * Whether the child is stored for this parent; two parents on the device may share a child.
     */
    public boolean hasChild(String parentId, String childId) {
        // The query and moveToFirst run inside try, so the cursor and helper are closed even if
        // either throws; returning from try still runs the finally.
        Cursor cursor = null;
        try {
            database = helper.getReadableDatabase();
            // A limit of 1 stops at the first match, since only existence matters.
            cursor = database.query("children", childrenColumns, "parent_userid = ? AND children_userid = ?",
                    new String[]{parentId, childId}, null, null, null, "1");
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.close();
        }
    }

    /**
     * tableName and columnName are pasted into the SQL text and must be plain identifiers; only
     * value is bound. hasRowWithValue with users, user_token and a token builds SELECT * FROM
     * users WHERE user_token = ? LIMIT 1 and returns true when a row exists.
     */
    public boolean hasRowWithValue(String tableName, String columnName, String value) throws SQLException {
        Cursor cursor = null;
        boolean hasValue;
        try {
            String sql = "SELECT * FROM " + tableName + " WHERE " + columnName + " = ? LIMIT 1";
            database = helper.getReadableDatabase();
            cursor = database.rawQuery(sql, new String[]{value});
            hasValue = cursor.moveToFirst();
            return hasValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.close();
        }
    }

    /**
     * Deletes exam rows with this exam_id across all users.
     */
    public void deleteExamById(int id) {
        database = helper.getWritableDb();
        database.delete("exams", "exam_id = '" + id + "'", null);
        helper.close();
    }

    /**
     * Deletes announcement rows with this announcement_id across all users.
     */
    public void deleteAnnouncementById(long id) {

        database = helper.getWritableDb();
        database.delete("announcements", "announcement_id = '" + id + "'", null);
        helper.close();
    }

    /**
     * Deletes every announcement of the user.
     */
    public void deleteAnnouncementsByUser(String userId) {
        database = helper.getWritableDb();
        database.delete("announcements", "announcement_userid = ?", new String[]{String.valueOf(userId)});
        helper.close();
    }

    /**
     * Upserts a sub-category's questions in one transaction keyed on api_id and sc_id, then adds
     * the scores of newly synced questions to the sub-category row. The columns take score from
     * penalty, total_score from marks, is_synced from sortOrder and quiz_score from totalScore.
     */
    public void saveQuizQuestions(int subCategoryId, List<Question> list) {

        database = helper.getWritableDb();
        database.beginTransaction();

        // Running sum of the penalties of questions that become synced in this call.
        double totalScore = 0;

        for (Question question : list) {
            ContentValues cv = new ContentValues();
            cv.put("api_id", question.id);
            cv.put("sc_id", subCategoryId);
            cv.put("title", question.question);
            cv.put("options", question.optionsAsJson());
            cv.put("correct_option", question.correctOption);
            cv.put("time_limit", question.timeLimit);
            cv.put("score", question.penalty);
            cv.put("total_score", question.marks);
            cv.put("is_synced", question.sortOrder);
            cv.put("quiz_score", question.totalScore);
            cv.put("total_question", question.totalQuestion);

            // Only questions that become synced with this save count toward the sub-category
            // score, so saving a synced question again adds nothing; questions with is_synced -1
            // are instead summed live by getQuizScoreTotal and getQuizCategories.
            Cursor synced = database.rawQuery("SELECT _id FROM quiz_questions WHERE api_id=? AND sc_id=? AND is_synced=1", new String[]{
                    String.valueOf(question.id), String.valueOf(subCategoryId)
            });
            if (question.sortOrder == 1 && !synced.moveToFirst()) {
                totalScore += question.penalty;
            }
            synced.close();

            // The synced check above must run before this update; afterwards the row would already
            // show is_synced 1 and its score would never be counted.
            int u = database.update("quiz_questions", cv, "api_id=? AND sc_id=?", new String[]{
                    String.valueOf(question.id), String.valueOf(subCategoryId)
            });
            // update returns the number of rows changed, so 0 means the question is new to this
            // sub-category.
            if (u == 0) {
                database.insert("quiz_questions", null, cv);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Folds the scores of questions newly synced into the sub-category total; it runs after
        // the transaction ends, so it is not atomic with the question upserts. Two newly synced
        // questions of 2.5 and 1.5 raise the stored score by 4.0; saving them again adds nothing.
        database.execSQL("UPDATE quiz_sub_category SET score = score + " + totalScore + " WHERE _id =?", new String[]{String.valueOf(subCategoryId)});
        helper.close();
    }

    /**
     * Maps a server category api id for the user to its local _id, the value sub-categories store
     * as category_id; 0 when not stored.
     */
    public int getQuizCategoryId(int apiId, int userId) {
        int id = 0;

        database = helper.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT _id FROM quiz_category WHERE api_id=? AND user_id=?", new String[]{
                String.valueOf(apiId), String.valueOf(userId)
        });

        if (c.moveToFirst()) {
            id = c.getInt(0);
        }

        c.close();
        helper.close();

        return id;
    }

}

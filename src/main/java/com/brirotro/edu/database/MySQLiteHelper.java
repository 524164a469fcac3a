/*
 * Opens the app's SQLite file through SQLiteOpenHelper, and on the first open of a missing file
 * builds nine tables with onCreate. The file is only opened when getWritableDb is first called.
 * onCreate runs only when edu.db does not yet exist, so an edited CREATE statement does not reach
 * a device that already has the file. Raising DATABASE_VERSION makes the helper call onUpgrade
 * instead.
 */
package com.brirotro.edu.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite schema: the tables and columns EduDatabase reads and writes. Ids and flags are
 * INTEGER, so the text "1" some writers store compares equal to 1.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Created in the app's private databases folder.
     */
    private static final String DATABASE_NAME = "edu.db";
    /**
     * Compared with the version stored in the file on each open to choose between onCreate and
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A null factory gives the default cursors; no file is touched until the database is first
     * requested.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first call opens or creates the file and runs onCreate when needed; later calls return
     * the same open database.
     */
    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside one transaction, so if any of these statements
        // throws, none of the tables remain and onCreate runs again on the next open.
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_token TEXT, user_master_uid TEXT, "
                + "user_name TEXT, user_type TEXT, user_attendance_type TEXT, user_school_id TEXT, user_school_code TEXT, "
                + "user_school_name TEXT, user_school_logo_url TEXT, user_school_logo_enable INTEGER, user_access_rights TEXT, "
                + "show_remove_ads_option INTEGER, user_is_login INTEGER)");
        db.execSQL("CREATE TABLE children (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_userid TEXT, children_userid TEXT, "
                + "children_name TEXT, children_username TEXT, children_transportation_pickup_points TEXT, "
                + "children_transportation_driver_detail TEXT)");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, notication_userid TEXT, "
                + "notication_id INTEGER, notication_name TEXT, notication_type TEXT, notication_date TEXT, "
                + "notication_forward_id TEXT, notication_read TEXT)");
        db.execSQL("CREATE TABLE exams (_id INTEGER PRIMARY KEY AUTOINCREMENT, exam_userid TEXT, exam_id INTEGER, "
                + "exam_name TEXT, exam_standard TEXT, exam_details TEXT)");
        db.execSQL("CREATE TABLE results (_id INTEGER PRIMARY KEY AUTOINCREMENT, result_userid TEXT, result_student_name TEXT, "
                + "result_id INTEGER, result_name TEXT, result_date TEXT, result_detail TEXT, result_std_div TEXT)");
        db.execSQL("CREATE TABLE announcements (_id INTEGER PRIMARY KEY AUTOINCREMENT, announcement_userid TEXT, "
                + "announcement_id INTEGER, announcement_name TEXT, announcement_detail TEXT, announcement_time TEXT, "
                + "announcement_sender TEXT, announcement_usertype TEXT, announcement_attachments TEXT)");
        // The quiz tables mark their rows with is_synced and keep the server's id in api_id next
        // to the local _id.
        db.execSQL("CREATE TABLE quiz_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_id INTEGER, user_id INTEGER, "
                + "title TEXT, is_synced INTEGER)");
        db.execSQL("CREATE TABLE quiz_sub_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, api_id INTEGER, category_id INTEGER, "
                + "title TEXT, score REAL, is_synced INTEGER)");
        db.execSQL("CREATE TABLE quiz_questions (_id INTEGER PRIMARY KEY AUTOINCREMENT, sc_id INTEGER, api_id INTEGER, "
                + "title TEXT, options TEXT, correct_option INTEGER, time_limit INTEGER, score REAL, total_score REAL, "
                + "is_synced INTEGER, quiz_score REAL, total_question INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

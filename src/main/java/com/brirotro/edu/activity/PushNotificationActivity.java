/*
 * Opens the screen that a tapped push notification refers to. onCreate reads the notification type
 * and the account id from the launching intent and broadcasts that the main activity should
 * finish. With no session it sends the user to login. Otherwise, when a parent, admin or staff
 * device stores more than one account, it switches the logged-in account to the one the id names.
 * openPushTarget then builds the target intent from the type and its extras and applies
 * view-rights checks for admin and staff. It starts the result, and this activity finishes on
 * every path.
 */
package com.brirotro.edu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import org.json.JSONObject;

public class PushNotificationActivity extends BaseAppCompatActivity {
	/**
	 * Base context, used for every intent and toast built here.
	 */
	private Context context;
	/**
	 * receivedIntent is the launching intent whose extras feed the target; targetIntent is built
	 * by openPushTarget and stays null when nothing should open.
	 */
	private Intent receivedIntent, targetIntent;
	/**
	 * Notification type string that selects the case in openPushTarget.
	 */
	private String pushType;
	private EduDatabase userDatabase;

	/**
	 * Picks the destination activity and copies the needed extras from receivedIntent, based on
	 * pushType and the user's role from userData. An unmatched type, or a role with no branch in
	 * its case, leaves targetIntent null, so nothing starts and the activity only finishes.
	 */
	private void openPushTarget() {
		// A notification without a type is handled like "normal".
		if (pushType == null)
			pushType = "normal";

		switch (pushType) {
		case "normal":
			targetIntent = new Intent(context, SuperActivity.class);
			// Admin and staff get menu 1, while every other role gets menu 2.
			if (userData.isAdmin() || userData.isStaff())
				targetIntent.putExtra("menu_name", 1);
			else
				targetIntent.putExtra("menu_name", 2);
			targetIntent.putExtra("showDashboard", true);
			break;
		case "gallery":
			targetIntent = new Intent(context, SuperActivity.class);
			targetIntent.putExtra("menu_name", 19);
			targetIntent.putExtra("showDashboard", true);
			break;
		case "gallery_inner":
			targetIntent = new Intent(context, GalleryInnerActivity.class);
			targetIntent.putExtra("category_id",
					receivedIntent.getStringExtra("category_id"));
			targetIntent.putExtra("category_name",
					receivedIntent.getStringExtra("category_name"));
			targetIntent.putExtra("startMainActivity", true);
			break;
		case "password_change":
			targetIntent = new Intent(context, LauncherActivity.class);
			break;
		case "holiday":
			targetIntent = new Intent(context, SuperActivity.class);
			targetIntent.putExtra("menu_name", 20);
			targetIntent.putExtra("showDashboard", true);
			break;
		case "suggestion":
			targetIntent = new Intent(context, SuggestionDetailsActivity.class);
			targetIntent.putExtra("suggestion_id",
					receivedIntent.getStringExtra("suggestion_id"));
			targetIntent.putExtra("showDashboard", true);
			targetIntent.putExtra("startMainActivity", true);
			break;
		case "schedule_change":
			// Students get only the date and parents also get the change id and name. Staff are
			// sent to SuperActivity menu 5 instead. Any other role, such as admin, leaves
			// targetIntent null, so nothing opens.
			if (userData.isStudent()) {
				targetIntent = new Intent(context,
						ScheduleDetailsActivity.class);
				targetIntent.putExtra("timetablechangeDate",
						receivedIntent.getStringExtra("timetablechangeDate"));
			} else if (userData.isParent()) {
				targetIntent = new Intent(context,
						ScheduleDetailsActivity.class);
				targetIntent.putExtra("timetablechangeDate",
						receivedIntent.getStringExtra("timetablechangeDate"));
				targetIntent.putExtra("timetableChangeID",
						receivedIntent.getStringExtra("timetableChangeID"));
				targetIntent.putExtra("timetableChangeName",
						receivedIntent.getStringExtra("timetableChangeName"));
			} else if (userData.isStaff()) {
				targetIntent = new Intent(context, SuperActivity.class);
				targetIntent.putExtra("menu_name", 5);
				targetIntent.putExtra("timetablechangeDate",
						receivedIntent.getStringExtra("timetablechangeDate"));
			}
			break;
		case "assignment":
			if (userData.isStudent()) {
				targetIntent = new Intent(context, SuperActivity.class);
				targetIntent.putExtra("assignmentDate",
						receivedIntent.getStringExtra("assignmentDate"));
				targetIntent.putExtra("menu_name", 10);
			} else if (userData.isParent()) {
				targetIntent = new Intent(context, SuperActivity.class);
				targetIntent.putExtra("menu_name", 10);
				targetIntent.putExtra("assignmentDate",
						receivedIntent.getStringExtra("assignmentDate"));
				targetIntent.putExtra("assignmentChangeID",
						receivedIntent.getStringExtra("assignmentChangeID"));
				targetIntent.putExtra("assignmentChangeName",
						receivedIntent.getStringExtra("assignmentChangeName"));
			}
			// Only students and parents get an intent here, so without this check an admin or
			// staff user would hit a NullPointerException.
			if (targetIntent != null)
				targetIntent.putExtra("showDashboard", true);
			break;
		case "deactivation":
			targetIntent = new Intent(context, LauncherActivity.class);
			break;
		case "app_update":
			targetIntent = new Intent(context,
					ApplicationUpdateActivity.class);
			break;
		case "birthday":
			targetIntent = new Intent(context,
					BirthdayGreetingsActivity.class);
			// Without pushExtraData the greeting screen still opens, just with no birthdayString.
			// Unparsable JSON or a missing "m" key clears targetIntent, so nothing opens.
			if (receivedIntent.hasExtra("pushExtraData"))
				try {
					JSONObject pushDataJObj = new JSONObject(
							receivedIntent.getStringExtra("pushExtraData"));
					targetIntent.putExtra("birthdayString",
							pushDataJObj.getString("m"));
					targetIntent.putExtra("isStudentBirthday", userData.isStudent());
				} catch (Exception e) {
					e.printStackTrace();
					targetIntent = null;
				}
			break;
		case "feedback":
			targetIntent = new Intent(context, SuperActivity.class);
			targetIntent.putExtra("menu_name", 23);
			targetIntent.putExtra("feedbackID",
					receivedIntent.getStringExtra("feedbackID"));
			targetIntent.putExtra("showDashboard", true);
			break;
		case "leave":
			targetIntent = new Intent(context, SuperActivity.class);
			// Admin and staff get menu 27 and everyone else gets 28. Parents and students also
			// open on the confirmed tab.
			targetIntent.putExtra("menu_name",
					(userData.isAdmin() || userData.isStaff()) ? 27
							: 28);
			if (userData.isParent() || userData.isStudent())
				targetIntent.putExtra("show_confirmed_tab", true);
			targetIntent.putExtra("showDashboard", true);
			break;
		case "fees":
			targetIntent = new Intent(context, FeesDetailActivity.class);
			targetIntent.putExtra("showDashboard", true);
			// Student_id is copied only when present, so the detail screen sees no key at all
			// instead of a null value.
			if (receivedIntent.hasExtra("Student_id"))
				targetIntent.putExtra("Student_id",
						receivedIntent.getStringExtra("Student_id"));
			break;
		case "digital_diary":
			targetIntent = new Intent(context,
					DigitalDiaryNoteDetailActivity.class);
			// Unlike the birthday case, a parse failure here keeps the intent, which then starts
			// without an "id" extra. For example, otherData {"dd_message_id":"42"} yields the int
			// 42, while a non-numeric value throws NumberFormatException and is caught.
			try {
				JSONObject pushDataJObj = new JSONObject(
						receivedIntent.getStringExtra("otherData"));
				targetIntent.putExtra("id", Integer.parseInt(pushDataJObj
						.getString("dd_message_id")));
				if (userData.isParent())
					targetIntent.putExtra("title", receivedIntent.getStringExtra("studentName"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case "placement_student":
			targetIntent = new Intent(context,
					CompanyDetailStudentActivity.class);
			// Same pattern as the diary case: the "id" string in otherData is parsed to an int,
			// and on failure the screen still opens without it.
			try {
				JSONObject pushDataJObj = new JSONObject(
						receivedIntent.getStringExtra("otherData"));
				targetIntent.putExtra("id",
						Integer.parseInt(pushDataJObj.getString("id")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case "placement_staff":
			targetIntent = new Intent(context, CompanyDetailStaffActivity.class);
			try {
				JSONObject pushDataJObj = new JSONObject(
						receivedIntent.getStringExtra("otherData"));
				targetIntent.putExtra("id",
						Integer.parseInt(pushDataJObj.getString("id")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case "placement_follow_up":
			targetIntent = new Intent(context, FollowUpPlacementActivity.class);
			try {
				JSONObject pushDataJObj = new JSONObject(
						receivedIntent.getStringExtra("otherData"));
				targetIntent.putExtra("id",
						Integer.parseInt(pushDataJObj.getString("id")));
				// The title is added only if the id parsed. A missing "name" still leaves the id
				// in place, because the id was put first.
				targetIntent.putExtra("title", pushDataJObj.getString("name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case "feedback_form":
			targetIntent = new Intent(context,
					FeedFormDetailActivity.class);
			try {
				JSONObject pushDataJObj = new JSONObject(
						receivedIntent.getStringExtra("otherData"));
				targetIntent.putExtra("id", Integer.parseInt(pushDataJObj
						.getString("feedback_form_id")));
				// For parents, the child's name and id travel with the intent, with the id wrapped
				// in a Bundle under "selectedbundle".
				if (userData.isParent()) {
					targetIntent.putExtra("child_name", receivedIntent.getStringExtra("studentName"));
					Bundle selected = new Bundle();
					selected.putString("selected", receivedIntent.getStringExtra("studentID"));
					targetIntent.putExtra("selectedbundle", selected);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case "transport":
			targetIntent = new Intent(context,
					SuperActivity.class);
			targetIntent.putExtra("menu_name", 11);
			targetIntent.putExtra("showDashboard", true);
			// When the notification has no isPickup extra, -1 is forwarded.
			targetIntent.putExtra("isPickup", receivedIntent.getIntExtra("isPickup", -1));
			targetIntent.putExtra("studentID", receivedIntent.getStringExtra("studentID"));
			targetIntent.putExtra("routeID", receivedIntent.getStringExtra("routeID"));
			break;
		case "staffleave":
			targetIntent = new Intent(context, SuperActivity.class);
			targetIntent.putExtra("menu_name", 30);
			targetIntent.putExtra("showDashboard", true);
			break;
		case "new_quiz_question":
			targetIntent = new Intent(context, SuperActivity.class);
			targetIntent.putExtra("menu_name", 29);
			if (receivedIntent.hasExtra("studentID"))
				targetIntent.putExtra("studentID",
						receivedIntent.getStringExtra("studentID"));
			targetIntent.putExtra("showDashboard", true);
			break;
		default:
			break;
		}

		if (targetIntent != null) {
			// This flag goes only on targetIntent, so a launcher intent chosen by the rights check
			// below carries no fromPush extra.
			targetIntent.putExtra("fromPush", true);
			// Admin and staff users have per-module rights; without view
			// rights they are sent to the launcher instead
			Intent permissionRestrictedIntent = null;
			if (userData.isAdmin() || userData.isStaff()) {
				// When no permissions object is available, the checks are skipped and the target
				// opens unrestricted.
				if (getModulePermissions() != null) {
					ModulePermissions tempUserRights = getModulePermissions();

					// Only these four types are checked. Every other type opens regardless of
					// rights.
					switch (pushType) {
					case "suggestion":
						// A canView value of 0 denies access, and any other value allows it.
						if (tempUserRights.suggestion.canView==0) {
							Toast.makeText(context,
									R.string.toast_no_rights_view_suggestion,
									Toast.LENGTH_SHORT).show();
							permissionRestrictedIntent = new Intent(context,
									LauncherActivity.class);
						}
						break;
					case "schedule_change":
						if (tempUserRights.schedule.canView==0) {
							Toast.makeText(context,
									R.string.toast_no_rights_view_schedule,
									Toast.LENGTH_SHORT).show();
							permissionRestrictedIntent = new Intent(context,
									LauncherActivity.class);
						}
						break;
					case "assignment":
						if (tempUserRights.assignment.canView==0) {
							Toast.makeText(context,
									R.string.toast_no_rights_view_assignment,
									Toast.LENGTH_SHORT).show();
							permissionRestrictedIntent = new Intent(context,
									LauncherActivity.class);
						}
						break;
					case "gallery":
					// Both gallery types are governed by the same gallery right.
					case "gallery_inner":
						if (tempUserRights.gallery.canView==0) {
							Toast.makeText(context,
									R.string.toast_no_rights_view_gallery,
									Toast.LENGTH_SHORT).show();
							permissionRestrictedIntent = new Intent(context,
									LauncherActivity.class);
						}
						break;
					default:
						break;
					}
				}
			}
			// The restricted intent, when set, replaces the target entirely.
			startActivity(permissionRestrictedIntent != null ? permissionRestrictedIntent
					: targetIntent);
		}

		// Runs whether or not anything was started, so this trampoline activity never stays on the
		// back stack.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getBaseContext();

		userDatabase = new EduDatabase(context);

		receivedIntent = getIntent();
		// Id of the stored account the notification is addressed to, used for the account switch
		// below.
		String masterID = receivedIntent.getStringExtra("MASTER_ID");
		pushType = receivedIntent.getStringExtra("pushNotificationType");

		// Sent before the session check, so the main activity is asked to close on every path,
		// including the login redirect.
		CommonUtils.sendFinishMainActivityBroadcast(context);
		// userData is inherited state. When it is null, no user is logged in and the push cannot
		// be routed.
		if (userData == null) {
			Toast.makeText(context, R.string.toast_try_to_login,
					Toast.LENGTH_SHORT).show();
			Intent loginIntent = new Intent(context, LoginActivity.class);
			startActivity(loginIntent);
			finish();
		} else {
			// Students, and devices with a single stored account, open the target without any
			// account switch.
			if (userData.isParent() || userData.isAdmin() || userData.isStaff()) {
				// With several stored accounts, switch to the one the push is addressed to
				if (userDatabase.getAllUsers().size() > 1) {
					// The stored user is re-read after switching. If no account matches masterID,
					// userData becomes null and the activity finishes without opening anything.
					userDatabase.setUserLoggedIn(masterID);
					userData = userDatabase.getLoggedInUser();

					if (userData == null)
						finish();
					else
						openPushTarget();
				} else
					openPushTarget();
			} else
				openPushTarget();
		}
	}
}

/*
 * Receives push messages, reads the common keys (master_id, body, notification_type, type) into
 * fields, then dispatches on notification_type. Most types copy parts of the other_data JSON
 * string into fields and call notifyWithBody. notifyWithBody appends the body to the static
 * message list and count, then calls showNotification, which reads the same fields again to put
 * extras on the intent that opens PushNotificationActivity. Password change and deactivation
 * pushes log out an account before notifying, and del_quiz_question only deletes a stored quiz
 * question. processMessage must therefore set the fields before any notify call, and a field a
 * push does not overwrite keeps the value an earlier push on the same instance gave it.
 */
package com.brirotro.edu.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.brirotro.skipsschool.R;
import com.brirotro.edu.activity.PushNotificationActivity;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.database.EduDatabase;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.LogoutHandler;
import com.brirotro.edu.utils.SessionResetHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PushGcmListenerService. Central place to receive push data arrived. Performs all actions needed based on the push type and other data.
 *
 */
public class PushGcmListenerService extends GcmListenerService {

    /**
     * Messages to show as list on Show notification.
     */
    public static ArrayList<String> notificationMessages = new ArrayList<>();

    /**
     * Count of messages in the notification center.
     */
    public static int notificationCount = 0;
    /**
     * The app context.
     */
    private Context appContext;
    /**
     * The database helper.
     */
    private EduDatabase databaseHelper;
    /**
     * The notification type.
     */
    private String notificationType;
    /**
     * The account name and account holder.
     */
    private String accountName, accountHolder;
    /**
     * The type.
     */
    private String type;
    /**
     * The timetable changea date.
     */
    private String timetableChangeDate = "";
    /**
     * The assignment date.
     */
    private String assignmentDate = "";
    /**
     * The student id.
     */
    private String studentId = "";
    /**
     * The student name.
     */
    private String studentName = "";
    /**
     * The master id.
     */
    private String masterId;
    /**
     * The body to show.
     */
    private String body;
    /**
     * The feedback id.
     */
    private String feedbackId = "";

    /**
     * The extra data for some push types.
     */
    private String extraData = "";

    /**
     * The pickup flag for transport.
     */
    private int pickupFlag = -1;
    /**
     * Category id and name - for gallery_inner notification type.
     */
    private String categoryId = "", categoryName = "";
    /**
     * Suggestion id - for suggestion notification type.
     */
    private String suggestionId = "";

    /**
     * Entry point for each push. Empty bundles are ignored, and so are pushes that arrive while no
     * user is stored in the local database. Any exception from processing, including ones the type
     * handlers let through, is caught and printed here rather than propagated.
     */
    @Override
    public void onMessageReceived(String s, Bundle data) {
        try {
            // The context and database helper are kept in fields because processMessage and the
            // handlers it calls use them later.
            appContext = getApplicationContext();
            appContext.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
            databaseHelper = new EduDatabase(appContext);
            if (!data.isEmpty()) {
                if (databaseHelper != null) {
                    ArrayList<UserInfo> users = databaseHelper.getAllUsers();
                    // With no stored users there is no account to notify or log out, so the push
                    // is dropped before processing.
                    if (users.isEmpty()) {
                        return;
                    }

                    CommonUtils.noOp("--- GCM Push ---\nData: " + data.toString());

                    processMessage(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Process the push message as per type.
     *
     * @param data the data
     */
    public void processMessage(Bundle data) {
        JSONObject json;
        // All four values are cast to String, so a bundle value of another type throws
        // ClassCastException, while a missing key gives null.
        masterId = (String) data.get("master_id");
        body = (String) data.get("body");
        notificationType = (String) data.get("notification_type");
        type = (String) data.get("type");

        // A null notification_type makes this switch throw NullPointerException, which
        // onMessageReceived catches. A type not listed matches no case, so nothing is shown.
        switch (notificationType) {
            case "normal":
                notifyWithBody();
                break;
            case "password_change": // Log out the affected account and show message
                handlePasswordChange();
                break;
            case "deactivation": // Log out the logged in account and show message
                handleDeactivation();
                break;
            case "app_update":
                notifyWithBody();
                break;
            case "schedule_change": // Show schedule changes
                String scheduleData = (String) data.get("other_data");
                // Without other_data the schedule push is dropped and no notification appears.
                if (TextUtils.isEmpty(scheduleData)) {
                    break;
                }
                try {
                    json = new JSONObject(scheduleData);
                    timetableChangeDate = json.getString("goto_date");

                    // Only parent pushes carry a student id and name, and the student and faculty
                    // branches clear both. Any other type value shows nothing. A null type throws
                    // inside the try and is printed there.
                    if (type.equalsIgnoreCase("parent")) {
                        studentId = json.getString("student_id");
                        studentName = json.getString("student_name");
                        notifyWithBody();
                    } else if (type.equalsIgnoreCase("student")) {
                        studentId = "";
                        studentName = "";
                        notifyWithBody();
                    } else if (type.equalsIgnoreCase("faculty")) {
                        studentId = "";
                        studentName = "";
                        notifyWithBody();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case "holiday":
                notifyWithBody();
                break;
            case "gallery":
                notifyWithBody();
                break;
            case "gallery_inner":
                String galleryData = (String) data.get("other_data");
                if (TextUtils.isEmpty(galleryData)) {
                    break;
                }
                try {
                    json = new JSONObject(galleryData);
                    // getString throws JSONException when a key is absent, so a gallery push
                    // missing either key shows no notification.
                    categoryId = json.getString("category_id");
                    categoryName = json.getString("category_name");
                    notifyWithBody();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "suggestion":
                String suggestionData = (String) data.get("other_data");
                if (TextUtils.isEmpty(suggestionData)) {
                    break;
                }
                try {
                    JSONObject json2 = new JSONObject(suggestionData);
                    suggestionId = json2.getString("suggestion_id");
                    notifyWithBody();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "assignment": // Show assignment changes
                String assignmentData = (String) data.get("other_data");
                if (TextUtils.isEmpty(assignmentData)) {
                    break;
                }
                try {
                    JSONObject json2 = new JSONObject(assignmentData);
                    assignmentDate = json2.getString("goto_date");
                    // For faculty or any other type, studentId and studentName keep whatever an
                    // earlier push set, but the notification is still shown. showNotification adds
                    // the date and student extras only for student and parent.
                    if (type.equalsIgnoreCase("parent")) {
                        studentId = json2.getString("student_id");
                        studentName = json2.getString("student_name");
                    } else if (type.equalsIgnoreCase("student")) {
                        studentId = "";
                        studentName = "";
                    }
                    notifyWithBody();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case "feedback":
                String feedbackData = (String) data.get("other_data");

                if (TextUtils.isEmpty(feedbackData)) {
                    break;
                }

                // Unlike the other JSON cases, a parse failure here still shows the notification,
                // because notifyWithBody sits outside the try. feedbackId then keeps its earlier
                // value.
                try {
                    JSONObject json2 = new JSONObject(feedbackData);
                    feedbackId = json2.getString("feedback_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                notifyWithBody();

                break;
            case "birthday":
                String birthdayData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(birthdayData)) {
                    // The birthday JSON is not parsed here; it is passed on as is through
                    // extraData.
                    extraData = birthdayData;
                    notifyWithBody();
                }
                break;
            case "fees":
                String feesData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(feesData)) {
                    try {
                        // The fees payload names the student as user_id. It goes into studentId,
                        // which showNotification sends as Student_id.
                        JSONObject json2 = new JSONObject(feesData);
                        studentId = json2.getString("user_id");
                        notifyWithBody();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "del_quiz_question": // Delete the question from the quiz questions table

                // This case only deletes and shows no notification. que_id must parse as an int:
                // "42" passes 42 to deleteQuizQuestionsByApiId. A non-numeric value throws
                // NumberFormatException, which this catch does not handle and onMessageReceived
                // does.
                try {
                    JSONObject json3 = new JSONObject((String) data.get("other_data"));
                    extraData = json3.getString("que_id");
                    EduDatabase eduDatabase = new EduDatabase(appContext);
                    eduDatabase.deleteQuizQuestionsByApiId(Integer.parseInt(extraData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "new_quiz_question":
                String quizQuestionData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(quizQuestionData)) {
                    // The raw JSON is stored unparsed; showNotification later reads user_id out of
                    // it.
                    extraData = quizQuestionData;
                    notifyWithBody();
                }
                break;
            // Staff leave and leave pushes share the plain body-only path.
            case "staffleave":
            case "leave":
                notifyWithBody();
                break;
            case "transport":
                String transportData = (String) data.get("other_data");
                if (TextUtils.isEmpty(transportData)) {
                    break;
                }

                // Each key is optional, and an absent key leaves its field as it was. is_pickup
                // maps true to 1 and false to 0. Without it, pickupFlag stays -1 on a new
                // instance, or keeps the value an earlier transport push set.
                try {
                    JSONObject json2 = new JSONObject(transportData);
                    if (json2.has("user_id")) {
                        studentId = json2.getString("user_id");
                    }

                    if (json2.has("route_id")) {
                        extraData = json2.getString("route_id");
                    }

                    if (json2.has("is_pickup")) {
                        pickupFlag = json2.getBoolean("is_pickup") ? 1 : 0;
                    }
                    notifyWithBody();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "digital_diary":
                String diaryData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(diaryData)) {
                    extraData = diaryData;
                    studentName = "";
                    notifyWithBody();
                }
                break;
            case "feedback_form":
                String feedbackFormData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(feedbackFormData)) {
                    extraData = feedbackFormData;
                    studentName = "";
                    notifyWithBody();
                }
                break;
            case "placement_student":
                String studentPlacementData = (String) data.get("other_data");
                // The three placement cases differ only in type name; each passes the raw
                // other_data through extraData.
                if (!TextUtils.isEmpty(studentPlacementData)) {
                    extraData = studentPlacementData;
                    notifyWithBody();
                }
                break;
            case "placement_staff":
                String staffPlacementData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(staffPlacementData)) {
                    extraData = staffPlacementData;
                    notifyWithBody();
                }
                break;
            case "placement_follow_up":
                String followUpData = (String) data.get("other_data");
                if (!TextUtils.isEmpty(followUpData)) {
                    extraData = followUpData;
                    notifyWithBody();
                }
                break;
        }
    }

    /**
     * Handle password change push.
     */
    public void handlePasswordChange() {
        // The account is found by the push's master id. If none matches, accountName and
        // accountHolder keep their earlier values, which are null on a fresh instance.
        UserInfo loggedInUser = databaseHelper.getUserByMasterUid(masterId);
        if (loggedInUser != null) {
            accountName = loggedInUser.token;
            accountHolder = loggedInUser.displayName;
        }
        Intent finishIntent = new Intent();

        // With more than one stored account, only this account is reset, and only while the
        // network is up; offline, nothing happens at all, not even a notification. With a single
        // account the logout and notification always happen.
        if (hasMultipleAccounts()) {
            if (CommonUtils.isNetworkAvailable(appContext)) {
                // The logout broadcast is sent before the session is reset; the receivers of this
                // action are outside this class.
                finishIntent.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(finishIntent);

                // The handler object is not kept, so its constructor is the only call made on it
                // here. The same holds for LogoutHandler below.
                new SessionResetHandler(appContext, accountName, masterId, type, true, false);
                // The list and count are updated directly rather than through notifyWithBody
                // because the text puts the holder's name and "'s Account " in front of the body.
                notificationMessages.add(accountHolder + "'s Account " + body);
                notificationCount++;
                showNotification(accountHolder + "'s Account " + body);
            }
        } else {

            finishIntent.setAction("com.package.ACTION_LOGOUT");
            sendBroadcast(finishIntent);
            new LogoutHandler(appContext, accountName, masterId, type, "GCM_SERVICE");
            notificationMessages.add(body);
            notificationCount++;
            showNotification(body);
        }
    }

    /**
     * Common work done for a push request.
     */
    public void notifyWithBody() {
        // Every add to the list in this class is paired with an increment, so the count matches
        // the inbox lines in showNotification. Both are static, so they accumulate across pushes
        // and service instances in the same process.
        notificationMessages.add(body);
        notificationCount++;
        showNotification(body);
    }

    /**
     * Checks if there any other accounts beside the current account logged in.
     *
     * @return true, if successful
     */
    public boolean hasMultipleAccounts() {
        // Counts every stored user, not only the logged-in one: zero or one row gives false, two
        // or more give true.
        ArrayList<UserInfo> users = databaseHelper.getAllUsers();
        return !(users.size() <= 1);
    }

    /**
     * Handle deactivation push.
     */
    public void handleDeactivation() {
        // Unlike password change, deactivation targets the currently logged-in user rather than
        // the account named by master_id.
        UserInfo loggedInUser = databaseHelper.getLoggedInUser();
        if (loggedInUser != null) {
            accountName = loggedInUser.token;
            accountHolder = loggedInUser.displayName;
        }
        Intent finishIntent = new Intent();
        if (hasMultipleAccounts()) {
            if (CommonUtils.isNetworkAvailable(appContext)) {
                finishIntent.setAction("com.package.ACTION_LOGOUT");
                sendBroadcast(finishIntent);

                new SessionResetHandler(appContext, accountName, masterId, type, true, false);
                // In the multi-account case the text is the body followed by " for " and the
                // holder's name.
                notificationMessages.add(body + " for " + accountHolder);
                notificationCount++;
                showNotification(body + " for " + accountHolder);
            }
        } else {
            finishIntent.setAction("com.package.ACTION_LOGOUT");
            sendBroadcast(finishIntent);
            new LogoutHandler(appContext, accountName, masterId, type, "GCM_SERVICE");
            notificationMessages.add(body);
            notificationCount++;
            showNotification(body);
        }
    }

    /**
     * Show the notification.
     *
     * @param message the message to show.
     */
    private void showNotification(String message) {
        // The time in milliseconds is truncated to an int, keeping its low 32 bits, and used as
        // the request code of the first PendingIntent.
        int msgid = (int) System.currentTimeMillis();
        Intent intent;
        intent = new Intent(this, PushNotificationActivity.class);
        // Cases that add no extras here still get the type and master id added after the switch.
        switch (notificationType) {
            case "normal":
                break;
            case "password_change":
                break;
            case "deactivation":
                break;
            case "app_update":
                break;
            case "schedule_change": // Show schedule changes
                // Faculty intents also get menu_name 5, and parent intents also get the student id
                // and name. Any other type gets no schedule extras.
                if (type.equalsIgnoreCase("student")) {
                    intent.putExtra("timetablechangeDate", timetableChangeDate);
                } else if (type.equalsIgnoreCase("parent")) {
                    intent.putExtra("timetablechangeDate", timetableChangeDate);
                    intent.putExtra("timetableChangeID", studentId);
                    intent.putExtra("timetableChangeName", studentName);
                } else if (type.equalsIgnoreCase("faculty")) {
                    intent.putExtra("menu_name", 5);
                    intent.putExtra("timetablechangeDate", timetableChangeDate);
                }
                break;
            case "holiday":
            case "gallery":
                break;
            case "gallery_inner":
                intent.putExtra("category_id", categoryId);
                intent.putExtra("category_name", categoryName);
                break;
            case "suggestion":
                intent.putExtra("suggestion_id", suggestionId);
                break;
            case "assignment": // Show assignment changes
                if (type.equalsIgnoreCase("student")) {
                    intent.putExtra("assignmentDate", assignmentDate);
                } else if (type.equalsIgnoreCase("parent")) {
                    intent.putExtra("assignmentDate", assignmentDate);
                    intent.putExtra("assignmentChangeID", studentId);
                    intent.putExtra("assignmentChangeName", studentName);
                }
                break;

            case "feedback":
                intent.putExtra("feedbackID", feedbackId);
                break;
            case "birthday":
                intent.putExtra("pushExtraData", extraData);
                break;
            case "fees":
                intent.putExtra("Student_id", studentId);
                break;
            case "new_quiz_question":
                // The student id for quiz pushes is parsed here from the JSON that processMessage
                // stored. optString gives "" when user_id is absent, and a parse failure leaves
                // studentId as it was.
                try {
                    JSONObject json2 = new JSONObject(extraData);
                    studentId = json2.optString("user_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("studentID", studentId);
                break;
            case "transport":
                // Students and parents get the student id, staff and faculty the route id. Every
                // transport intent gets isPickup, holding 1, 0 or -1 as processMessage left it.
                if (type.equalsIgnoreCase("student") || type.equalsIgnoreCase("parent")) {
                    intent.putExtra("studentID", studentId);
                } else if (type.equalsIgnoreCase("staff") || type.equalsIgnoreCase("faculty")) {
                    intent.putExtra("routeID", extraData);
                }
                intent.putExtra("isPickup", pickupFlag);
                break;
            case "feedback_form":
            case "digital_diary":
                intent.putExtra("otherData", extraData);
                if (type.equalsIgnoreCase("parent")) {
                    // studentName is cleared by the feedback_form and digital_diary cases, so no
                    // name from an earlier push is passed on.
                    intent.putExtra("studentName", studentName);
                }
                break;
            case "placement_student":
                intent.putExtra("otherData", extraData);
                break;
            case "placement_staff":
                intent.putExtra("otherData", extraData);
                break;
            case "placement_follow_up":
                intent.putExtra("otherData", extraData);
                break;
        }

        intent.putExtra("pushNotificationType", notificationType);
        intent.putExtra("MASTER_ID", masterId);

        // NEW_TASK lets an activity start from the service's non-activity context; CLEAR_TASK
        // alongside it starts the activity in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        PendingIntent contentIntent = PendingIntent.getActivity(this, msgid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder's channel id is the package name, the same id used for the channel created
        // below on Android 8.0 and up. The small icon is the lollipop drawable above API 19 and
        // the launcher icon otherwise. The content text is the newest message, the last one in the
        // list.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), getPackageName())
                .setSmallIcon(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? com.brirotro.skipsschool.R.drawable.ic_lollipop_notification : com.brirotro.skipsschool.R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setNumber(notificationCount)
                .setContentText(notificationMessages.get(notificationMessages.size() - 1))
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + com.brirotro.skipsschool.R.raw.notification))
                .setContentIntent(contentIntent)
                .setColor(getResources().getColor(com.brirotro.skipsschool.R.color.purple))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);


        // With a count of 1, the full first message is shown under the summary "1 new
        // notification". With a count of, say, 3, the inbox style lists all three stored messages
        // under "3 new notifications".
        if (notificationCount == 1) {
            // One item, instantiate BigText style.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(getString(R.string.app_name));
            bigTextStyle.bigText(notificationMessages.get(0));
            bigTextStyle.setSummaryText(notificationCount + " new notification");
            notificationBuilder.setStyle(bigTextStyle);
        } else {
            // Multiple items, instantiate inbox style.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setSummaryText(notificationCount + " new notifications");
            for (int i = 0; i < notificationMessages.size(); i++) {
                inboxStyle.addLine(notificationMessages.get(i));
            }
            notificationBuilder.setStyle(inboxStyle);
        }

        // Notifications need a channel on Android 8.0 (Oreo) and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on each push.
            NotificationChannel channel = new NotificationChannel(getPackageName(), getResources().getString(R.string.app_name) + " Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Displays notifications");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // The fixed id 12345 makes each push replace the notification already shown, which is why
        // its content is built from the whole accumulated list and count.
        notificationManager.notify(12345, notificationBuilder.build());


    }

}

/*
 * Shows one week of schedule entries in a WeekView and turns a tap on an entry into a dialog. The
 * constructors store the context, the events, a week offset, a holiday name and an origin label,
 * plus, for the faculty and admin forms, a period date and a parent fragment; onCreateView hands
 * these to the WeekView, and onMonthChange returns the same events list for every month.
 * onEventClick picks a dialog by the event's id: a break dialog, an event dialog, a period dialog
 * with actions for admin and staff users, or a read-only period dialog for other users. The
 * Assignment button calls openAssignment, which builds assignmentCallback and then calls
 * loadAssignments to fetch the period's info; the reply decides whether AddAssignmentActivity
 * opens with existing homework, opens blank, or a no-rights toast appears. Update buttons show
 * only when the logged user's schedule.canEdit is 1, and they pass the event to the parent
 * fragment's editor.
 */
package com.brirotro.edu.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;

import com.brirotro.edu.activity.AddAssignmentActivity;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.EventTypes;
import com.brirotro.edu.utils.WeekView;
import com.brirotro.skipsschool.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleViewFragment extends BaseFragment implements WeekView.OnEventClickListener, WeekView.OnMonthChangeListener, WeekView.EventLongPressListener {

    /**
     * Set by the argument constructors; if it is still null, onCreateView falls back to the
     * activity. Dialogs and the assignment intent use it.
     */
    private Context context;
    /**
     * Returned unchanged from onMonthChange, so it holds every entry the WeekView can draw.
     */
    private List<EventTypes> events;
    private int weekOffset;
    private String holidayName;
    /**
     * Passed as is to WeekView.setFrom.
     */
    private String from;
    /**
     * This date format for displaying
     */
    private SimpleDateFormat displayFormat;
    /**
     * This date formate for parsing date from service
     */
    private SimpleDateFormat parseFormat;
    private Snackbar snackbar = null;
    /**
     * Rebuilt on each openAssignment call so that its response handler captures the event that was
     * tapped.
     */
    private ApiCallback<ResponseBody> assignmentCallback;
    /**
     * This field and selectedDivision are set only by the admin constructor, and the assignment
     * intent uses them only for admin users.
     */
    private String selectedStandard;
    private String selectedDivision;
    /**
     * Sent as the "period_date" extra; the five-argument constructor leaves it null.
     */
    private String periodDate;
    /**
     * Each constructor sets at most one of these two fields, and the five-argument one sets
     * neither, so onCreateView may pass null to the WeekView.
     */
    private FacultyScheduleFragment facultyFragment;
    private AdminScheduleListFragment adminFragment;

    /**
     * Leaves every field at its default; onCreateView then fills in the context, but events and
     * the other fields stay null.
     */
    public ScheduleViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View scheduleViewRoot = inflater.inflate(R.layout.fragment_schedule_view, container, false);

        // A context supplied through a constructor takes precedence over the current activity.
        if (context == null) {
            context = getActivity();
        }

        // Both formats are read here and used later only in openAssignment to turn the server's
        // due date into display text.
        displayFormat = CommonUtils.getDisplayDateFormat();
        parseFormat = CommonUtils.getIsoDateFormat();

        TextView textViewHoliday = (TextView) scheduleViewRoot.findViewById(R.id.holiday_name_textview);
        WeekView weekView = (WeekView) scheduleViewRoot.findViewById(R.id.weekView);
        weekView.setOnEventClickListener(this);
        weekView.setMonthChangeListener(this);
        weekView.setWeekOffset(weekOffset);
        weekView.setSwipeContext(context);
        // The user's role decides which parent fragment the WeekView receives, whichever
        // constructor created this fragment.
        if (userSession.isAdmin()) {
            weekView.setAdminFragmentInstance(adminFragment);
        } else {
            weekView.setInstance(facultyFragment);
        }
        weekView.setFrom(from);
        // The holiday label is shown only for a non-empty name; otherwise its visibility stays as
        // the layout sets it.
        if (holidayName != null && !holidayName.isEmpty()) {
            textViewHoliday.setVisibility(View.VISIBLE);
            textViewHoliday.setText(holidayName);
        }

        return scheduleViewRoot;
    }

    /**
     * In this form holidayName comes before from, while the two longer constructors take from
     * first.
     */
    public ScheduleViewFragment(Context context, List<EventTypes> events, int weekOffset, String holidayName, String from) {
        this.context = context;
        this.events = events;
        this.holidayName = holidayName;
        this.weekOffset = weekOffset;
        this.from = from;
    }

    /**
     * Faculty form: stores the period date and the faculty parent, with no standard or division.
     */
    public ScheduleViewFragment(Context context, List<EventTypes> events, int weekOffset, String from, String holidayName, String periodDate, FacultyScheduleFragment facultyScheduleFragment) {
        this.context = context;
        this.events = events;
        this.weekOffset = weekOffset;
        this.holidayName = holidayName;
        this.from = from;
        this.periodDate = periodDate;
        this.facultyFragment = facultyScheduleFragment;
    }

    /**
     * Admin form: also stores the standard and division chosen on the admin screen for use by
     * openAssignment.
     */
    public ScheduleViewFragment(Context context, List<EventTypes> events, int weekOffset, String from, String holidayName, String selectedStandard, String selectedDivision, String periodDate, AdminScheduleListFragment adminScheduleListFragment) {
        this.context = context;
        this.events = events;
        this.weekOffset = weekOffset;
        this.holidayName = holidayName;
        this.from = from;
        this.selectedStandard = selectedStandard;
        this.selectedDivision = selectedDivision;
        this.periodDate = periodDate;
        this.adminFragment = adminScheduleListFragment;
    }

    @Override
    public void onDestroy() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onEventClick(final EventTypes event, RectF eventRect) {
        try {
            // An id of -1 marks a break and -2 a general event; any other id is a period. The
            // class label is built as "[" + standard + "-" + division + "]", so standard 0 and
            // division 0 give "[0-0]", which every dialog treats as no class and hides.
            if (event.getId() == -1) {
                showBreakDialog(event, event.getFromDate() + " To " + event.getToDate(), "[" + event.getStandard() + "-" + event.getDivision() + "]");
            } else if (event.getId() == -2) {
                showEventDialog(event.getSubject(), "[" + event.getStandard() + "-" + event.getDivision() + "]", event);
            } else {
                // Admin and staff users get the action dialog. Each extras entry is appended as a
                // blank line followed by "key - value".
                if (userSession.isAdmin() || userSession.isStaff()) {
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> entry : event.getExtras().entrySet()) {
                        builder.append("\n\n").append(entry.getKey()).append(" - ").append(entry.getValue());
                    }
                    // The fifth argument is the upper-cased teacher name, which
                    // showPeriodActionDialog receives as its standard parameter.
                    showPeriodActionDialog(userSession.userType, event, event.getSubject().toUpperCase(), event.getTopic() != null ? event.getTopic().toUpperCase() : "", event.getTeacher().toUpperCase(), event.getFromDate() + " to " + event.getToDate(), builder.toString());
                } else {
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> entry : event.getExtras().entrySet()) {
                        builder.append("\n\n").append(entry.getKey()).append(" - ").append(entry.getValue());
                    }
                    // As in the staff branch, a null topic is shown as an empty string.
                    showPeriodDialog(event.getSubject().toUpperCase(), event.getTopic() != null ? event.getTopic().toUpperCase() : "", event.getTeacher().toUpperCase(), event.getFromDate() + " to " + event.getToDate(), builder.toString(), "[" + event.getStandard() + "-" + event.getDivision() + "]", event);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null subject or teacher, is only logged, so no dialog
            // appears for that tap.
            e.printStackTrace();
        }
    }

    /**
     * assignmentCallback must already be assigned. openAssignment sets it just before calling this
     * method.
     */
    private void loadAssignments(String periodId) {
        // The dialog is closed by assignmentCallback, on a response or on a failure that is not
        // being retried.
        progressDialog.show();
        ApiClient.getInstance().getService().fetchPeriodInfoByPeriodId(userSession.token, periodId)
                .enqueue(assignmentCallback);
    }

    @Override
    public void onEventLongPress(EventTypes event, RectF eventRect) {

    }

    @Override
    public List<EventTypes> onMonthChange(int newYear, int newMonth) {
        return events;
    }

    private void openAssignment(final EventTypes event) {
        // Runs before loadAssignments so that getService has a service to return.
        ApiClient.getInstance().createService();
        assignmentCallback = new ApiCallback<ResponseBody>(progressDialog) {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // A null body on a non-2xx response throws here, and the catch shows the
                    // parsing toast.
                    String strBody = response.body().string();
                    JSONObject jObj = new JSONObject(strBody);
                    // The period extras are added before the status check because both the edit
                    // path and the new-assignment path need them.
                    Intent intent = new Intent(context, AddAssignmentActivity.class);
                    intent.putExtra("period_id", event.getScheduleId());
                    intent.putExtra("period_subject", event.getSubject().toUpperCase());
                    intent.putExtra("period_time", event.getFromDate() + " - " + event.getToDate());
                    intent.putExtra("period_date", periodDate);
                    // Admin users send the standard and division stored from the admin screen;
                    // other users send the event's own.
                    if (userSession.isAdmin()) {
                        intent.putExtra("selectedStandard", selectedStandard);
                        intent.putExtra("selectedDivision", selectedDivision);
                    } else {
                        intent.putExtra("selectedStandard", event.getStandard());
                        intent.putExtra("selectedDivision", event.getDivision());
                    }
                    if (jObj.getString("status").equalsIgnoreCase("ok")) {
                        // Since && binds tighter than ||, this passes for a user who is neither
                        // staff nor admin, when there is no logged user, or when
                        // assignment.canEdit is non-zero; for example, staff with canEdit 0 get
                        // the no-rights toast and nothing opens.
                        if (!userSession.isStaff() && !userSession.isAdmin() || getLoggedUser() == null || getLoggedUser().assignment.canEdit != 0) {
                            JSONArray jsonArray = jObj.getJSONArray("data");
                            // Only the first element of data is used; an empty array throws and
                            // ends in the parsing toast.
                            JSONObject obj = jsonArray.getJSONObject(0);
                            intent.putExtra("classwork_details", obj.getString("classwork"));
                            intent.putExtra("homework_details", obj.getString("homework"));
                            intent.putExtra("homework_id", obj.getString("homework_id"));
                            // A due date of "0000-00-00" counts as no date and becomes an empty
                            // extra; any other value is parsed with the ISO format and
                            // re-formatted for display.
                            if (obj.getString("due_date").equalsIgnoreCase("0000-00-00"))
                                intent.putExtra("due_date", "");
                            else
                                intent.putExtra("due_date", displayFormat.format(parseFormat.parse(obj.getString("due_date"))));
                            intent.putExtra("attachments", obj.getString("attachments"));
                        } else {
                            Toast.makeText(context, R.string.toast_no_rights_edit_assignment, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // A non-ok status is taken to mean the period has no assignment yet; the
                        // rights check has the same form but uses assignment.canAdd.
                        if (!userSession.isStaff() && !userSession.isAdmin() || getLoggedUser() == null || getLoggedUser().assignment.canAdd != 0) {
                            //Newly added assignment.
                            intent.putExtra("homework_id", "");
                            intent.putExtra("due_date", "");
                        } else {
                            Toast.makeText(context, R.string.toast_no_rights_add_assignment, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Reached only when the rights check passed; both no-rights branches return
                    // before this.
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // After the base handling, a failure that is not being retried closes the dialog.
                super.onFailure(call, t);
                if (this.isRetrying()) {
                    return;
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };
        loadAssignments(event.getScheduleId());
    }

    /**
     * A role of "staff", in any case, puts Subject first and the teacher as "Taken By"; other
     * roles start with "Class - ". If that label is "[0-0]", the message then begins with the two
     * newlines before "Subject - ".
     */
    private void showPeriodActionDialog(String role, final EventTypes event, String subject, String topic, String standard, String time, String details) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle("Schedule");
        // The staff layout puts "Taken By" first, and other roles see the class first.
        boolean isStaff = role.equalsIgnoreCase("staff");
        builder1.setMessage(isStaff ?
                "Subject - " + subject +
                        (!standard.equalsIgnoreCase("[0-0]") ? "\n\nTaken By " + standard : "") +
                        (!details.isEmpty() ? details : "") +
                        (!topic.isEmpty() ? "\n\nTopic - " + topic : "") +
                        "\n\nTime - " + time +
                        (!TextUtils.isEmpty(event.getRoom()) ? "\n\nClass Room: " + event.getRoom() : "") :
                (!standard.equalsIgnoreCase("[0-0]") ? "Class - " + standard : "") +
                        "\n\nSubject - " + subject +
                        (!details.isEmpty() ? details : "") +
                        (!topic.isEmpty() ? "\n\nTopic - " + topic : "") +
                        "\n\nTime - " + time +
                        (!TextUtils.isEmpty(event.getRoom()) ? "\n\nClass Room: " + event.getRoom() : "")
        );
        builder1.setCancelable(true);
        // The Assignment button starts the fetch in openAssignment for this event.
        builder1.setPositiveButton(
                "Assignment",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openAssignment(event);
                    }
                });
        builder1.setNegativeButton(
                "CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Update is offered only when schedule.canEdit is exactly 1. The target is found through
        // getParentFragment, not the stored fragment fields, and any parent that is not an
        // AdminScheduleListFragment must be a FacultyScheduleFragment, or the cast throws.
        if (getLoggedUser() != null && getLoggedUser().schedule.canEdit == 1) {
            builder1.setNeutralButton(
                    "Update",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (getParentFragment() instanceof AdminScheduleListFragment) {
                                ((AdminScheduleListFragment) getParentFragment()).openScheduleEditor(event);
                            } else ((FacultyScheduleFragment) getParentFragment()).openEditSchedule(event);
                        }
                    });
        }

        AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }
    /**
     * Read-only view for users who are neither admin nor staff: class label, subject, topic,
     * teacher, extras, time and room, with only a close button.
     */
    private void showPeriodDialog(String subject, String topic, String takenBy, String time, String details, String classLabel, final EventTypes event) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle("Schedule");
        builder1.setMessage(
                (classLabel.equalsIgnoreCase("[0-0]") ? "" : classLabel) +
                        "\n\nSubject - " + subject +
                        (topic.isEmpty() ? "" : "\n\nTopic - " + topic) +
                        "\n\nTaken By - " + takenBy +
                        (details.isEmpty() ? "" : details) +
                        "\n\nTime - " + time
                        + (!TextUtils.isEmpty(event.getRoom()) ? "\n\nClass Room: " + event.getRoom() : "")
        );
        builder1.setCancelable(true);
        builder1.setNegativeButton(
                "CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }

    /**
     * The label and its blank line are dropped together, so for "[0-0]" the message is just "Time
     * - " followed by the range built in onEventClick.
     */
    private void showBreakDialog(final EventTypes event, String time, String classLabel) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle("BREAK TIME");
        builder1.setMessage(
                (classLabel.equalsIgnoreCase("[0-0]") ? "" : classLabel + "\n\n") +
                        "Time - " + time
        );
        builder1.setCancelable(true);
        builder1.setNegativeButton(
                "CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        if (getLoggedUser() != null && getLoggedUser().schedule.canEdit == 1) {
            builder1.setNeutralButton(
                    "Update",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (getParentFragment() instanceof AdminScheduleListFragment) {
                                ((AdminScheduleListFragment) getParentFragment()).openScheduleEditor(event);
                            } else ((FacultyScheduleFragment) getParentFragment()).openEditSchedule(event);
                        }
                    });
        }

        AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }

    /**
     * The message is the event's subject, passed in by onEventClick, and the room line is added
     * only when the room is not empty.
     */
    private void showEventDialog(String message, String classLabel, EventTypes event) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle("Event");
        builder1.setMessage(
                (classLabel.equalsIgnoreCase("[0-0]") ? "" : classLabel + "\n\n") +
                        "Details: " + message + (!TextUtils.isEmpty(event.getRoom()) ? "\n\nClass Room: " + event.getRoom() : "")
        );
        builder1.setCancelable(true);
        builder1.setNegativeButton(
                "CLOSE",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog1 = builder1.create();
        alertDialog1.show();
    }
}

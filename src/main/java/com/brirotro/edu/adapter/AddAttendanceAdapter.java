/*
 * Shows a class roster as cards coloured by each student's "P" or "A" status, lets a user with
 * rights flip statuses by tapping, and sends the absent roll numbers to the server. The host calls
 * validateAndSubmit, which checks the standard and division against stored labels before
 * submitAbsentees posts JSON to the given endpoint. On an "ok" reply the AttendanceSavedListener
 * is told and, for period-wise attendance, the hosting activity is finished. A long press opens a
 * dialog with the parent's number and buttons to dial or text it. The students list is kept by
 * reference and its StudentInfo status fields are changed in place.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import api.ApiCallback;
import api.ApiClient;
import com.brirotro.edu.activity.AddPeriodTypeAttendanceRollNumberListActivity;
import com.brirotro.edu.beans.StudentInfo;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Response;

public class AddAttendanceAdapter extends RecyclerView.Adapter<AddAttendanceAdapter.AttendanceViewHolder> {

    /**
     * View of the most recent long-press dialog; it is kept on the adapter so the call and SMS
     * listeners of any holder can reach it.
     */
    private View dialogView;
    private final LayoutInflater inflater;
    /**
     * Latest long-press dialog; each listener dismisses it before acting so it does not stay over
     * the dialer or messaging app.
     */
    private AlertDialog longClickDialog;
    private ArrayList<StudentInfo> students;
    private Context context;
    private String standard;
    private String division;
    private String attendanceDate;
    /**
     * Passed unchanged to submitAttendance as the target of the request.
     */
    private String endpoint;
    /**
     * Sent as period_id only when isPeriodWise is true; otherwise it is never read.
     */
    private String periodId;
    /**
     * Also decides whether a saved submission finishes the hosting activity, so in that case the
     * context must be an AddPeriodTypeAttendanceRollNumberListActivity for the cast to succeed.
     */
    private boolean isPeriodWise;
    /**
     * Action bar item that shows progress while a submission is in flight.
     */
    private MenuItem menuItem;
    /**
     * Gates only the tap toggle; long press, toggleAllStatus and submission do not check it.
     */
    private boolean hasRights;
    /**
     * Resolved once in the constructor so binding each row does not look up resources.
     */
    private final int presentColor;
    private final int absentColor;
    private AttendanceSavedListener savedListener;

    public AddAttendanceAdapter(Context context, ArrayList<StudentInfo> students, String standard, String division, String attendanceDate, String endpoint, String periodId, boolean isPeriodWise, MenuItem menuItem, boolean hasRights, AttendanceSavedListener listener) {
        this.context = context;
        this.students = students;
        this.standard = standard;
        this.division = division;
        this.attendanceDate = attendanceDate;
        this.endpoint = endpoint;
        this.periodId = periodId;
        this.isPeriodWise = isPeriodWise;
        this.menuItem = menuItem;
        this.hasRights = hasRights;
        this.savedListener = listener;
        ApiClient.getInstance().createService(); //init apiclient
        presentColor = context.getResources().getColor(R.color.attendance_present);
        absentColor = context.getResources().getColor(R.color.attendance_absent);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    /**
     * Sends the whole class in one request: every student whose status is "A" in any case is
     * collected, and only their roll numbers go out, with mark_as set to "absent".
     */
    private void submitAbsentees() {
        final ArrayList<String> params = new ArrayList<>();

        // Checked before any roll number is collected or progress is shown, so an offline tap
        // leaves the UI unchanged.
        if (!CommonUtils.isNetworkAvailable(context)) {
            CommonUtils.showNoInternetToast(context);
            return;
        }

        for(StudentInfo student : students) {
            if (student.status.equalsIgnoreCase("A")) {
                params.add(student.rollNumber);
            }
        }

        try {
            CommonUtils.showActionProgress(menuItem);
            JSONObject jsonObject = new JSONObject();
            // Roll numbers are joined with commas, e.g. absentees 3 and 7 give "3,7"; when nobody
            // is absent an empty string is still sent, so the request goes out even for a fully
            // present class.
            jsonObject.put("rollno", params.isEmpty() ? "" : TextUtils.join(",", params));
            jsonObject.put("attendance", "A");
            jsonObject.put("mark_as", "absent");
            jsonObject.put("standard", standard);
            jsonObject.put("division", division);
            jsonObject.put("attendance_date", attendanceDate);
            if (isPeriodWise) jsonObject.put("period_id", periodId);

            // The JSON text is encoded as UTF-8 bytes and labelled application/json.
            RequestBody request = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString().getBytes("UTF-8"));

            ApiClient.getInstance().getService().submitAttendance(endpoint, request).enqueue(new ApiCallback<ResponseBody>(null) {
                @Override
                public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {
                    // Progress is hidden before parsing so it clears even when the body cannot be
                    // read.
                    CommonUtils.hideActionProgress(menuItem);
                    try {
                        // Retrofit's body() is null for non-2xx replies; the resulting exception
                        // lands in the catch below and shows the parsing-error toast.
                        JSONObject response = new JSONObject(r.body().string());
                        // Any status other than "ok" (case ignored) shows the server's messages
                        // text without notifying the listener.
                        if (response.getString("status").equalsIgnoreCase("ok")) {
                            // The listener runs before the toast and before any finish of the
                            // activity.
                            savedListener.onAttendanceSaved();
                            Toast.makeText(context, response.getString("messages"), Toast.LENGTH_LONG).show();
                            if (isPeriodWise) ((AddPeriodTypeAttendanceRollNumberListActivity) context).finish();
                        } else Toast.makeText(context, response.getString("messages"), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.toast_parsing_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> c, Throwable t) {
                    super.onFailure(c,t);
                    // While the callback reports it is retrying, progress stays visible and no
                    // error is shown, so the indicator clears only on a failure that is not
                    // retried.
                    if (isRetrying()) return;
                    CommonUtils.showMessage(context, context.getResources().getString(R.string.server_error), Toast.LENGTH_LONG);
                    CommonUtils.hideActionProgress(menuItem);
                }
            });
        } catch (Exception e) {
            // JSON or encoding errors are only logged; no toast is shown here.
            e.printStackTrace();
        }
    }

    /**
     * Inverts every row at once: "P" or "p" becomes "A", and any other value, including "A",
     * becomes "P".
     */
    public void toggleAllStatus() {
        if (students.size() == 0) return;
        for (StudentInfo student : students)
            student.status = student.status.equalsIgnoreCase("p") ? "A" : "P";

        // One range notification rebinds all rows so each card picks up its new colour.
        notifyItemRangeChanged(0, students.size());
    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AttendanceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_add_attendance, parent, false));
    }

    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, int position) {
        StudentInfo student = students.get(position);
        holder.rollNumberView.setText(student.rollNumber);
        holder.nameView.setText(student.firstName + " " + student.lastName);
        // Only "p" in any case draws the present colour; every other status value, not just "A",
        // draws absent.
        holder.card.setCardBackgroundColor(student.status.equalsIgnoreCase("p") ? presentColor : absentColor);
        // Any non-zero onLeave value shows the on-leave label; zero hides it so a recycled row
        // does not keep it.
        holder.onLeaveView.setVisibility(student.onLeave.intValue() == 0 ? View.GONE : View.VISIBLE);
    }

    public class AttendanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView card;
        TextView rollNumberView;
        TextView nameView;
        TextView onLeaveView;

        public AttendanceViewHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.container);
            rollNumberView = (TextView) itemView.findViewById(R.id.tvRollNumber);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            onLeaveView = (TextView) itemView.findViewById(R.id.tvOnLeave);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Rights are checked before the position, so a user without rights always gets the
            // toast and no status changes.
            if (!hasRights) {
                Toast.makeText(context, R.string.toast_no_rights_add_attendance, Toast.LENGTH_SHORT).show();
                return;
            }

            // NO_POSITION means the row is being removed or not yet laid out, so it cannot be used
            // as an index.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            StudentInfo student = students.get(getAdapterPosition());
            student.status = student.status.equalsIgnoreCase("p") ? "A" : "P";
            // Only this row is rebound, which is enough to recolour its card.
            notifyItemChanged(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true even without a position consumes the event, so no tap toggle follows
            // the long press.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;

            // A new view and dialog are built on each long press and overwrite the shared fields,
            // so the call and SMS listeners always dismiss the latest dialog.
            dialogView = inflater.inflate(R.layout.custom_dialog_attendance_student_long_click, null);
            longClickDialog = new AlertDialog.Builder(context).setView(dialogView).create();

            ((TextView) dialogView.findViewById(R.id.tv_dialog_title)).setText(students.get(getAdapterPosition()).firstName + " " + students.get(getAdapterPosition()).lastName);

            // Non-digits are stripped and the rest parsed as a base-10 long, so "(022) 555-0101"
            // shows "225550101", leading zero dropped; a null or empty number shows nothing, and a
            // value with no digits throws below.
            try {
                ((TextView) dialogView.findViewById(R.id.tvParentPhone)).setText(TextUtils.isEmpty(students.get(getAdapterPosition()).parentPhoneNo) ? "" : String.valueOf(Long.parseLong(students.get(getAdapterPosition()).parentPhoneNo.replaceAll("\\D+", ""),10)));
            } catch (NumberFormatException e) {
                // On a bad number the dialog still opens, with a blank number field.
                Toast.makeText(context, "Invalid Contact Number!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                ((TextView) dialogView.findViewById(R.id.tvParentPhone)).setText("");
            }
            // The listeners are holder fields, so getAdapterPosition inside them reads this
            // holder's row when the button is tapped.
            dialogView.findViewById(R.id.fabCall).setOnClickListener(this.callListener);
            dialogView.findViewById(R.id.fabSms).setOnClickListener(this.smsListener);
            longClickDialog.show();
            return true;
        }

        View.OnClickListener callListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first so the dialog is gone whether or not a number can be used.
                if (longClickDialog != null && longClickDialog.isShowing()) longClickDialog.dismiss();
                // The number is parsed again here; an empty, null or non-numeric value shows a
                // toast and no intent is built.
                String phoneNumber;
                try {
                    phoneNumber = String.valueOf(Long.parseLong(students.get(getAdapterPosition()).parentPhoneNo.replaceAll("\\D+", ""),10));
                } catch (Exception e) {
                    Toast.makeText(context, "Invalid Contact Number!", Toast.LENGTH_SHORT).show();
                    phoneNumber = "";
                }
                if (!phoneNumber.equals("")) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.showMessage(context, "Call not established", Toast.LENGTH_LONG) ;
                    }
                }
            }
        };

        View.OnClickListener smsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (longClickDialog != null && longClickDialog.isShowing()) longClickDialog.dismiss();
                Intent smsIntent;
                String phoneNumber;
                try {
                    // Same digit-only parse as for calls; any failure shows a toast and returns
                    // before an intent is built.
                    phoneNumber = String.valueOf(Long.parseLong(students.get(getAdapterPosition()).parentPhoneNo.replaceAll("\\D+", ""),10));
                } catch (Exception e) {
                    Toast.makeText(context, "Invalid Contact Number!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // From KitKat on, a sendto intent built from CommonUtils.smsScheme and the encoded
                // number is used, pinned to the default SMS app when the system reports one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    String smsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                    smsIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(CommonUtils.smsScheme  + Uri.encode(phoneNumber)));
                    if (smsPackage != null)
                    {
                        smsIntent.setPackage(smsPackage);
                    }
                }else {
                    // Before KitKat, a view intent with CommonUtils.mmsType carries the number in
                    // the "address" extra.
                    smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType(CommonUtils.mmsType);
                    smsIntent.putExtra("address", phoneNumber);
                }
                // resolveActivity returns null when no app can take the intent, so startActivity
                // is only called when it cannot fail for that reason.
                if (smsIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(smsIntent);
                } else {
                    Toast.makeText(context, "Oops! No Messaging app found on the Device!", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Refuses to submit while standard or division still equals, ignoring case, the label stored
     * under "standard" or "division" in LoginPref, with "Standard" and "Division" as defaults;
     * only when both differ does submitAbsentees run. For example, a standard of "standard" with
     * nothing stored is rejected with "Please Select Standard".
     */
    public void validateAndSubmit() {
        /********* To check Standard and division are selected or not ****************/
        if (standard.equalsIgnoreCase(context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).getString("standard", "Standard"))) {
            CommonUtils.showMessage(context, "Please Select " + context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).getString("standard", "Standard"), Toast.LENGTH_LONG);
            return;
        }
        else if (division.equalsIgnoreCase(context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).getString("division", "Division"))) {
            CommonUtils.showMessage(context, "Please Select " + context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE).getString("division", "Division"), Toast.LENGTH_LONG);
            return;
        } else {
            submitAbsentees();
        }
    }

    /**
     * Called only after the server answers "ok", before the success toast and any finish of the
     * activity.
     */
    public interface AttendanceSavedListener {
        void onAttendanceSaved();
    }
}

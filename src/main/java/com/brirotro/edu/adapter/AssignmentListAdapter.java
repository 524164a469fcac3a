/*
 * Shows a list of homework entries as cards, each with period time and subject, classwork,
 * homework with a formatted due date, seen counts, attachment buttons, staff name, class and
 * created date. The constructor reads the user's role flags and login token once. onBindViewHolder
 * then fills every view of an AssignmentViewHolder from the Homework at its position, setting
 * visibility on both branches because holders are reused. Row taps, long taps and the two status
 * counts go to AssignmentActionListener, with the row looked up by getAdapterPosition at tap time.
 * Attachment buttons go straight to CommonUtils.downloadAttachment through one shared click
 * listener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.beans.Homework;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class AssignmentListAdapter extends RecyclerView.Adapter<AssignmentListAdapter.AssignmentViewHolder> {
    /**
     * Text set before the homework body. The constructor builds it from the "homework" entry of
     * the "LoginPref" preferences plus " : ", so with no stored value it reads "Homework : ".
     */
    String labelPrefix = "";
    /**
     * isReadOnly hides the staff name row. hideViewStatus is true for parent and student users; it
     * hides the seen counts and also makes taps on them do nothing.
     */
    boolean isReadOnly = false, hideViewStatus = true;
    /**
     * The caller's list, read directly by position during binding and in every click handler, so
     * any change to it must be followed by the matching notify call.
     */
    private List<Homework> assignments;
    private AssignmentActionListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Due dates are parsed with the pattern from CommonUtils.getIsoDateFormat and printed again
     * with getDisplayDateFormat. Both instances belong to this adapter and are used only while
     * binding.
     */
    private SimpleDateFormat displayDateFormat, parseDateFormat;
    private String authToken = "";

    public AssignmentListAdapter(Context context, UserInfo userInfo, List<Homework> assignments, AssignmentActionListener listener) {
        this.assignments = assignments;
        this.listener = listener;
        this.isReadOnly = userInfo.isReadOnly();
        // Parent or student users get the status row hidden; every other user sees it.
        this.hideViewStatus = userInfo.isParent() || userInfo.isStudent();
        this.context = context;
        // The login token is passed to every attachment download as its AUTH header; while it is
        // empty, attachment taps do nothing.
        this.authToken = userInfo.token;

        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        labelPrefix = sharedPreferences.getString("homework", "Homework") + " : ";
        // Kept for inflating attachment buttons in onBindViewHolder, where no parent view is
        // passed.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        displayDateFormat = CommonUtils.getDisplayDateFormat();
        parseDateFormat = CommonUtils.getIsoDateFormat();
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

    //This method renders row data according to data at position
    @Override
    public void onBindViewHolder(AssignmentViewHolder holder, int position) {
        // Runs for fresh and recycled holders alike, so every view whose state varies by row is
        // set on both branches. Leaving one out would show values left over from the previous row
        // bound to this holder.
        Homework homework = assignments.get(position);
        holder.periodId.setText(homework.periodId);
        // An empty period id marks an assignment not tied to a period. The subject then shows the
        // general assignment string and the start and end times are hidden.
        if (homework.periodId.equalsIgnoreCase("")) {
            holder.subjectLabel.setText(R.string.general_assignment);
            holder.periodTimeLayout.setVisibility(View.GONE);
        } else {
            holder.periodTimeLayout.setVisibility(View.VISIBLE);
            holder.periodStartTime.setText(homework.startTime);
            holder.periodEndTime.setText(homework.endTime);
            holder.subjectLabel.setText(homework.subjectName);
        }

        if (TextUtils.isEmpty(homework.classwork)) {
            holder.classworkLayout.setVisibility(View.GONE);
        } else {
            holder.classworkLayout.setVisibility(View.VISIBLE);
            holder.classworkDetails.setText(homework.classwork);
        }

        // The text is still set when empty, so a recycled holder does not keep the previous row's
        // homework text behind the hidden layout.
        if (TextUtils.isEmpty(homework.homework)) {
            holder.homeworkDetails.setText(homework.homework);
            holder.homeworkLayout.setVisibility(View.GONE);
            holder.homeworkDueDate.setVisibility(View.GONE);
        } else {
            holder.homeworkDetails.setText(homework.homework);
            holder.homeworkLayout.setVisibility(View.VISIBLE);
            holder.homeworkLabel.setText(labelPrefix);
            holder.homeworkDueDate.setVisibility(View.VISIBLE);
            // If the due date fails to parse, the row shows the unparsed due date text as given.
            try {
                // The dueDate string is parsed to a Date with the ISO pattern and formatted again
                // with the display pattern in one step.
                holder.homeworkDueDate.setText(displayDateFormat.format(parseDateFormat.parse(homework.dueDate)));
            } catch (ParseException e) {
                e.printStackTrace();
                holder.homeworkDueDate.setText(homework.dueDate);
            }
        }

        if (hideViewStatus) holder.statusLayout.setVisibility(View.GONE);
        else {
            holder.statusLayout.setVisibility(View.VISIBLE);
            // Counts are shown as seen over total; for example 3 seen out of 12 parents reads
            // "3/12".
            holder.parentViewStatus.setText(homework.seen.parentCount + "/" + homework.total.parentCount);
            holder.studentViewStatus.setText(homework.seen.studentCount + "/" + homework.total.studentCount);
        }

        if (homework.attachments.size() == 0) holder.attachmentParentLayout.setVisibility(View.GONE);
        else {
            holder.attachmentParentLayout.setVisibility(View.VISIBLE);
            // Buttons from the previous row bound to this holder are removed first; without this,
            // recycled rows would pile up buttons.
            holder.attachmentInnerLayout.removeAllViews();
            for (Homework.HomeworkAttachment attachment : homework.attachments) {
                AppCompatButton button = (AppCompatButton)inflater.inflate(R.layout.layout_attachment_button, null);
                button.setText(attachment.fileName);
                // The tag carries the attachment id and the button text the file name;
                // attachmentClickListener reads both back from the tapped view.
                button.setTag(attachment.attachmentId);
                button.setOnClickListener(attachmentClickListener);
                holder.attachmentInnerLayout.addView(button);
            }
        }

        holder.facultyNameContainer.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
        holder.facultyNameLabel.setText(homework.staffName);
        // Example: standard "8" and division "B" give "[8-B]".
        holder.classNameLabel.setText("[" + homework.standard + "-" + homework.division + "]");
        holder.createdDateLabel.setText(homework.date);
    }

    //This method inflates a layout from xml and returns the holder
    @Override
    public AssignmentViewHolder onCreateViewHolder(ViewGroup
                                                              parent, int viewType) {
        // Every holder gets the same listener that was given to the adapter's constructor.
        return new AssignmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_assignment_list, parent, false), listener);
    }

    /**
     * Callbacks for row interaction; each one receives the Homework at the tapped row and its
     * adapter position.
     */
    public interface AssignmentActionListener {
        void onParentStatusClick(Homework homework, int position);
        void onStudentStatusClick(Homework homework, int position);
        void onItemClick(Homework homework, int position);
        void onItemLongClick(Homework homework, int position);
    }

    //Class to store rowlist item
    public class AssignmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView homeworkLabel, periodId, periodStartTime, periodEndTime, subjectLabel;
        private TextView classworkDetails, homeworkDueDate, homeworkDetails;
        private TextView parentViewStatus, studentViewStatus, classNameLabel;
        private LinearLayout classworkLayout, homeworkLayout, periodTimeLayout, attachmentParentLayout, attachmentInnerLayout;
        View facultyNameContainer;
        TextView facultyNameLabel, createdDateLabel;
        View statusLayout;

        private AssignmentActionListener listener;

        //View holder is constructed with a view, listener
        public AssignmentViewHolder(View v, AssignmentActionListener listener) {
            // All child views are looked up once here, and the bind code reuses these references
            // for every row shown in this holder.
            super(v);
            homeworkLabel = (TextView)v.findViewById(R.id.homework_label);
            periodId = (TextView)v.findViewById(R.id.period_id);
            periodStartTime = (TextView)v.findViewById(R.id.period_starttime);
            periodEndTime = (TextView)v.findViewById(R.id.period_endtime);
            subjectLabel = (TextView)v.findViewById(R.id.period_subject);
            classworkDetails = (TextView)v.findViewById(R.id.period_classwork_details);
            homeworkDueDate = (TextView)v.findViewById(R.id.period_homework_due_date);
            homeworkDetails = (TextView)v.findViewById(R.id.period_homework_details);
            parentViewStatus = (TextView)v.findViewById(R.id.parent_view_status);
            studentViewStatus = (TextView)v.findViewById(R.id.student_view_status);
            classNameLabel = (TextView)v.findViewById(R.id.tvClass);
            classworkLayout = (LinearLayout)v.findViewById(R.id.classwork_layout);
            homeworkLayout = (LinearLayout)v.findViewById(R.id.homework_layout);
            periodTimeLayout = (LinearLayout)v.findViewById(R.id.period_time_layout);
            attachmentParentLayout = (LinearLayout) v.findViewById(R.id.attachment_layout_parent);
            attachmentInnerLayout = (LinearLayout) v.findViewById(R.id.attachment_layout_inner);
            facultyNameContainer = v.findViewById(R.id.containerFacultyName);
            facultyNameLabel = (TextView)v.findViewById(R.id.tvFacultyName);
            createdDateLabel = (TextView)v.findViewById(R.id.tvCreatedDate);
            statusLayout = v.findViewById(R.id.status_layout);
            this.listener = listener;
            parentViewStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status taps are ignored for parent and student users, in addition to the row
                    // being hidden for them.
                    if (hideViewStatus) return;
                    // getAdapterPosition is compared with AdapterView.INVALID_POSITION, which has
                    // the same value, -1, as RecyclerView.NO_POSITION. Taps on a row that is being
                    // removed or not yet laid out are therefore dropped.
                    if (getAdapterPosition()!=AdapterView.INVALID_POSITION && AssignmentViewHolder.this.listener!=null) {
                        AssignmentViewHolder.this.listener.onParentStatusClick(assignments.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });

            studentViewStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hideViewStatus) return;
                    if (getAdapterPosition()!=AdapterView.INVALID_POSITION && AssignmentViewHolder.this.listener!=null) {
                        AssignmentViewHolder.this.listener.onStudentStatusClick(assignments.get(getAdapterPosition()), getAdapterPosition());
                    }
                }
            });
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        //Click listener for onItemClick
        @Override
        public void onClick(View v) {
            if (getAdapterPosition()!=AdapterView.INVALID_POSITION && listener!=null) {
                listener.onItemClick(assignments.get(getAdapterPosition()), getAdapterPosition());
            }
        }

        //Long click listener for onItemLongClick
        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition()!=AdapterView.INVALID_POSITION && listener!=null) {
                listener.onItemLongClick(assignments.get(getAdapterPosition()), getAdapterPosition());
            }
            // Returning true consumes the long press even when no listener is set, so a long press
            // never also fires the row click.
            return true;
        }
    }

    /**
     * One listener is shared by all attachment buttons; it needs both the button tag and the
     * login token before opening anything.
     */
    View.OnClickListener attachmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a tag carry no attachment id and are skipped.
            if (v.getTag() == null) return;
            if (authToken.equals("")) return;
            // The cast means this listener only works on AppCompatButton views. The button label
            // is passed on as the file name, together with the attachment id from the tag and the
            // login token.
            CommonUtils.downloadAttachment(context, (String)v.getTag(), ((AppCompatButton)v).getText().toString(), authToken);
        }
    };
}

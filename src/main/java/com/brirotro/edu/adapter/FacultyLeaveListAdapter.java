/*
 * Binds leave requests to rows showing the student's name, labelled roll number, date range,
 * reason, optional comment, who applied and any attachment. Rows with status 0 also show confirm
 * and reject icons. The adapter hands its LeaveActionListener to each holder on creation, and the
 * holder's click handlers forward the record at the current adapter position together with that
 * position. The adapter itself never changes the list or a record's status after a tap.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.StudentLeaveRecord;
import com.brirotro.skipsschool.R;

import java.util.List;

public class FacultyLeaveListAdapter extends RecyclerView.Adapter<FacultyLeaveListAdapter.FacultyLeaveViewHolder> {
    private List<StudentLeaveRecord> leaves ;
    private LeaveActionListener listener;
    /**
     * Prefix for the roll number text, e.g. label "Roll" and roll number 12 show "Roll: 12".
     */
    private String label;
    /**
     * Controls only the class-name view: true shows leave.className, false hides it.
     */
    private boolean showStatus = false;

    public FacultyLeaveListAdapter(Context context, List<StudentLeaveRecord> leaves, LeaveActionListener listener, String label, boolean showStatus) {
        this.leaves = leaves;
        context.getResources().getColor(R.color.leave_status_confirmed);
        context.getResources().getColor(R.color.leave_status_pending);
        this.listener = listener;
        this.label = label;
        this.showStatus = showStatus;
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    @Override
    public void onBindViewHolder(FacultyLeaveViewHolder holder, int position) {
        StudentLeaveRecord leave = leaves.get(position);
        if (showStatus) {
            holder.classesView.setVisibility(View.VISIBLE);
            holder.classesView.setText(leave.className);
        } else {
            holder.classesView.setVisibility(View.GONE);
        }
        holder.nameView.setText(leave.firstName + " " + leave.lastName);
        holder.rollNumberView.setText(label + ": " + leave.rollNumber);
        // Equal start and end dates, compared ignoring case, show a single date; otherwise the
        // text reads "start to end".
        holder.durationView.setText(leave.startDate.equalsIgnoreCase(leave.endDate) ? leave.startDate : leave.startDate + " to " + leave.endDate);
        holder.reasonView.setText(leave.reason);
        // Each optional view is set to visible or gone in both branches, so a recycled row never
        // keeps the previous record's state.
        if (TextUtils.isEmpty(leave.comment)) {
            holder.commentView.setVisibility(View.GONE);
        } else {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(leave.comment);
        }
        // userType 0 is shown as Student and any other value as Parent.
        holder.appliedOnView.setText("Applied on: " + leave.createdOn + " by " + (leave.userType.intValue() == 0 ? "Student" : "Parent"));

        // Only status 0 shows the confirm and reject icons; any other value hides both.
        if (leave.status.intValue() == 0) {
            holder.confirmView.setVisibility(View.VISIBLE);
            holder.rejectView.setVisibility(View.VISIBLE);
        } else {
            holder.confirmView.setVisibility(View.GONE);
            holder.rejectView.setVisibility(View.GONE);
        }

        // Visibility depends on attachmentId, while the text shown is fileName.
        if (!TextUtils.isEmpty(leave.attachmentId)) {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            holder.attachmentView.setText(leave.fileName);
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public FacultyLeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FacultyLeaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_leave_list_faculty, parent, false), listener);
    }

    /**
     * The position passed is the adapter position at tap time, which can differ from the position
     * used when the row was bound.
     */
    public interface LeaveActionListener {
        void onConfirm(StudentLeaveRecord leave, int position);
        void onReject(StudentLeaveRecord leave, int position);
        void onAttachmentClick(StudentLeaveRecord leave, int position);
    }

    public class FacultyLeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView rollNumberView;
        TextView classesView;
        TextView durationView;
        TextView reasonView;
        TextView commentView;
        TextView appliedOnView;
        ImageView confirmView;
        ImageView rejectView;
        TextView attachmentView;
        View attachmentContainer;
        /**
         * Set once from the adapter's listener when the holder is created.
         */
        private FacultyLeaveListAdapter.LeaveActionListener actionListener;


        public FacultyLeaveViewHolder(View itemView, FacultyLeaveListAdapter.LeaveActionListener listener) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.tvStudentName);
            rollNumberView = (TextView)itemView.findViewById(R.id.tvStudentRollNumber);
            classesView = (TextView)itemView.findViewById(R.id.tvClasses);
            durationView = (TextView)itemView.findViewById(R.id.tvDuration);
            reasonView = (TextView)itemView.findViewById(R.id.tvReason);
            commentView = (TextView)itemView.findViewById(R.id.tvComment);
            appliedOnView = (TextView)itemView.findViewById(R.id.tvAppliedOnDate);
            confirmView = (ImageView) itemView.findViewById(R.id.ivConfirmLeave);
            rejectView = (ImageView) itemView.findViewById(R.id.ivRejectLeave);
            attachmentView = (TextView) itemView.findViewById(R.id.tvAttachment);
            attachmentContainer = itemView.findViewById(R.id.containerAttachment);
            this.actionListener = listener;

            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row is being removed or not laid out, so no record is
                    // looked up or forwarded.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    actionListener.onAttachmentClick(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    actionListener.onConfirm(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            rejectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    actionListener.onReject(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });

        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            actionListener.onConfirm(leaves.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}

/*
 * Shows a list of leave requests, one row each, with a cancel control and an optional attachment
 * link. onBindViewHolder fills a row from the LeaveRequest at that position and hides the comment,
 * cancel icon, target name and attachment parts when they do not apply. Taps on the cancel icon
 * and on the attachment area go to the LeaveActionListener given at construction, along with the
 * request and its adapter position. The row itself has no click handler.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.LeaveRequest;
import com.brirotro.skipsschool.R;

import java.util.List;

public class LeaveListAdapter extends RecyclerView.Adapter<LeaveListAdapter.LeaveViewHolder> {

    private List<LeaveRequest> leaves;
    /**
     * When true, each row shows " for " followed by the request's firstName.
     */
    private boolean showTarget;
    private LeaveActionListener listener;

    public LeaveListAdapter(Context context, List<LeaveRequest> leaves, boolean showTarget,LeaveActionListener listener) {
        this.leaves = leaves;
        Resources resources = context.getResources();
        int confirmedColor = resources.getColor(R.color.leave_status_confirmed);
        int pendingColor = resources.getColor(R.color.leave_status_pending);
        this.showTarget = showTarget;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        LeaveRequest request = leaves.get(position);
        holder.reasonView.setText(request.reason);
        // A leave whose start equals its end shows one date; otherwise the two are joined, so a
        // start of "A" and an end of "B" give "A to B". The comparison ignores case.
        String date = request.startDate.equalsIgnoreCase(request.endDate) ? request.startDate :
                (request.startDate + " to " + request.endDate);
        holder.durationView.setText(date);
        holder.appliedOnView.setText(request.createdOn);

        if(TextUtils.isEmpty(request.comment)) {
            holder.commentView.setVisibility(View.GONE);
        }
        else {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(request.comment);
        }

        // Only status 0 shows the cancel icon, so cancel taps can come only from rows with that
        // status.
        if(request.status == 0)
            holder.cancelIcon.setVisibility(View.VISIBLE);
        else
            holder.cancelIcon.setVisibility(View.GONE);

        if(showTarget) {
            holder.appliedForView.setVisibility(View.VISIBLE);
            holder.appliedForView.setText(" for " + request.firstName);
        }
        else
            holder.appliedForView.setVisibility(View.GONE);

        // Whether the attachment shows depends on attachmentId, but the text displayed is
        // fileName.
        if(!TextUtils.isEmpty(request.attachmentId)) {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            holder.attachmentView.setText(request.fileName);
        }
        else
            holder.attachmentContainer.setVisibility(View.GONE);
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LeaveViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_leave_list_parent_student,parent,false)
                ,listener);
    }

    public class LeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView reasonView;
        TextView durationView;
        TextView commentView;
        TextView appliedOnView;
        TextView appliedForView;
        ImageView cancelIcon;
        View attachmentContainer;
        TextView attachmentView;
        private LeaveActionListener listener;

        public LeaveViewHolder(View itemView,final LeaveActionListener listener) {
            super(itemView);

            this.reasonView = itemView.findViewById(R.id.tvReason);
            this.durationView = itemView.findViewById(R.id.tvDuration);
            this.commentView = itemView.findViewById(R.id.tvComment);
            this.appliedOnView = itemView.findViewById(R.id.tvAppliedOnDate);
            this.appliedForView = itemView.findViewById(R.id.tvAppliedFor);
            this.cancelIcon = itemView.findViewById(R.id.ivCancelLeave);
            this.attachmentView = itemView.findViewById(R.id.tvAttachment);
            this.attachmentContainer = itemView.findViewById(R.id.containerAttachment);

            this.listener = listener;

            // The listener is captured from the constructor argument. The position is checked
            // first because a tap can arrive while the row is being removed.
            attachmentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    listener.onAttachmentClicked(leaves.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            // The holder's own onClick serves only the cancel icon.
            cancelIcon.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Reported as onLeaveClicked, with the request found in leaves by adapter position.
            listener.onLeaveClicked(leaves.get(getAdapterPosition()), getAdapterPosition());
        }

    }

    public interface LeaveActionListener {
        void onLeaveClicked(LeaveRequest leave, int position);
        void onAttachmentClicked(LeaveRequest leave, int position);
    }

}

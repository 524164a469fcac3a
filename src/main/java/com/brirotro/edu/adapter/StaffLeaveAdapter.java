/*
 * Lists staff leave requests with the applicant, date range and day count, leave type, notes,
 * application date and an HTML status line, and tints each row's background by status. statusHtml
 * both builds the status text and sets the shared currentColor field, which onBindViewHolder reads
 * right after, so those two steps must stay in that order. Status colors and their hex forms are
 * resolved once in the constructor. updateLeaves swaps the list and chooses the change
 * notifications, and taps go to an optional OnLeaveClickListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.StaffLeaveData.LeaveBean;
import com.brirotro.skipsschool.R;

import java.util.List;

public class StaffLeaveAdapter extends RecyclerView.Adapter<StaffLeaveAdapter.StaffLeaveViewHolder> {
    private List<LeaveBean> leaves;
    private OnLeaveClickListener listener;

    /**
     * Scratch value written by statusHtml and read later in the same bind. It carries no per-row
     * state from one bind to the next.
     */
    private int currentColor;

    private final int mixColor, pendingColor, cancelledColor, confirmedColor, rejectedColor;
    private String pendingHex, cancelledHex, confirmedHex, rejectedHex;

    public StaffLeaveAdapter(Context context, List<LeaveBean> leaves, OnLeaveClickListener listener) {
        this.leaves = leaves;
        this.listener = listener;

        mixColor = ContextCompat.getColor(context, R.color.staff_leave_status_mix);
        pendingColor = ContextCompat.getColor(context, R.color.staff_leave_status_pending);
        cancelledColor = ContextCompat.getColor(context, R.color.staff_leave_status_cancelled);
        confirmedColor = ContextCompat.getColor(context, R.color.staff_leave_status_confirmed);
        rejectedColor = ContextCompat.getColor(context, R.color.staff_leave_status_rejected);

        currentColor = mixColor;

        // Masking with 0xffffff drops the alpha byte, so only the RGB part goes into the font
        // tags.
        pendingHex = Integer.toHexString(pendingColor & 0xffffff);
        cancelledHex = Integer.toHexString(cancelledColor & 0xffffff);
        confirmedHex = Integer.toHexString(confirmedColor & 0xffffff);
        rejectedHex = Integer.toHexString(rejectedColor & 0xffffff);
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }

    @Override
    public void onBindViewHolder(StaffLeaveViewHolder holder, int position) {
        LeaveBean leave = leaves.get(position);

        holder.usernameText.setText(leave.username);
        // Equal start and end dates show a single date. Otherwise both dates are joined with " -
        // ", and the day count follows in parentheses.
        String dayText = leave.startDate.equals(leave.endDate) ? leave.startDate : (leave.startDate + " - " + leave.endDate);
        dayText += " (" + leave.days + " day(s))";

        holder.durationText.setText(dayText);
        holder.leaveTypeText.setText(String.format("Leave Type: %s", leave.leaveType));
        holder.notesText.setText(leave.notes);
        holder.appliedOnText.setText(String.format("Applied on: %s", leave.appliedOn));
        holder.leaveStatusText.setText(Html.fromHtml(statusHtml(leave.days, leave.pendingCount, leave.confirmedCount, leave.rejectedCount, leave.cancelledCount)));

        // SRC mode replaces the image's pixels with currentColor, which statusHtml set for this
        // leave on the line above.
        holder.backgroundView.setColorFilter(currentColor, PorterDuff.Mode.SRC);
    }

    @Override
    public StaffLeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_staff_leave, parent, false);
        return new StaffLeaveViewHolder(view, listener);
    }

    // Also sets currentColor, which the bound row uses for its background
    private String statusHtml(float days, float pendingDays, float confirmedDays, float rejectedDays, float cancelledDays) {
        // The checks run in this order, and each compares one status count with the total days
        // using exact float equality, so the first full match wins. A leave with zero days and all
        // counts zero therefore resolves to PENDING.
        if (pendingDays == days) {
            currentColor = pendingColor;
            return "<font color=#" + pendingHex + ">PENDING</font>";
        } else if (cancelledDays == days) {
            currentColor = cancelledColor;
            return "<font color=#" + cancelledHex + ">CANCELLED</font>";
        } else if (confirmedDays == days) {
            currentColor = confirmedColor;
            return "<font color=#" + confirmedHex + ">CONFIRMED</font>";
        } else if (rejectedDays == days) {
            currentColor = rejectedColor;
            return "<font color=#" + rejectedHex + ">REJECTED</font>";
        } else {
            // The mixed case lists each nonzero count in its color, with grey separators between
            // parts. For example, days 3, pending 1 and confirmed 2 give "PENDING: 1.0 |
            // CONFIRMED: 2.0".
            currentColor = mixColor;
            return
                    (pendingDays == 0 ? "" : "<font color=#" + pendingHex + ">PENDING: " + pendingDays + "</font><font color=#535353> | </font>")
                            + (cancelledDays == 0 ? "" : "<font color=#" + cancelledHex + ">CANCELLED: " + cancelledDays + (confirmedDays == 0 && rejectedDays == 0 ? "</font>" : "</font><font color=#535353> | </font>"))
                            + (confirmedDays == 0 ? "" : "<font color=#" + confirmedHex + ">CONFIRMED: " + confirmedDays + (rejectedDays == 0 ? "</font>" : "</font><font color=#535353> | </font>"))
                            + (rejectedDays == 0 ? "" : "<font color=#" + rejectedHex + ">REJECTED: " + rejectedDays + "</font>");
        }
    }

    public void updateLeaves(List<LeaveBean> leaves) {
        // Compared before the reference is replaced. Growth notifies the old rows as changed and
        // the rows past them as inserted.
        int oldSize = this.leaves.size();
        boolean rangeChanged = oldSize < leaves.size();

        this.leaves = leaves;
        // For 5 old and 8 new leaves, rows 0–4 are marked changed and 3 rows are inserted at
        // position 5. Lists of equal or smaller size fall back to a full refresh.
        if (rangeChanged) {
            notifyItemRangeChanged(0, oldSize);
            notifyItemRangeInserted(oldSize, leaves.size() - oldSize);
        } else notifyDataSetChanged();
    }

    public class StaffLeaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView backgroundView;
        TextView usernameText, durationText, leaveTypeText, notesText, appliedOnText, leaveStatusText;

        private OnLeaveClickListener listener;

        public StaffLeaveViewHolder(View view, OnLeaveClickListener listener) {
            super(view);

            backgroundView = (ImageView) view.findViewById(R.id.ivBackground);
            usernameText = (TextView) view.findViewById(R.id.tvUsername);
            durationText = (TextView) view.findViewById(R.id.tvDuration);
            leaveTypeText = (TextView) view.findViewById(R.id.tvLeaveType);
            leaveStatusText = (TextView) view.findViewById(R.id.tvLeaveStatus);
            notesText = (TextView) view.findViewById(R.id.tvNotes);
            appliedOnText = (TextView) view.findViewById(R.id.tvAppliedOnDate);

            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips taps during removal or pending updates, and also when no listener was
            // supplied.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (listener != null)
                listener.onItemClick(leaves.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * Receives the tapped leave and its adapter position in the current list.
     */
    public interface OnLeaveClickListener {
        void onItemClick(LeaveBean leaveBean, int position);
    }
}

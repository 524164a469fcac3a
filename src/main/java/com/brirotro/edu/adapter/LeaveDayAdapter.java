/*
 * Shows each day of a staff leave as a RecyclerView row with its date split into day, month name
 * and year, a background for full or half day, and its status. The isOwnLeave flag, fixed in the
 * constructor, chooses between two row modes that the binder and view holder must agree on: one's
 * own leave shows a status label and possibly a cancel button, while someone else's leave shows
 * confirm and reject icons and a cancelled label. Status codes 0 pending, 1 rejected, 2 confirmed
 * and 3 cancelled are shared by binding and the click callbacks, whose action numbers reuse 1, 2
 * and 3.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.StaffLeave.LeaveDay;
import com.brirotro.skipsschool.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class LeaveDayAdapter extends RecyclerView.Adapter<LeaveDayAdapter.LeaveDayViewHolder>
{

    private List<LeaveDay> leaveDays;
    private OnLeaveDayClickListener listener;
    /**
     * Status and disabled colours are resolved from resources once in the constructor so binding
     * only applies stored ints.
     */
    private final int confirmedColor;
    private final int rejectedColor;
    private final int pendingColor;
    private final int cancelledColor;
    private final int disabledColor;

    /**
     * Read by both onBindViewHolder and the holder constructor; it is only assigned in the adapter
     * constructor, which keeps the two in step about which views were looked up.
     */
    private boolean isOwnLeave = true;

    public interface OnLeaveDayClickListener  {
        /**
         * action is 1 to reject, 2 to confirm or 3 to cancel, matching the status code the day
         * would move to.
         */
        void onStatusAction(LeaveDay leaveDay , int position, int action);
        void onLeaveDayLongClick(LeaveDay leaveDay , int position);
    }

    public LeaveDayAdapter(Context context, List<LeaveDay> leaveDays, OnLeaveDayClickListener listener, boolean isOwnLeave) {
        this.disabledColor = ContextCompat.getColor(context,R.color.staff_leave_disabled_button);
        this.leaveDays = leaveDays;
        this.listener = listener;

        pendingColor = ContextCompat.getColor(context,R.color.staff_leave_status_pending);
        cancelledColor = ContextCompat.getColor(context,R.color.staff_leave_status_cancelled);
        confirmedColor = ContextCompat.getColor(context,R.color.staff_leave_status_confirmed);
        rejectedColor = ContextCompat.getColor(context,R.color.staff_leave_status_rejected);

        this.isOwnLeave = isOwnLeave;

    }

    @Override
    public int getItemCount() {
        return leaveDays.size();
    }

    @Override
    public void onBindViewHolder(LeaveDayViewHolder holder, int position) {

        LeaveDay leaveDay = leaveDays.get(position);

        // The date string is cut by fixed positions, so it must be shaped like dd-MM-yyyy:
        // "05-03-2018" gives day "05", month "03" (shown as "Mar") and year "2018", whatever the
        // separators are; a shorter or null string gives empty parts instead of throwing.
        holder.dateView.setText(substringOrEmpty(leaveDay.date ,  0 , 2));
        holder.yearView.setText(substringOrEmpty(leaveDay.date , 6 , 10));
        holder.monthView.setText(formatMonthName(substringOrEmpty(leaveDay.date,3 , 5)));

        // 0 = full day, 1 = first half, 2 = second half
        switch (leaveDay.halfDay) {
            case 0:
                holder.dateContainer.setBackgroundResource(R.drawable.bg_full_activated_leave_date);
                break;
            case 1:
                holder.dateContainer.setBackgroundResource(R.drawable.bg_first_half_activated_leave_date);

                break;
            case 2:
                holder.dateContainer.setBackgroundResource(R.drawable.bg_second_half_activated_leave_date);

                break;
        }

        // cancelLeaveButton and leaveStatusView exist only in own-leave mode, because the holder
        // looks them up only when isOwnLeave is true.
        if(isOwnLeave) {

            // Status 3 is cancelled and 1 is rejected, so neither can be cancelled again; for
            // pending or confirmed days the item's own cancellable flag decides.
            if(leaveDay.status == 3 || leaveDay.status == 1) {
                // leave was cancelled or rejected, hide the cancel button
                holder.cancelLeaveButton.setVisibility(View.GONE);
            } else {
                // leave was neither cancelled nor rejected, it can still be cancelled
                holder.cancelLeaveButton.setVisibility(leaveDay.cancellable ?  View.VISIBLE : View.GONE);
            }

            switch (leaveDay.status) {
                case 0 :
                    holder.leaveStatusView.setText("PENDING");
                    holder.leaveStatusView.setTextColor(pendingColor);
                    break;
                case 1 :
                    holder.leaveStatusView.setText("REJECTED");
                    holder.leaveStatusView.setTextColor(rejectedColor);
                    break;
                case 2 :
                    holder.leaveStatusView.setText("CONFIRMED");
                    holder.leaveStatusView.setTextColor(confirmedColor);
                    break;
                case 3 :
                    holder.leaveStatusView.setText("LEAVE \nCANCELLED");
                    holder.leaveStatusView.setTextColor(cancelledColor);
                    break;
            }
        } else {
            // With the DST mode the filter leaves the icon's own colours, while SRC_ATOP paints it
            // in disabledColor, so only the icon matching the current status (confirmed for 2,
            // rejected for 1) keeps its colour and the other is greyed.
            holder.confirmedIcon.setColorFilter(disabledColor, leaveDay.status == 2 ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP);
            holder.rejectedIcon.setColorFilter(disabledColor, leaveDay.status == 1 ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP);
                    holder.cancelledView.setVisibility(leaveDay.status == 3 ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public LeaveDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_staff_leave_individual_day, parent,false);
        return new LeaveDayViewHolder(v,listener);
    }

    public class LeaveDayViewHolder extends RecyclerView.ViewHolder
    {

        TextView dateView;
        TextView monthView;
        TextView yearView;
        TextView leaveStatusView;
        TextView cancelledView;

        View dateContainer;
        View cancelLeaveButton;

        ImageView rejectedIcon;
        ImageView confirmedIcon;

        private OnLeaveDayClickListener listener;


        View ownLeaveContainer;

        /**
         * The reject and confirm icons get handlers in both modes, while the own-leave container
         * is made visible and the cancel button is wired only in own-leave mode.
         */
        public LeaveDayViewHolder(View view, OnLeaveDayClickListener listener) {
            super(view);

            dateView =  view.findViewById(R.id.tvDate);
            yearView =  view.findViewById(R.id.tvYear);
            monthView =  view.findViewById(R.id.tvMonth);
            cancelledView =  view.findViewById(R.id.tvLeaveCancelled);
            dateContainer  = view.findViewById(R.id.containerDate);

            rejectedIcon =  view.findViewById(R.id.ivRejected);
            confirmedIcon =  view.findViewById(R.id.ivConfirmed);

            this.listener = listener;
            rejectedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each handler rechecks the position at click time, since the holder may have
                    // been rebound or its item removed since construction.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if(listener!=null)
                        listener.onStatusAction(leaveDays.get(getAdapterPosition()),getAdapterPosition(), 1);
                }
            });
            confirmedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (listener != null)
                        listener.onStatusAction(leaveDays.get(getAdapterPosition()), getAdapterPosition(), 2);
                }
            });
            if(isOwnLeave) {
                ownLeaveContainer = view.findViewById(R.id.ownLeaveContainer);
                ownLeaveContainer.setVisibility(View.VISIBLE);
                cancelLeaveButton =  view.findViewById(R.id.cancelLeave);
                leaveStatusView =  view.findViewById(R.id.tvLeaveStatus);
                cancelLeaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        if (listener != null)
                            listener.onStatusAction(leaveDays.get(getAdapterPosition()), getAdapterPosition(), 3);
                    }
                });
            }
            // Long presses on pending days (status 0) are ignored; returning false does not
            // consume the event, so other handling of the long press still runs.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
                    if (listener != null && leaveDays.get(getAdapterPosition()).status != 0)
                        listener.onLeaveDayLongClick(leaveDays.get(getAdapterPosition()), getAdapterPosition());
                    return false;
                }
            });
        }


    }

    /**
     * The month number is turned into a calendar month index by subtracting one, so "03" gives
     * index 2 and the short English name "Mar"; the year and day are only there to build a valid
     * date and do not affect the name.
     */
    private String formatMonthName(String monthNum) {
        String monthName = "";
        try {
            monthName = new GregorianCalendar(2017, Integer.parseInt(monthNum) - 1,1).getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return monthName;
    }

    /**
     * Any failure, such as a null source or indices past the end of the string, is swallowed and
     * gives "", so a malformed date shows blank fields rather than crashing the bind.
     */
    private String substringOrEmpty(String source, int startIndex, int endIndex) {
        String subString = "";
        try {
            subString = source.substring(startIndex, endIndex);
        } catch (Exception e) {
        }
        return subString;
    }

}

/*
 * Shows one card per class period with its subject, a start–end time range, a present or absent
 * icon with a matching card color, and an on-leave label. The constructor resolves the two card
 * colors once, onCreateViewHolder inflates a row whose views the holder looks up a single time,
 * and onBindViewHolder fills them from the period at that position. The adapter reads the list it
 * was given directly, so later changes to that list show only after a notify call.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.PeriodAttendance;
import com.brirotro.skipsschool.R;

import java.util.List;

public class AttendancePeriodAdapter extends RecyclerView.Adapter<AttendancePeriodAdapter.AttendancePeriodViewHolder> {

    private List<PeriodAttendance> periods;
    /**
     * Resolved once in the constructor, so binding does no resource lookups.
     */
    private final int absentColor, presentColor;

    public AttendancePeriodAdapter(Context context, List<PeriodAttendance> periods) {
        this.periods = periods;
        this.presentColor = context.getResources().getColor(R.color.attendance_present);
        this.absentColor = context.getResources().getColor(R.color.attendance_absent);
    }

    @Override
    public AttendancePeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_attendance_period_list, parent, false);
        return new AttendancePeriodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AttendancePeriodViewHolder holder, int position) {
        // Both time strings must contain a colon. For example, "09:30:00" and "10:15:00" show as
        // "09:30 - 10:15". A value with no colon makes lastIndexOf return -1, and substring then
        // throws.
        PeriodAttendance attendance = periods.get(position);

        holder.periodNameText.setText(attendance.periodSubject);
        // Times drop their last ":"-separated part (seconds)
        holder.timeText.setText(
                attendance.startTime.substring(0, attendance.startTime.lastIndexOf(":"))
                        + " - " + attendance.finishTime.substring(0, attendance.finishTime.lastIndexOf(":")));
        // Only "p" in either case counts as present. Any other value, such as "a", shows the
        // absent icon and the absent color, and attendance must not be null.
        if (attendance.attendance.equalsIgnoreCase("p")) {
            holder.absentIcon.setVisibility(View.GONE);
            holder.presentIcon.setVisibility(View.VISIBLE);
        } else {
            holder.absentIcon.setVisibility(View.VISIBLE);
            holder.presentIcon.setVisibility(View.GONE);
        }
        holder.cardView.setCardBackgroundColor(attendance.attendance.equalsIgnoreCase("p") ? presentColor : absentColor);
        // Any nonzero onLeave shows the label, whatever the attendance value is.
        holder.onLeaveText.setVisibility(attendance.onLeave == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return periods.size();
    }

    public class AttendancePeriodViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        View presentIcon, absentIcon;
        TextView periodNameText, timeText, onLeaveText;

        public AttendancePeriodViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cvContainer);
            presentIcon = itemView.findViewById(R.id.containerIconPresent);
            absentIcon = itemView.findViewById(R.id.containerIconAbsent);
            periodNameText = (TextView) itemView.findViewById(R.id.tvPeriodName);
            onLeaveText = (TextView) itemView.findViewById(R.id.tvOnLeave);
            timeText = (TextView) itemView.findViewById(R.id.tvTimeDuration);
        }
    }

}

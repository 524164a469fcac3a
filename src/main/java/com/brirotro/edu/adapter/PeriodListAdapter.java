/*
 * Shows a period timetable in which each PeriodBean becomes a row with start and end time, subject
 * text and standard-division text. A PeriodBean whose periodId is "-1" is treated as a
 * placeholder: its row hides the period container and shows an add-period container instead. Rows
 * are recycled through a holder kept in the view tag, and every visibility the row can change is
 * set on both branches.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.PeriodBean;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class PeriodListAdapter extends BaseAdapter {
    private final ArrayList<PeriodBean> periods;
    private LayoutInflater inflater;

    public PeriodListAdapter(Context context,
                             ArrayList<PeriodBean> periods) {
        this.periods = periods;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return periods.size();
    }

    @Override
    public Object getItem(int position) {
        return periods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PeriodHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_period_wise_attendance_list, parent, false);
            holder = new PeriodHolder();
            // Kept as plain Views because they are only used to switch which of the two containers
            // is shown.
            holder.periodContainer = convertView.findViewById(R.id.containerPeriod);
            holder.addPeriodContainer = convertView.findViewById(R.id.containerAddPeriod);
            holder.startTime = (TextView) convertView.findViewById(R.id.period_starttime);
            holder.endTime = (TextView) convertView.findViewById(R.id.period_endtime);
            holder.subject = (TextView) convertView.findViewById(R.id.period_subject);
            holder.stdDiv = (TextView) convertView.findViewById(R.id.period_std_div);
            convertView.setTag(holder);
        } else {
            holder = (PeriodHolder) convertView.getTag();
        }

        holder.startTime.setText(periods.get(position).startTime);
        holder.endTime.setText(periods.get(position).endTime);
        // With a second subject both are joined, e.g. subject "Maths" and secondSubject "Physics"
        // give "Maths - Physics"; a null or empty secondSubject shows the subject alone.
        holder.subject.setText(TextUtils.isEmpty(periods.get(position).secondSubject) ?
                periods.get(position).subject : periods.get(position).subject + " - " + periods.get(position).secondSubject);
        // Both standard and division must be non-empty, so standard "8" with an empty division
        // hides the line. A hidden line keeps its old text in the recycled view but does not show
        // it.
        if (TextUtils.isEmpty(periods.get(position).standard) ||
                TextUtils.isEmpty(periods.get(position).division)) {
            holder.stdDiv.setVisibility(View.GONE);
        } else {
            holder.stdDiv.setVisibility(View.VISIBLE);
            holder.stdDiv.setText(periods.get(position).standard + " - " + periods.get(position).division);
        }

        // periodId must not be null here, since equals is called on it. The placeholder row still
        // has its time and subject text set before the containers are switched.
        if (periods.get(position).periodId.equals("-1")) {
            holder.periodContainer.setVisibility(View.GONE);
            holder.addPeriodContainer.setVisibility(View.VISIBLE);
        } else {
            holder.periodContainer.setVisibility(View.VISIBLE);
            holder.addPeriodContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class PeriodHolder {
        private View periodContainer, addPeriodContainer;
        private TextView startTime, endTime, subject, stdDiv;
    }
}

/*
 * Shows each PeriodBean of a list as a row with its period id and details text. The list passed in
 * is held as is, not copied, so the count and the rows follow whatever that list holds when the
 * AdapterView next asks. getView inflates a row only when no recycled view is offered, and keeps
 * its two TextViews in a holder stored as the view's tag.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.PeriodBean;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class AddAssignmentPeriodListAdapter extends BaseAdapter {
    private final ArrayList<PeriodBean> periods;
    private LayoutInflater inflater;

    public AddAssignmentPeriodListAdapter(Context context,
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

    /**
     * The id is just the position, so it does not follow an item if the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView was inflated by this method, so its tag is always an
        // AssignmentPeriodHolder. Both text fields are overwritten on every call, so no stale text
        // carries over from an earlier period.
        AssignmentPeriodHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_add_assignment_period, parent, false);
            holder = new AssignmentPeriodHolder();
            holder.periodId = (TextView) convertView.findViewById(R.id.period_id);
            holder.details = (TextView) convertView.findViewById(R.id.period_details);
            convertView.setTag(holder);
        } else {
            holder = (AssignmentPeriodHolder) convertView.getTag();
        }

        holder.periodId.setText(periods.get(position).periodId);
        holder.details.setText(periods.get(position).details);
        return convertView;
    }

    private class AssignmentPeriodHolder {
        private TextView periodId, details;
    }
}

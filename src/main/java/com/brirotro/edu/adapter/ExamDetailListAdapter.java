/*
 * Shows each ClassInfo as a row that cannot be clicked, with exam date, time and subject, an
 * optional comment line and an optional total line. The Context is kept past construction because
 * the total label is read from string resources each time a row is bound. Rows are recycled
 * through a holder kept in the view tag. For that reason every visibility a row can change is set
 * on both branches, so a hidden line never leaks into the next item.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.ClassInfo;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

/**
 * Read-only list of exam details.
 */
public class ExamDetailListAdapter extends BaseAdapter {
    private final ArrayList<ClassInfo> details;
    private LayoutInflater inflater;

    /**
     * Kept so getView can look up the total label string.
     */
    private Context context;

    public ExamDetailListAdapter(Context context,
                                 ArrayList<ClassInfo> details) {
        this.details = details;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning false for every position means no row can be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is either null or a row inflated here, so its tag is always an
        // ExamDetailHolder.
        ExamDetailHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_exam_detail_list, parent, false);
            holder = new ExamDetailHolder();
            holder.date = (TextView) convertView.findViewById(R.id.detail_exam_date);
            holder.time = (TextView) convertView.findViewById(R.id.detail_exam_time);
            holder.subject = (TextView) convertView.findViewById(R.id.detail_exam_subject);
            holder.comments = (TextView) convertView.findViewById(R.id.detail_exam_comments);
            holder.totalMarks = (TextView) convertView.findViewById(R.id.detail_exam_total_marks);
            convertView.setTag(holder);
        } else {
            holder = (ExamDetailHolder) convertView.getTag();
        }

        holder.date.setText(details.get(position).getDate());
        holder.time.setText(details.get(position).getTime());
        holder.subject.setText(details.get(position).getSubject());

        // getDetails must not be null here, unlike getTotal below. A recycled row may have hidden
        // the comment, so visibility is set again on both branches.
        if (details.get(position).getDetails().isEmpty()) {
            holder.comments.setVisibility(View.GONE);
        } else {
            holder.comments.setVisibility(View.VISIBLE);
        }
        holder.comments.setText(details.get(position).getDetails());

        // The total line shows only when there is a total. It is the label followed by one space
        // and the total, for example "Total: 80" if the label is "Total:".
        if (details.get(position).getTotal() != null && !details.get(position).getTotal().isEmpty()) {
            // Reset to VISIBLE because a recycled row may have had this line hidden for an item
            // without a total.
            holder.totalMarks.setVisibility(View.VISIBLE);
            holder.totalMarks.setText(context.getString(R.string.total_textview) + " " + details.get(position).getTotal());
        } else {
            // The old text is left in place; the view is only hidden, so it takes no space.
            holder.totalMarks.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ExamDetailHolder {
        private TextView date, time, subject, comments, totalMarks;
    }
}

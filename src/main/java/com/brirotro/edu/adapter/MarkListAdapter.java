/*
 * Shows a mark sheet as rows of subject and score that cannot be clicked. Rows are styled by
 * position: the first row is an orange header, and a closing "Total Marks" and "Percentage" pair
 * is shown in bold. An extra detail line under a row appears only when that item has exam details.
 * Each call inflates a fresh row and ignores convertView, so styles set for one row can never
 * carry over to another, at the cost of one inflation per bind.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.ExamResult;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class MarkListAdapter extends BaseAdapter {
    private final ArrayList<ExamResult> marks;
    /**
     * Needed to resolve the orange header colour through ContextCompat while binding.
     */
    private Context context;
    private LayoutInflater inflater;

    public MarkListAdapter(Context context, ArrayList<ExamResult> marks) {
        this.marks = marks;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returns false for every position, so no mark row reacts to taps.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The offered convertView is replaced, and the holder set as the tag is never read back by
        // this class.
        convertView = inflater.inflate(R.layout.list_row_marks_list, parent, false);
        MarkHolder holder = new MarkHolder();
        holder.subjectName = (TextView) convertView
                .findViewById(R.id.subject_name);
        holder.subjectScore = (TextView) convertView
                .findViewById(R.id.subject_score);
        holder.details = (TextView) convertView.findViewById(R.id.tvDetails);
        convertView.setTag(holder);

        // The first row is always styled as the header whatever its subject, even in a one-item
        // list where it is also the last row.
        if (position == 0) {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.orange));
            holder.subjectName.setTextColor(Color.WHITE);
            holder.subjectScore.setTextColor(Color.WHITE);
            // Passing the current typeface together with BOLD keeps the row's font family and
            // changes only its style.
            holder.subjectName.setTypeface(holder.subjectName.getTypeface(), Typeface.BOLD);
            holder.subjectScore.setTypeface(holder.subjectScore.getTypeface(), Typeface.BOLD);
            // setTextSize takes scaled pixels, so the header score is 18sp against 16sp on every
            // other row.
            holder.subjectScore.setTextSize(18);
        } else {
            // Bold needs both the position and the subject to match. With five rows, index 4 is
            // bold only if its subject equals "Percentage" ignoring case, and index 3 only if it
            // equals "Total Marks". Short-circuiting means a subject is compared only at those two
            // positions, and it must be non-null there.
            if (position == marks.size() - 1
                    && marks.get(position).subject.equalsIgnoreCase("Percentage")) {
                holder.subjectName.setTypeface(holder.subjectName.getTypeface(), Typeface.BOLD);
                holder.subjectScore.setTypeface(holder.subjectScore.getTypeface(), Typeface.BOLD);
                holder.subjectName.setTextColor(Color.BLACK);
                holder.subjectScore.setTextColor(Color.BLACK);
                holder.subjectScore.setTextSize(16);
            } else if (position == marks.size() - 2
                    && marks.get(position).subject.equalsIgnoreCase("Total Marks")) {
                holder.subjectName.setTypeface(holder.subjectName.getTypeface(), Typeface.BOLD);
                holder.subjectScore.setTypeface(holder.subjectScore.getTypeface(), Typeface.BOLD);
                holder.subjectName.setTextColor(Color.BLACK);
                holder.subjectScore.setTextColor(Color.BLACK);
                holder.subjectScore.setTextSize(16);
            } else {
                holder.subjectName.setTypeface(holder.subjectName.getTypeface(), Typeface.NORMAL);
                holder.subjectScore.setTypeface(holder.subjectScore.getTypeface(), Typeface.NORMAL);
                holder.subjectName.setTextColor(Color.BLACK);
                holder.subjectScore.setTextColor(Color.BLACK);
                holder.subjectScore.setTextSize(16);
            }
        }
        holder.subjectName.setText(marks.get(position).subject);
        holder.subjectScore.setText(marks.get(position).marks);

        // A null or empty examDetails hides the detail line entirely, so it takes no space in the
        // row.
        if (marks.get(position).examDetails != null && marks.get(position).examDetails.length() != 0) {
            holder.details.setVisibility(View.VISIBLE);
            holder.details.setText(marks.get(position).examDetails);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class MarkHolder {
        private TextView subjectName;
        private TextView subjectScore;
        private TextView details;
    }

}

/*
 * Binds DueDateStatus items to staff exam rows, colouring each row by its date status and filling
 * in name, exam id, details and class division. The status colours come from resources once, at
 * construction, and are reused for every row. getView takes a recycled row's holder from its tag.
 * Every branch of the status switch sets a background, so no colour lingers from an earlier item.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.DueDateStatus;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

/**
 * Staff version of the exam list. It uses a different row layout, and it wraps stdDiv in
 * String.valueOf, so a null stdDiv shows as "null".
 */
public class ExamListStaffAdapter extends BaseAdapter {
    private final ArrayList<DueDateStatus> exams;
    private LayoutInflater inflater;
    /**
     * Colour ints resolved once in the constructor; every row with the same status shares the same
     * value.
     */
    int upcomingColor, ongoingColor, completedColor;

    public ExamListStaffAdapter(Context context, ArrayList<DueDateStatus> exams) {
        this.exams = exams;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        upcomingColor = context.getResources().getColor(R.color.exam_status_upcoming);
        ongoingColor = context.getResources().getColor(R.color.exam_status_ongoing);
        completedColor = context.getResources().getColor(R.color.exam_status_completed);
    }

    @Override
    public int getCount() {
        return exams.size();
    }

    @Override
    public Object getItem(int position) {
        return exams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The same four view ids as ExamListAdapter are bound here, inside a separate staff row
        // layout.
        ExamStaffHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_staff_exam_list, parent, false);
            holder = new ExamStaffHolder();
            holder.name = (TextView) convertView.findViewById(R.id.exam_name);
            holder.examId = (TextView) convertView.findViewById(R.id.examination_id);
            holder.details = (TextView) convertView.findViewById(R.id.examination_details);
            holder.stdDiv = (TextView) convertView.findViewById(R.id.std_div);
            convertView.setTag(holder);
        } else {
            holder = (ExamStaffHolder) convertView.getTag();
        }

        // 1 = upcoming, 0 = ongoing, -1 = completed
        switch (exams.get(position).getDateStatus()) {
            case 1:
                convertView.setBackgroundColor(upcomingColor);
                break;

            case 0:
                convertView.setBackgroundColor(ongoingColor);
                break;

            case -1:
                convertView.setBackgroundColor(completedColor);
                break;

            // Values other than 1, 0 and -1 fall back to a plain white background.
            default:
                convertView.setBackgroundColor(Color.WHITE);
                break;
        }

        holder.name.setText(exams.get(position).getName());
        // The exam id and details go through String.valueOf, so whatever type they hold is shown
        // in its text form, and a null details value becomes "null".
        holder.examId.setText(String.valueOf(exams.get(position).getExamId()));
        holder.details.setText(String.valueOf(exams.get(position).getDetails()));
        // Unlike ExamListAdapter, a null stdDiv is shown as "null" here.
        holder.stdDiv.setText(String.valueOf(exams.get(position).stdDiv));

        return convertView;
    }

    private class ExamStaffHolder {
        private TextView name, examId, details, stdDiv;
    }
}

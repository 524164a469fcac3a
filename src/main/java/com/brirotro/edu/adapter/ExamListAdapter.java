/*
 * Shows each DueDateStatus as an exam row with name, class division, exam id and details, and
 * colours the whole row by its date status. The three status colours are read from resources once
 * in the constructor, so binding a row needs no resource lookup. Rows are recycled through a
 * holder kept in the view tag. Every path of the switch sets a background, so a recycled row never
 * keeps the previous item's colour.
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

public class ExamListAdapter extends BaseAdapter {
    private final ArrayList<DueDateStatus> exams;
    private LayoutInflater inflater;
    /**
     * Package-private colour ints resolved once at construction and shared by every row with the
     * same status.
     */
    int upcomingColor, ongoingColor, completedColor;

    public ExamListAdapter(Context context, ArrayList<DueDateStatus> exams) {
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
        ExamListHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_exam_list, parent, false);
            holder = new ExamListHolder();
            holder.name = (TextView) convertView.findViewById(R.id.exam_name);
            holder.stdDiv = (TextView) convertView.findViewById(R.id.std_div);
            holder.examId = (TextView) convertView.findViewById(R.id.examination_id);
            holder.details = (TextView) convertView.findViewById(R.id.examination_details);
            convertView.setTag(holder);
        } else {
            holder = (ExamListHolder) convertView.getTag();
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

            // Any status outside the three handled ones, for example 2, gives a white row.
            default:
                convertView.setBackgroundColor(Color.WHITE);
                break;
        }

        holder.name.setText(exams.get(position).getName());
        // stdDiv is read as a field rather than through a getter, and it is passed to setText as
        // it is.
        holder.stdDiv.setText(exams.get(position).stdDiv);
        // String.valueOf turns a null from getDetails into the text "null" and does not throw.
        holder.examId.setText(String.valueOf(exams.get(position).getExamId()));
        holder.details.setText(String.valueOf(exams.get(position).getDetails()));

        return convertView;
    }

    private class ExamListHolder {
        private TextView name;
        private TextView stdDiv;
        private TextView examId;
        private TextView details;
    }
}

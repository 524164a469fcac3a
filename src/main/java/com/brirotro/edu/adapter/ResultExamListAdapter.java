/*
 * Shows each ExamResult2 as a row with exam name, class division, result id and details. The list
 * is held by reference, and rows are recycled through a holder kept as the view's tag. Views are
 * found once per inflated row, and every field is rewritten on each bind.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.ExamResult2;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class ResultExamListAdapter extends BaseAdapter {
    private final ArrayList<ExamResult2> results;
    private LayoutInflater inflater;

    public ResultExamListAdapter(Context context, ArrayList<ExamResult2> results) {
        this.results = results;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultExamHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_result_exam_list, parent, false);
            holder = new ResultExamHolder();
            holder.examName = (TextView) convertView.findViewById(R.id.result_exam_name);
            holder.stdDiv = (TextView) convertView.findViewById(R.id.std_div);
            holder.resultId = (TextView) convertView.findViewById(R.id.result_exam_id);
            holder.details = (TextView) convertView.findViewById(R.id.result_details);
            convertView.setTag(holder);
        } else {
            holder = (ResultExamHolder) convertView.getTag();
        }

        holder.examName.setText(results.get(position).examName);
        holder.stdDiv.setText(results.get(position).stdDiv);
        // resultId and details go through String.valueOf, so each is shown in its text form and a
        // null details value reads "null"; examName and stdDiv are passed to setText directly.
        holder.resultId.setText(String.valueOf(results.get(position).resultId));
        holder.details.setText(String.valueOf(results.get(position).details));
        return convertView;
    }

    private class ResultExamHolder {
        private TextView examName, stdDiv, resultId, details;
    }
}

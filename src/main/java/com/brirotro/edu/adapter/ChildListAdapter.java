/*
 * Shows each StudentBean of a list as a row with the student's name and id. The list is held by
 * reference rather than copied. getView reuses recycled rows, finding the two TextViews once per
 * inflated row and caching them in a holder set as the row's tag.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.StudentBean;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class ChildListAdapter extends BaseAdapter {
    private final ArrayList<StudentBean> children;
    private LayoutInflater inflater;

    public ChildListAdapter(Context context, ArrayList<StudentBean> children) {
        this.children = children;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return children.size();
    }

    @Override
    public Object getItem(int position) {
        return children.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the item id, so ids are not stable if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both fields are set on every call, so a recycled row never keeps the previous student's
        // text.
        ChildHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_child_list, parent, false);
            holder = new ChildHolder();
            holder.name = (TextView) convertView.findViewById(R.id.student_name);
            holder.studentId = (TextView) convertView.findViewById(R.id.student_id);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        holder.name.setText(children.get(position).name);
        holder.studentId.setText(children.get(position).studentId);
        return convertView;
    }

    private class ChildHolder {
        private TextView name, studentId;
    }
}

/*
 * Lists teachers in a ListView from StringPair items, taking the first string as the name and the
 * second as the mobile number; tapping the number passes its displayed text to
 * CommonUtils.dialPhoneNumber. Row views are recycled through a holder stored in each view's tag.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.StringPair;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class ViewStatusTeacherListAdapter extends BaseAdapter {

    private Context context;
    private final ArrayList<StringPair> teachers;
    private LayoutInflater inflater;

    public ViewStatusTeacherListAdapter(Context context, ArrayList<StringPair> teachers) {
        this.context = context;
        this.teachers = teachers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay tied to a teacher when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TeacherStatusViewHolder teacherStatusViewHolder;

        // A null convertView means no row can be reused, so the layout is inflated and its views
        // cached in a holder on the tag; otherwise the cached holder is read back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_view_status_teacher_list, parent, false);
            teacherStatusViewHolder = new TeacherStatusViewHolder();
            teacherStatusViewHolder.teacherNameView = (TextView) convertView.findViewById(R.id.teacher_name);
            teacherStatusViewHolder.teacherMobileView = (TextView) convertView.findViewById(R.id.teacher_mobile_number);
            convertView.setTag(teacherStatusViewHolder);
        }

        else {
            teacherStatusViewHolder = (TeacherStatusViewHolder) convertView.getTag();
        }

        teacherStatusViewHolder.teacherNameView.setText(teachers.get(position).getFirst());
        teacherStatusViewHolder.teacherMobileView.setText(teachers.get(position).getSecond());

        // Replaced on each bind; reading the text at tap time keeps a recycled row from dialling
        // the number of the teacher it showed before.
        teacherStatusViewHolder.teacherMobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView phoneNumberView = (TextView) v;
                String phoneNumber = phoneNumberView.getText().toString();
                CommonUtils.dialPhoneNumber(context,phoneNumber);
            }
        });

        return convertView;
    }

    private class TeacherStatusViewHolder
    {
        private TextView teacherNameView;
        private TextView teacherMobileView;
    }
}

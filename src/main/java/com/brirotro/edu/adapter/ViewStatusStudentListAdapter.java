/*
 * Backs a ListView of students, reusing row views through a holder cached in each view's tag. Each
 * bind resets the name, the number, the class line and the number's click listener, which reads
 * the displayed text and passes it to CommonUtils.dialPhoneNumber.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirotro.edu.beans.StudentStatus;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

/**
 * List adapter for students; each row shows name, a tappable mobile number and the classes with
 * the roll number.
 */
public class ViewStatusStudentListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so changes to it show only after the adapter is told the data changed.
     */
    private final ArrayList<StudentStatus> students;
    private LayoutInflater inflater;

    public ViewStatusStudentListAdapter(Context context, ArrayList<StudentStatus> students) {
        this.context = context;
        this.students = students;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay tied to a student when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StudentStatusViewHolder studentStatusViewHolder;

        // A null convertView means no row can be reused, so the layout is inflated and its views
        // cached in a holder on the tag; otherwise the cached holder is read back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_view_status_student_list, parent, false);
            studentStatusViewHolder = new StudentStatusViewHolder();
            studentStatusViewHolder.studentNameView = (TextView) convertView.findViewById(R.id.student_name);
            studentStatusViewHolder.studentMobileView = (TextView) convertView.findViewById(R.id.student_mobile_number);
            studentStatusViewHolder.standardDivisionView = (TextView) convertView.findViewById(R.id.student_standard_and_division);
            convertView.setTag(studentStatusViewHolder);
        }

        else {
            studentStatusViewHolder = (StudentStatusViewHolder) convertView.getTag();
        }

        studentStatusViewHolder.studentNameView.setText(students.get(position).getName());
        studentStatusViewHolder.studentMobileView.setText(students.get(position).getMobileNumber());

        // A new listener replaces the one set for the row's previous position, and it reads the
        // text at tap time, so a tap dials the number now shown.
        studentStatusViewHolder.studentMobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView phoneNumberView = (TextView) v;
                String phoneNumber = phoneNumberView.getText().toString();
                CommonUtils.dialPhoneNumber(context,phoneNumber);
            }
        });

        // Shown as the classes in brackets, then the roll number.
        studentStatusViewHolder.standardDivisionView.setText("["+students.get(position).getClasses()+"] "+students.get(position).getRollNumber());
        return convertView;
    }

    private class StudentStatusViewHolder
    {
        private TextView studentNameView;
        private TextView studentMobileView;
        private TextView standardDivisionView;
    }
}

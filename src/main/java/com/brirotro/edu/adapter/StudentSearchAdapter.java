/*
 * Lists student search results with a name, a labelled roll number and classes. Tapping a row
 * opens FeesDetailActivity for that student when the network is up, or shows a no-internet toast
 * when it is not.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.beans.StudentInfo2;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.List;

public class StudentSearchAdapter extends RecyclerView.Adapter<StudentSearchAdapter.SearchViewHolder> {
    public StudentSearchAdapter(Context context, List<StudentInfo2> students, String label) {
        this.students = students;
        this.context = context;
        this.label = label;
    }

    /**
     * Rows index straight into this list when binding and when handling a tap, so it must not
     * change without the adapter being notified.
     */
    List<StudentInfo2> students;
    private Context context;
    private String label;

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        StudentInfo2 student = students.get(position);

        holder.nameText.setText(student.firstName + " " + student.lastName);
        // With label "Roll No" and roll number "7", this reads "Roll No: 7".
        holder.rollNoText.setText(label + ": " + student.rollNumber);
        holder.classesText.setText(student.describeClasses());
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_student_search, parent, false));
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView rollNoText;
        TextView classesText;

        public SearchViewHolder(View itemView) {
            super(itemView);

            nameText        = itemView.findViewById(R.id.tvName);
            rollNoText      = itemView.findViewById(R.id.tvRollNo);
            classesText     = itemView.findViewById(R.id.tvClasses);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row with no adapter position is being removed or is not laid out, so the
                    // tap is ignored.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;

                    // The fee screen is opened only when CommonUtils reports a network; otherwise
                    // the user gets the toast and stays on this list.
                    if (!CommonUtils.isNetworkAvailable(context)) {
                        CommonUtils.showNoInternetToast(context);
                    } else {
                        Intent intent = new Intent(context, FeesDetailActivity.class);
                        // The student's userId travels under the extra key Student_id.
                        intent.putExtra("Student_id", outerAdapter().students.get(getAdapterPosition()).userId);
                        context.startActivity(intent);
                    }
                }
            });
        }

        /**
         * Gives the click handler access to the enclosing adapter's student list.
         */
        final StudentSearchAdapter outerAdapter() { return StudentSearchAdapter.this; }
    }
}

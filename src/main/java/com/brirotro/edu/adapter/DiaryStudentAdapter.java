/*
 * Shows a filterable, multi-select list of students, each row giving the name, a roll line, the
 * student's classes and a checkbox. Three lists work together: allStudents is the full source,
 * filteredStudents is what the rows index into, and selectedStudents is the caller's list, which
 * row taps and toggleAll add to or remove from in place. NameFilter rebuilds filteredStudents from
 * allStudents and refreshes every row, after which positions refer to the new filtered list.
 * Selection changes go out through SelectionListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brirotro.edu.beans.StudentInfo2;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;
import java.util.List;

public class DiaryStudentAdapter extends RecyclerView.Adapter<DiaryStudentAdapter.StudentViewHolder> implements Filterable {
    public DiaryStudentAdapter(Context context,
                               List<StudentInfo2> allStudents,
                               List<StudentInfo2> selectedStudents,
                               String label,
                               SelectionListener listener) {
        this.allStudents = allStudents;
        // Both fields point at the same list at first, so until a filter is published the rows
        // show allStudents directly.
        this.filteredStudents = allStudents;
        // Kept by reference, not copied, so the caller sees every change and getSelectedStudents
        // hands back this same list.
        this.selectedStudents = selectedStudents;
        this.rollLabel = label;
        this.listener = listener;
    }

    // variables
    List<StudentInfo2> allStudents;
    List<StudentInfo2> filteredStudents;
    List<StudentInfo2> selectedStudents;
    private String rollLabel;

    // flips the selection state of every currently shown student
    public void toggleAll() {
        // There is nothing to flip when there are no students at all.
        if(allStudents.size() == 0)
            return;

        // Membership is tested with contains and remove, which use equals. For example, with shown
        // rows A and B and only A selected, A is removed and B is added.
        for (StudentInfo2 student: filteredStudents) {
            if(!selectedStudents.contains(student)) {
                selectedStudents.add(student);
            }else{
                selectedStudents.remove(student);
            }
        }
        // Rebinds only the shown rows so their checkboxes match the new selection, then tells the
        // listener the set changed.
        notifyItemRangeChanged(0, filteredStudents.size());
        if (listener != null)
            listener.onSelectionChanged();
    }

    //filter
    private NameFilter filter;

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused after that, so every filter call goes
        // through one NameFilter.
        if(filter==null)
            filter = new NameFilter();
        return filter;
    }

    //listener
    private SelectionListener listener;

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StudentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_digital_diary_student_list, parent, false), listener);
    }

    @Override
    public int getItemCount() {
        return filteredStudents.size();
    }

    @Override
    public void onBindViewHolder(StudentViewHolder holder, int position) {
        StudentInfo2 student = filteredStudents.get(position);

        holder.nameText.setText(student.firstName + " " + student.lastName);
        // With a label of "Roll No" and roll number "12", the line reads "Roll No: 12".
        holder.rollNoText.setText(rollLabel + ": " + student.rollNumber);
        holder.classText.setText(student.describeClasses());
        // The checkbox is set from membership on every bind, so a recycled row never keeps the
        // state of the student it showed before.
        holder.checkBox.setChecked(selectedStudents.contains(student));
    }

    public List<StudentInfo2> getSelectedStudents() {
        return selectedStudents;
    }

    //filter
    private class NameFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Matching is a case-insensitive substring test on first name, last name, roll number
            // or the joined "first last" name, so "n s" matches Ann Smith only through the joined
            // form. A null or empty constraint returns allStudents itself.
            if(constraint!=null && constraint.length() > 0){
                ArrayList<StudentInfo2> filteredStudents = new ArrayList<>();
                for (StudentInfo2 student : allStudents) {
                    if(student.firstName.toLowerCase().contains(constraint.toString().toLowerCase())
                            || student.lastName.toLowerCase().contains(constraint.toString().toLowerCase())
                            || student.rollNumber.toLowerCase().contains(constraint.toString().toLowerCase())
                            ||(student.firstName + " " + student.lastName).toLowerCase().contains(constraint.toString().toLowerCase())){
                        filteredStudents.add(student);
                    }
                }
                results.count = filteredStudents.size();
                results.values = filteredStudents;
            }else{
                results.count = allStudents.size();
                results.values = allStudents;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swapping the list before notifyDataSetChanged keeps getItemCount and
            // onBindViewHolder in step with the new results.
            filteredStudents = (ArrayList<StudentInfo2>)results.values;
            notifyDataSetChanged();
        }
    }

    // ViewHolder
    public class StudentViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView rollNoText;
        TextView classText;
        AppCompatCheckBox checkBox;

        private SelectionListener listener;

        public StudentViewHolder(View itemView, SelectionListener listener) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tvName);
            rollNoText = itemView.findViewById(R.id.tvRollNo);
            classText = itemView.findViewById(R.id.tvClass);
            checkBox = itemView.findViewById(R.id.checkbox);

            this.listener = listener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row being removed or not yet laid out has no adapter position, so the tap
                    // is ignored.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;

                    // Flips this row's student in the selection, reports the student and position,
                    // then rebinds just this row to redraw its checkbox.
                    if(!outerAdapter().selectedStudents.contains(outerAdapter().filteredStudents.get(getAdapterPosition())))
                        outerAdapter().selectedStudents.add(outerAdapter().filteredStudents.get(getAdapterPosition()));
                    else
                        outerAdapter().selectedStudents.remove(outerAdapter().filteredStudents.get(getAdapterPosition()));

                    listener.onStudentChecked(outerAdapter().filteredStudents.get(getAdapterPosition()), getAdapterPosition());
                    outerAdapter().notifyItemChanged(getAdapterPosition());
                }
            });
        }

        final DiaryStudentAdapter outerAdapter() { return DiaryStudentAdapter.this; }
    }

    /**
     * onStudentChecked fires for a single row tap; onSelectionChanged fires after toggleAll.
     */
    public interface SelectionListener {
        void onStudentChecked(StudentInfo2 student, int position);
        void onSelectionChanged();
    }
}

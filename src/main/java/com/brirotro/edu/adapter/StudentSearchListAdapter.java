/*
 * Shows students as card rows with a circular profile photo, name, username, roll number, class,
 * id and active flag, and filters them by name or roll number. The first filter run saves the
 * current list as originalList. From then on every search scans that saved list, and
 * publishResults swaps the displayed list for the matches, so a later search is never limited to
 * an earlier result. An activeStatus of "0" marks an inactive student, who gets a tinted card and
 * an inactive photo border. An optional listener is told when a photo is tapped.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.StudentBean2;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Locale;

public class StudentSearchListAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private ArrayList<StudentBean2> students;
    private LayoutInflater inflater;
    /**
     * Card colours resolved from resources once per adapter and reused for every row.
     */
    int inactiveColor, activeColor;
    /**
     * Null until the first filtering; after that it holds the list shown at that moment and is not
     * replaced again.
     */
    private ArrayList<StudentBean2> originalList;
    /**
     * Stays null when the two-argument constructor is used, in which case this adapter adds no
     * photo click handling.
     */
    private OnStudentClickListener listener;

    public StudentSearchListAdapter(Context context, ArrayList<StudentBean2> students) {
        this.context = context;
        this.students = students;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inactiveColor = context.getResources().getColor(R.color.staff_inactive_bg_light);
        activeColor = context.getResources().getColor(R.color.white);
    }

    public StudentSearchListAdapter(Context context, ArrayList<StudentBean2> students, OnStudentClickListener listener) {
        this.context = context;
        this.students = students;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inactiveColor = context.getResources().getColor(R.color.staff_inactive_bg_light);
        activeColor = context.getResources().getColor(R.color.white);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Counts the list now shown, which after any filtering is the last published result.
        return students.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call, but all of them share originalList through the
        // adapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<StudentBean2> tempList = new ArrayList<>();
                //constraint is the text to filter the students by name or roll number

                if (originalList == null) {
                    // This runs before any result is published, so on the first search it captures
                    // the full unfiltered list.
                    originalList = students;
                }

                if (constraint != null) {
                    if (originalList != null && originalList.size() > 0) {
                        for (final StudentBean2 g : originalList) {
                            // Names and roll numbers are lowercased with the default locale, but
                            // the constraint is compared as given, so "ann" matches "Anne" while
                            // "Ann" does not. name and rollNumber must be non-null. Because of the
                            // else, a student matching on both is added only once.
                            if (g.name.toLowerCase(Locale.getDefault()).contains(constraint.toString()))
                                tempList.add(g);
                            else if (g.rollNumber.toLowerCase(Locale.getDefault()).contains(constraint.toString()))
                                tempList.add(g);
                        }
                    }

                    // A non-null constraint with no match, or an empty original list, yields an
                    // empty list rather than the full one.
                    filterResults.values = tempList;
                } else {
                    // A null constraint restores the full saved list.
                    filterResults.values = originalList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // results.values is either tempList or originalList, both ArrayLists of
                // StudentBean2, which is what lets this cast hold.
                students = (ArrayList<StudentBean2>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same student can get a different id after a search.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StudentSearchHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_student_search_list, parent, false);
            holder = new StudentSearchHolder();
            holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            holder.name = (TextView) convertView.findViewById(R.id.result_student_name);
            holder.username = (TextView) convertView.findViewById(R.id.result_student_username);
            holder.rollNumber = (TextView) convertView.findViewById(R.id.tvRollNumber);
            holder.standardDivision = (TextView) convertView.findViewById(R.id.student_standard_and_division);
            holder.studentId = (TextView) convertView.findViewById(R.id.result_student_id);
            holder.activeStatus = (TextView) convertView.findViewById(R.id.is_student_active);
            holder.photo = (ImageView) convertView.findViewById(R.id.ivProfileImage);
            convertView.setTag(holder);
        } else {
            holder = (StudentSearchHolder) convertView.getTag();
        }

        //Load student photo
        RequestCreator creator = Picasso.with(context)
                .load(CommonUtils.getProfileImageUrl(
                        students.get(position).username));
        // The same drawable is shown while loading and kept if the load fails.
        creator.placeholder(R.drawable.ic_default_user_photo);

        // NO_CACHE skips reading Picasso's memory cache and NO_STORE skips writing to it, so each
        // bind loads the photo again instead of reusing an in-memory copy.
        creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        creator.error(R.drawable.ic_default_user_photo);
        creator.transform(new CircleTransform());
        creator.into(holder.photo);

        //Set profile image border based on active status
        holder.photo.setBackgroundResource(students.get(position).activeStatus.equalsIgnoreCase("0") ?
                R.drawable.circle_staff_inactive_stroke : R.drawable.circle_staff_active_stroke);

        //Set student photo click listener
        if (listener != null) {
            // The handler is set again on every bind, so a recycled photo reports this row's
            // position. students is read at click time, so the student is taken from the list
            // shown at that moment.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStudentClick(students.get(position), position);
                }
            });
        }

        // activeStatus must be non-null; "0" gives the inactive colour and any other value gives
        // the active one.
        holder.cardView.setCardBackgroundColor(students.get(position).activeStatus.equalsIgnoreCase("0") ?
                inactiveColor : activeColor);

        holder.name.setText(students.get(position).name);
        holder.username.setText(students.get(position).username);
        holder.rollNumber.setText(students.get(position).rollNumber);
        holder.standardDivision.setText(students.get(position).standardDivision);
        holder.studentId.setText(students.get(position).studentId);
        // The raw activeStatus text is also put into its own TextView.
        holder.activeStatus.setText(students.get(position).activeStatus);

        return convertView;
    }

    private class StudentSearchHolder {
        private CardView cardView;
        private TextView name, username, rollNumber, standardDivision, studentId, activeStatus;
        private ImageView photo;
    }

    /**
     * Callback for a tap on a student photo; it receives the tapped student and its position in
     * the list shown at that moment.
     */
    public interface OnStudentClickListener {
        void onStudentClick(StudentBean2 studentBean, int studentPosition);
    }
}

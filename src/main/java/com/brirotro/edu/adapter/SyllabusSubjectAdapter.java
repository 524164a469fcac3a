/*
 * Shows syllabus subjects as rows with the name, progress as text and bar, class and division,
 * lecture count and an optional faculty name. Row taps go to SubjectClickListener.onSubjectClick,
 * and taps on the edit icon go to onSubjectViewClick, each with the subject and its adapter
 * position. A subject flagged as selected gets a single synthetic touch-down on its row the next
 * time it is bound. After that the flag is cleared in the model object itself.
 */
package com.brirotro.edu.adapter;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirotro.edu.beans.SyllabusSubject;
import com.brirotro.edu.utils.ViewUtils;
import com.brirotro.skipsschool.R;

import java.util.List;

public class SyllabusSubjectAdapter extends RecyclerView.Adapter<SyllabusSubjectAdapter.SubjectViewHolder> {

    List<SyllabusSubject> subjects;
    private SubjectClickListener listener;
    private boolean hideEdit;

    public SyllabusSubjectAdapter(List<SyllabusSubject> subjects, SubjectClickListener listener, boolean hideEdit) {
        this.subjects = subjects;
        this.listener = listener;
        this.hideEdit = hideEdit;
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        SyllabusSubject subject = subjects.get(position);
        holder.subjectName.setText(subject.subjectName);
        // The text shows the stored progress value as is, while the bar below receives it after
        // the int cast.
        holder.progressText.setText(subject.progress + "%");
        holder.facultyName.setText(subject.staffName);
        // A null or empty staff name hides the faculty line instead of leaving it blank.
        holder.facultyName.setVisibility(TextUtils.isEmpty(subject.staffName) ? View.GONE : View.VISIBLE);
        // Standard 10 and division A are shown as "[10-A]".
        holder.classText.setText("[" + subject.standard + "-" + subject.division + "]");
        holder.lectureCount.setText("Lecture: " + subject.totalLecture);
        ViewUtils.setProgress(holder.progress, (int) subject.progress);
        // one-time selection: consume the flag and send a touch-down to the row
        if(subject.selected) {
            // Clearing the flag before dispatching means a later rebind, for example after
            // scrolling, does not send the event again.
            subject.selected = false;
            // The event is at coordinates 0,0 with no meta state. Only ACTION_DOWN is sent, with
            // no ACTION_UP, so no click is completed.
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
            holder.itemView.dispatchTouchEvent(event);
            // Returns the obtained event to MotionEvent's pool, so it must not be used after this
            // line.
            event.recycle();
        }
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_subject, parent, false);
        return new SubjectViewHolder(v, this.listener);
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ProgressBar progress;
        TextView subjectName, progressText, classText, lectureCount, facultyName;
        ImageView editButton;
        SubjectClickListener listener;

        public SubjectViewHolder(View itemView, SubjectClickListener listener) {
            super(itemView);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            editButton = (ImageView) itemView.findViewById(R.id.ivEdit);

            lectureCount = (TextView) itemView.findViewById(R.id.tvLectureCount);
            classText = (TextView) itemView.findViewById(R.id.tvClass);
            progressText = (TextView) itemView.findViewById(R.id.tvProgress);

            subjectName = (TextView) itemView.findViewById(R.id.tvSubjectName);
            facultyName = (TextView) itemView.findViewById(R.id.tvFacultyName);

            this.listener = listener;
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps on a row without an adapter position, which would otherwise
                    // index the list with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    listener.onSubjectViewClick(getOuter().subjects.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            // Visibility is set once per holder, from the adapter-wide hideEdit, when the holder
            // is created.
            editButton.setVisibility(hideEdit ? View.GONE : View.VISIBLE);

            itemView.setOnClickListener(this);
        }

        final SyllabusSubjectAdapter getOuter() {
            return SyllabusSubjectAdapter.this;
        }

        @Override
        public void onClick(View v) {
            // Same position guard for taps on the row itself.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            this.listener.onSubjectClick(subjects.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface SubjectClickListener {
        void onSubjectClick(SyllabusSubject subject, int position);
        void onSubjectViewClick(SyllabusSubject subject, int relatedPosition, View relatedView);
    }
}

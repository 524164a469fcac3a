/*
 * Lists student quiz results with a name, a class, a circular profile photo and a multi-line score
 * summary. The summary is built as HTML, with one bold difficulty label and its score per line.
 * The photo is loaded with Picasso from a URL built from the user name. Row taps pass the result
 * and its position to the listener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.StudentResult;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.List;

public class StudentScoreAdapter extends RecyclerView.Adapter<StudentScoreAdapter.StudentScoreViewHolder> {

    private Context context;
    /**
     * Package-private and read by the view holder's click handler by adapter position.
     */
    List<StudentResult> scores;
    private OnStudentScoreClickListener listener;

    public StudentScoreAdapter(Context context, List<StudentResult> scores, OnStudentScoreClickListener listener) {
        this.context = context;
        this.scores = scores;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(StudentScoreViewHolder holder, int position) {
        StudentResult score = scores.get(position);

        holder.name.setText(score.firstName + " " + score.lastName);
        holder.classes.setText(score.className);

        // Html.fromHtml turns the built markup into styled text for the score view.
        holder.score.setText(Html.fromHtml(buildScoresHtml(score)));

        // Placeholder and error both show the default photo, and CircleTransform crops the loaded
        // image to a circle.
        com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(context).load(CommonUtils.getProfileImageUrl(score.userName));
        request.placeholder(R.drawable.ic_default_user_photo);
        request.error(R.drawable.ic_default_user_photo);
        request.transform(new CircleTransform());
        request.into(holder.photo);
    }

    @Override
    public int getItemCount() {
        return scores.size();
    }

    @Override
    public StudentScoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_row_staff_quiz_score_list, parent, false);
        return new StudentScoreViewHolder(view, listener);
    }

    class StudentScoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;
        TextView name;
        TextView classes;
        TextView score;
        OnStudentScoreClickListener listener;

        public StudentScoreViewHolder(View view, OnStudentScoreClickListener listener) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.ivProfileImage);
            name = (TextView) view.findViewById(R.id.tvName);
            classes = (TextView) view.findViewById(R.id.tvClasses);
            score = (TextView) view.findViewById(R.id.tvScore);
            this.listener = listener;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps on a row that no longer has an adapter position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            listener.onStudentScoreClick(scores.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * Each SubjectScore becomes one line with a bold label, with lines joined by breaks. Entries
     * Easy 4 and Hard 2 give "<b>Easy:</b> 4<br/><b>Hard:</b> 2". An empty list gives an empty
     * string.
     */
    private String buildScoresHtml(StudentResult score) {
        StringBuilder builder = new StringBuilder();

        // This local list holds the student's per-difficulty scores and hides the adapter's scores
        // field inside this method.
        List<StudentResult.SubjectScore> scores = score.scores;
        for (int i = 0; i < scores.size(); i++) {
            StudentResult.SubjectScore subjectScore = scores.get(i);
            if (i != 0) {
                builder.append("<br/>");
            }
            builder.append("<b>").append(subjectScore.difficultyName).append(":</b> ").append(subjectScore.score);
        }

        return builder.toString();
    }

    public interface OnStudentScoreClickListener {
        void onStudentScoreClick(StudentResult score, int position);
    }
}

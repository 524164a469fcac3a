/*
 * Lists job openings with the company name, total vacancy, optional job-title and location
 * details, the application deadline and a Picasso-loaded logo. Row taps are reported through
 * OnJobPostingClickListener. buildDetailsHtml turns the two detail collections into one HTML
 * block, which onBindViewHolder renders with Html.fromHtml. A job's selected flag is consumed on
 * bind and triggers one synthetic press on its row.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.JobOpening;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class JobPostingAdapter extends RecyclerView.Adapter<JobPostingAdapter.JobPostingViewHolder> {

    List<JobOpening> jobs;
    private Context context;
    private OnJobPostingClickListener listener;

    public JobPostingAdapter(Context context, List<JobOpening> jobs, OnJobPostingClickListener listener) {
        this.context = context;
        this.jobs = jobs;
        this.listener = listener;
    }

    @Override
    public JobPostingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_company_student, parent, false);
        return new JobPostingViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(JobPostingViewHolder holder, int position) {
        JobOpening job = jobs.get(position);

        holder.titleText.setText(job.name);

        holder.totalVacancyText.setText(Html.fromHtml("<b>Total Vacancy:</b> " + job.totalVacancy));

        // The details line is hidden only when both collections are empty. If just one is empty,
        // buildDetailsHtml prints N/A for it.
        if (job.jobTitle.isEmpty() && job.location.isEmpty()) {
            holder.notesText.setVisibility(View.GONE);
        } else {
            holder.notesText.setVisibility(View.VISIBLE);
            holder.notesText.setText(Html.fromHtml(buildDetailsHtml(job)));
        }

        holder.deadlineText.setText(Html.fromHtml("<b>Last Date for Apply:</b> " + job.applicationLastDate));

        // Without a logo URL, any pending load for this recycled view is cancelled so it cannot
        // replace the placeholder. With one, the image is resized to 48 by 48, center-cropped and
        // passed through a CircleTransform.
        if (!TextUtils.isEmpty(job.logoUrl)) {
            holder.logoView.clearColorFilter();
            RequestCreator request = Picasso.with(context).load(job.logoUrl);
            request.resize(48, 48);
            request.centerCrop();
            request.placeholder(R.drawable.ic_dashboard_placement_poster);
            request.error(R.drawable.ic_dashboard_placement_poster);
            request.transform(new CircleTransform());
            request.into(holder.logoView);
        } else {
            Picasso.with(context).cancelRequest(holder.logoView);
            holder.logoView.setImageResource(R.drawable.ic_dashboard_placement_poster);
        }

        // A selected item gets a one-time press event on its row
        if (job.selected) {
            // Cleared first, so the press fires once per selection. The event comes from the
            // system pool and is recycled after dispatch.
            job.selected = false;
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), 0L, MotionEvent.ACTION_DOWN, 0, 0, 0);
            holder.itemView.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Override
    public int getItemCount() {
        return jobs.size();
    }

    class JobPostingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView logoView;
        TextView titleText, totalVacancyText, notesText, deadlineText;
        OnJobPostingClickListener listener;

        public JobPostingViewHolder(View view, OnJobPostingClickListener listener) {
            super(view);

            logoView = (ImageView) view.findViewById(R.id.iv);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
            totalVacancyText = (TextView) view.findViewById(R.id.tvTotalVacancy);
            notesText = (TextView) view.findViewById(R.id.tvNotes);
            deadlineText = (TextView) view.findViewById(R.id.tvApplicationDeadline);

            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs during removal or pending adapter updates, so the tap is skipped.
            // A non-null listener is required, since it is called unchecked.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onItemClick(jobs.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * For example, jobTitle ["x", "y"] with an empty location gives "<b>Job title:</b> x,
     * y<br/><b>Location:</b> N/A".
     */
    private String buildDetailsHtml(JobOpening jobOpening) {
        String jobTitle = jobOpening.jobTitle.isEmpty() ? "N/A" : TextUtils.join(", ", jobOpening.jobTitle);
        String location = jobOpening.location.isEmpty() ? "N/A" : TextUtils.join(", ", jobOpening.location);

        return "<b>Job title:</b> " + jobTitle
                + "<br/><b>Location:</b> " + location;
    }

    /**
     * Receives the tapped opening and its adapter position at the time of the tap.
     */
    public interface OnJobPostingClickListener {
        void onItemClick(JobOpening jobOpening, int position);
    }
}

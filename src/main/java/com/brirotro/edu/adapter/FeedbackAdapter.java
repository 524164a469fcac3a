/*
 * Shows a list of Category records as rows with a name and a created date, and opens a detail
 * screen when a row is tapped. Each view holder reads the adapter's list at click time, so the id
 * sent is the one at the row's current position. A tap is dropped if the holder has no adapter
 * position, and a toast replaces navigation when the network check fails.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.activity.FeedbackDetailActivity;
import com.brirotro.edu.beans.Category;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.List;

/**
 *  Adapter class for Feedback RecyclerView
 *  show the list of feedbacks
 *  provide click feature
 *
 * */

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {
    /**
     * The caller's list is kept by reference, not copied, and getItemCount reads its size on every
     * call, so the caller must send a notify call after changing it.
     */
    List<Category> feedbacks;
    private Context context;

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_row_feedback, viewGroup, false);
        return new FeedbackViewHolder(v);
    }

    //constructor
    public FeedbackAdapter(Context context, List<Category> feedbacks) {
        this.feedbacks = feedbacks;
        this.context = context;
    }



    @Override
    public int getItemCount() {
        return feedbacks.size();
    }

    @Override
    public void onBindViewHolder(FeedbackAdapter.FeedbackViewHolder customViewHolder, int i) {
        // Every bind sets both text views, so a recycled row never shows text left over from an
        // earlier item.
        Category category = feedbacks.get(i);
        customViewHolder.nameView.setText(category.name);
        customViewHolder.dateView.setText(category.createdDate);
    }

    public class FeedbackViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, dateView;

        public FeedbackViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tvFeedbackName);
            dateView = (TextView) view.findViewById(R.id.tvFeedbackDate);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder whose item was just removed, or is not laid out yet, reports
                    // NO_POSITION, and indexing the list with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    if (!CommonUtils.isNetworkAvailable(context)) {
                        CommonUtils.showNoInternetToast(context);
                        return;
                    }
                    Intent intent = new Intent(context, FeedbackDetailActivity.class);
                    // The detail screen receives the tapped category's id under the key
                    // feedback_id.
                    intent.putExtra("feedback_id", getOuter().feedbacks.get(getAdapterPosition()).id);
                    context.startActivity(intent);
                }
            });
        }

        final FeedbackAdapter getOuter() {
            return FeedbackAdapter.this;
        }
    }
}

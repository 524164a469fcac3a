/*
 * Lists Announcement2 forms with title, subtitle, class name and last submission date, and tints
 * rows of type "webview" differently from the rest. Taps are reported to an optional
 * OnFeedbackClickListener along with the position and the tapped view.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.Announcement2;
import com.brirotro.skipsschool.R;

import java.util.List;

public class FeedbackListAdapter extends RecyclerView.Adapter<FeedbackListAdapter.FeedbackListViewHolder> {
    private List<Announcement2> items;
    private OnFeedbackClickListener listener;

    public FeedbackListAdapter(Context context, List<Announcement2> items, OnFeedbackClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(FeedbackListViewHolder holder, int position) {
        Announcement2 announcement = items.get(position);
        // Both branches set a background, so a recycled row never keeps the other row type's tint.
        if(announcement.type.equals("webview"))
            holder.itemView.setBackgroundColor(Color.parseColor("#ffefe9"));
        else
            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        holder.title.setText(announcement.title);
        holder.subtitle.setText(announcement.subTitle);
        holder.className.setText(announcement.className);
        // Html.fromHtml bolds the label. lastDate is joined into the markup, so any tags it
        // contains are rendered as HTML too.
        holder.lastDate.setText(Html.fromHtml("<b>Last Date to Submit: </b>" + announcement.lastDate));
    }

    @Override
    public FeedbackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback_form_list, parent, false);
        // The listener given to the constructor is handed to every holder.
        return new FeedbackListViewHolder(view, listener);
    }

    public class FeedbackListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnFeedbackClickListener listener;

        TextView title, subtitle, className, lastDate;

        public FeedbackListViewHolder(View itemView, OnFeedbackClickListener listener) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvTitle);
            subtitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
            className = (TextView) itemView.findViewById(R.id.tvClass);
            lastDate = (TextView) itemView.findViewById(R.id.tvLastDate);

            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap on a row that is being removed or re-laid out is ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // A null listener is allowed, and taps then do nothing.
                if (listener != null) {
                    listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            }
        }
    }

    public interface OnFeedbackClickListener {
        /**
         * The view is the whole row that was tapped, passed along so the receiver can use it.
         */
        void onItemClick(Announcement2 feedback, int position, View view);
    }
}

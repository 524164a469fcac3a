/*
 * Binds a list of ApiResponse entries into feedback conversation rows, each showing the response's
 * status as the title, its message as the description, its time stamp and an avatar image.
 * onCreateViewHolder inflates the row layout, and the holder looks up the four views once.
 * onBindViewHolder then fills them for each position and loads the avatar through Picasso. The
 * list is held by reference, so the caller must notify the adapter after changing it.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.ApiResponse;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class FeedbackConversationAdapter extends RecyclerView.Adapter<FeedbackConversationAdapter.ConversationViewHolder> {

    /**
     * Held as passed rather than copied; getItemCount and onBindViewHolder read it directly on
     * every call.
     */
    List<ApiResponse> conversations;
    private Context context;

    public FeedbackConversationAdapter(Context context, List<ApiResponse> conversations) {
        this.conversations = conversations;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        ApiResponse response = conversations.get(position);
        holder.title.setText(response.status);
        holder.description.setText(response.message);
        holder.timestamp.setText(response.timeStamp);
        // Because of the trim, a URL made only of spaces counts as missing and takes the else
        // branch.
        if (response.imageUrl.trim().length() != 0) {
            // Remote avatar: CommonUtils.getProfileImageUrl turns the stored value into the URL to
            // load. The default photo shows while loading or on failure, and CircleTransform crops
            // the result round.
            RequestCreator requestCreator = Picasso.with(context).load(CommonUtils.getProfileImageUrl(response.imageUrl));
            requestCreator.placeholder(R.drawable.ic_default_user_photo);
            requestCreator.error(R.drawable.ic_default_user_photo);
            requestCreator.transform(new CircleTransform());
            requestCreator.into(holder.image);
        } else {
            // No image URL: the launcher icon is loaded instead, with the same fallbacks but
            // without the circle crop.
            RequestCreator requestCreator = Picasso.with(context).load(R.mipmap.ic_launcher);
            requestCreator.placeholder(R.drawable.ic_default_user_photo);
            requestCreator.error(R.drawable.ic_default_user_photo);
            requestCreator.into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback_conversation, parent, false);
        return new ConversationViewHolder(v);
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, timestamp;
        ImageView image;
        public ConversationViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvConversationTitle);
            description = (TextView) itemView.findViewById(R.id.tvConversationDescription);
            timestamp = (TextView) itemView.findViewById(R.id.tvConversationTimestamp);
            image = (ImageView) itemView.findViewById(R.id.ivConversationImage);
        }
    }
}

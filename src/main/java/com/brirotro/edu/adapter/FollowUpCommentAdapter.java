/*
 * Shows a comment thread as chat bubbles. The viewer's own comments (isMe == 1) go on the right,
 * and everyone else's go on the left with a circular avatar loaded by Picasso. Consecutive
 * comments from the same side are grouped: only the first of a run gets the tipped bubble, and on
 * the left only that first comment also shows the name and a visible avatar. Row taps go to
 * onItemClick, the edit icon goes to onEditClick, and a long press copies the comment text.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.Comment;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class FollowUpCommentAdapter extends RecyclerView.Adapter<FollowUpCommentAdapter.FollowUpCommentViewHolder> {
    private Context context;
    List<Comment> comments;
    private OnCommentClickListener listener;
    /**
     * Sets whether the edit icon is shown on the viewer's own comments.
     */
    private boolean showDelete;
    
    //constructor
    public FollowUpCommentAdapter(Context context, List<Comment> items, boolean showDelete, OnCommentClickListener listener) {
        this.context = context;
        this.comments = items;
        this.showDelete = showDelete;
        this.listener = listener;
    }
    
    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(FollowUpCommentAdapter.FollowUpCommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        // Only the value 1 counts as the viewer's own comment. Any other value is drawn on the
        // left.
        if (comment.isMe == 1) { //mine
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.leftContainer.setVisibility(View.GONE);
            holder.rightTitle.setText(comment.commentBy);
            holder.rightMessage.setText(comment.comment);
            holder.rightTimestamp.setText(comment.timestamp);
            //bubble tip based on position
            if(position - 1 < 0) {
                // The first comment in the list always starts a run, so it gets the tipped bubble.
                holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
            }
            else {
                //show tip icon only if current item and to previous item differ
                if(comment.isMe ==  comments.get(position -1).isMe) {
                    // Grouping compares only isMe. For example, isMe values 1, 1, 0 give a tipped
                    // bubble at position 0, a plain one at 1 and a tipped left bubble at 2. Two
                    // left comments by different people in a row are grouped the same way.
                    holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_normal_right);
                }
                else {
                    holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
                }
            }
            //show or hide edit icon
            holder.editIcon.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        }
        else {
            holder.leftContainer.setVisibility(View.VISIBLE);
            holder.rightContainer.setVisibility(View.GONE);
            holder.leftTitle.setText(comment.commentBy);
            holder.leftMessage.setText(comment.comment);
            holder.leftTimestamp.setText(comment.timestamp);
            //load photo
            RequestCreator creator = Picasso.with(context).load(CommonUtils.getProfileImageUrl(String.valueOf(comment.profileImage)));
            // Picasso's centerCrop needs a target size, which this resize to 36 by 36 pixels
            // provides.
            creator.resize(36, 36);
            creator.centerCrop();
            // The default photo shows while loading and also when the load fails.
            creator.placeholder(R.drawable.ic_default_user_photo);
            creator.error(R.drawable.ic_default_user_photo);
            creator.transform(new CircleTransform());
            creator.into(holder.leftAvatar);
            //remove or not profile photo and bubble tip based on position
            if(position - 1 < 0) {
                holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                holder.leftTitle.setVisibility(View.VISIBLE);
                holder.leftAvatar.setVisibility(View.VISIBLE);
            }
            else {
                //show tip icon only if current item and to previous item differ
                if(comment.isMe ==  comments.get(position -1).isMe) {
                    holder.leftTitle.setVisibility(View.GONE);
                    holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_normal_left);
                    // INVISIBLE rather than GONE keeps the avatar's space, so grouped bubbles line
                    // up under the first bubble of the run.
                    holder.leftAvatar.setVisibility(View.INVISIBLE);
                }
                else {
                    holder.leftTitle.setVisibility(View.VISIBLE);
                    holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                    holder.leftAvatar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public FollowUpCommentAdapter.FollowUpCommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()). inflate(R.layout.list_row_follow_up_comment, parent, false);
        return new FollowUpCommentAdapter.FollowUpCommentViewHolder(view, listener);
    }

    class FollowUpCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView leftAvatar, editIcon;
        View leftContainer, rightContainer, leftBubble, rightBubble;
        TextView leftTitle, leftMessage, leftTimestamp, rightTitle, rightMessage,rightTimestamp;
        
        OnCommentClickListener listener;
        
        //constructor
        public FollowUpCommentViewHolder(View v, OnCommentClickListener listener) {
            super(v);
            leftAvatar = (ImageView) v.findViewById(R.id.ivLeft);
            ImageView rightAvatar = (ImageView) v.findViewById(R.id.ivRight);
            editIcon = (ImageView) v.findViewById(R.id.ivEdit);
            leftContainer = v.findViewById(R.id.containerLeft);
            rightContainer = v.findViewById(R.id.containerRight);
            leftBubble = v.findViewById(R.id.llLeft);
            rightBubble = v.findViewById(R.id.llRight);
            leftTitle = (TextView) v.findViewById(R.id.tvTitleLeft);
            leftMessage = (TextView) v.findViewById(R.id.tvMessageLeft);
            leftTimestamp = (TextView) v.findViewById(R.id.tvTimestampLeft);
            rightTitle = (TextView) v.findViewById(R.id.tvTitleRight);
            rightMessage = (TextView) v.findViewById(R.id.tvMessageRight);
            rightTimestamp = (TextView) v.findViewById(R.id.tvTimestampRight);
            
            this.listener = listener;

            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // Passes the comment at the icon's current position, read from the outer
                    // adapter's list.
                    FollowUpCommentViewHolder.this.listener.onEditClick(getOuter().comments.get(getAdapterPosition()), getAdapterPosition());
                }
            });
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

        }
        
        //handle click events of item
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Uses the position at tap time, so the item passed is correct even after earlier rows
            // changed.
            listener.onItemClick(comments.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed while the row has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return false;
            // Copies only the comment text, not the author or timestamp.
            CommonUtils.copyToClipboard(context, comments.get(getAdapterPosition()).comment);
            // Returns true, so the long press is consumed and no click follows.
            return true;
        }

        final FollowUpCommentAdapter getOuter() {
            return FollowUpCommentAdapter.this;
        }
    }
    
    //click listener implementation
    public interface OnCommentClickListener {
        /**
         * Called when a comment row is tapped.
         */
        void onItemClick(Comment comment, int position);
        /**
         * Called when the edit icon on a comment is tapped.
         */
        void onEditClick(Comment comment, int position);
    }
}

/*
 * Shows chat messages as a list, drawing each one on the right if the current user sent it and on
 * the left otherwise. Every row inflates one layout that holds both sides, and binding shows one
 * side and hides the other. Consecutive messages from the same sender are grouped by picking a
 * plain bubble instead of the tailed one. A tap passes the message and its position to the
 * OnChatMessageClickListener, and a long press copies the message text to the clipboard.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.ChatMessage;
import com.brirotro.edu.beans.UserInfo;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    private Context context;
    /**
     * Package-private so the inner view holder can read a message by adapter position when it is
     * clicked or long-pressed.
     */
    List<ChatMessage> messages;
    private OnChatMessageClickListener listener;
    private UserInfo currentUser;

    public ChatAdapter(Context context, List<ChatMessage> messages, OnChatMessageClickListener listener, UserInfo currentUser) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
        this.currentUser = currentUser;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        ChatMessage message = messages.get(position);

        // The message's userId is turned into its string form and compared with equals against
        // currentUser.userId to decide which side of the row to use.
        if (String.valueOf(message.userId).equals(currentUser.userId)) {
            // Both containers are set on every bind because a recycled holder may still show the
            // other side from an earlier message.
            holder.rightContainer.setVisibility(View.VISIBLE);
            holder.leftContainer.setVisibility(View.GONE);

            holder.rightTitle.setText(message.userName);
            holder.rightMessage.setText(message.message);
            holder.rightTimestamp.setText(message.timestamp);

            // A message starts a run when it is first in the list or its sender differs from the
            // one just above it. For senders A, A, B, the first A gets the tailed bubble, the
            // second A gets the plain bubble and B gets the tailed one again.
            int previousPosition = position - 1;
            if (previousPosition < 0) {
                holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
            } else if (messages.get(previousPosition).userId == message.userId) {
                holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_normal_right);
            } else {
                holder.rightBubble.setBackgroundResource(R.drawable.chat_bubble_right);
            }

        } else {
            holder.leftContainer.setVisibility(View.VISIBLE);
            holder.rightContainer.setVisibility(View.GONE);

            holder.leftTitle.setText(message.userName);
            holder.leftMessage.setText(message.message);
            holder.leftTimestamp.setText(message.timestamp);

            // The left side also hides the sender's name inside a run, so for A, A only the first
            // row shows A's name.
            int previousPosition = position - 1;
            if (previousPosition < 0) {
                holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
                holder.leftTitle.setVisibility(View.VISIBLE);
            } else if (messages.get(previousPosition).userId == message.userId) {
                holder.leftTitle.setVisibility(View.GONE);
                holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_normal_left);
            } else {
                holder.leftTitle.setVisibility(View.VISIBLE);
                holder.leftBubble.setBackgroundResource(R.drawable.chat_bubble_left);
            }
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated row contains both the left and right containers that onBindViewHolder
        // switches between.
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_row_digital_diary_comment, parent, false);
        return new ChatViewHolder(view, listener);
    }

    class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        View leftContainer;
        View rightContainer;

        View leftBubble;
        View rightBubble;

        TextView leftTitle;
        TextView leftMessage;
        TextView leftTimestamp;

        TextView rightTitle;
        TextView rightMessage;
        TextView rightTimestamp;

        OnChatMessageClickListener listener;

        public ChatViewHolder(View view, OnChatMessageClickListener listener) {
            super(view);

            leftContainer = view.findViewById(R.id.containerLeft);
            rightContainer = view.findViewById(R.id.containerRight);

            leftBubble = view.findViewById(R.id.llLeft);
            rightBubble = view.findViewById(R.id.llRight);

            leftTitle = (TextView) view.findViewById(R.id.tvTitleLeft);
            leftMessage = (TextView) view.findViewById(R.id.tvMessageLeft);
            leftTimestamp = (TextView) view.findViewById(R.id.tvTimestampLeft);

            rightTitle = (TextView) view.findViewById(R.id.tvTitleRight);
            rightMessage = (TextView) view.findViewById(R.id.tvMessageRight);
            rightTimestamp = (TextView) view.findViewById(R.id.tvTimestampRight);

            this.listener = listener;

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or the adapter is not laid out yet, so
            // the tap is ignored instead of indexing the list with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            listener.onChatMessageClick(messages.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false for a stale row lets the long press go unhandled, while returning
            // true after copying consumes it.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return false;

            CommonUtils.copyToClipboard(context,messages.get(getAdapterPosition()).message);
            //loading copied text to the clipboard
            return true;
        }
    }

    /**
     * Receives the tapped message together with its current adapter position.
     */
    public interface OnChatMessageClickListener {
        void onChatMessageClick(ChatMessage message, int position);
    }
}

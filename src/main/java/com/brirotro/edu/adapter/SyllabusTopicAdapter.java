/*
 * Lists syllabus topics with the topic name, the staff name and a status stored as a number: -2
 * means completed, -1 to-do, and any other value a progress percentage. The status text and side
 * accent take one of three colours resolved once in the constructor. Row taps and edit-icon taps
 * go to a TopicClickListener, together with the topic and its adapter position. The nested
 * TopicSwipeCallback animates swipes on these rows by moving only their foreground layer over a
 * coloured background, and reports finished swipes to a SwipeListener. It casts every holder to
 * TopicViewHolder, so it works only with this adapter's rows.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.StaffTopicDetail;
import com.brirotro.skipsschool.R;

import java.util.List;

public class SyllabusTopicAdapter extends RecyclerView.Adapter<SyllabusTopicAdapter.TopicViewHolder> {

    List<StaffTopicDetail> topics;

    private TopicClickListener listener;
    /**
     * Read in each holder's constructor, so it decides the edit icon's visibility for rows as they
     * are created.
     */
    private boolean hideEdit;
    private final int completedColor;
    private final int todoColor;
    private final int progressColor;


    public SyllabusTopicAdapter(Context context, List<StaffTopicDetail> topics, TopicClickListener listener, boolean hideEdit) {
        this.topics = topics;
        this.listener = listener;
        this.hideEdit = hideEdit;
        completedColor = context.getResources().getColor(R.color.topic_status_completed);
        todoColor = context.getResources().getColor(R.color.topic_status_todo);
        progressColor = context.getResources().getColor(R.color.topic_status_progress);
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        StaffTopicDetail topic = topics.get(position);
        holder.topicText.setText(topic.topic);
        holder.staffText.setText(topic.staffName);

        // The switch sees the status truncated to int, while the progress text below appends the
        // raw value. Only -2 and -1 select the fixed labels.
        switch ((int) topic.status) {
            case -2:
                holder.statusText.setText("COMPLETED");
                holder.statusText.setTextColor(completedColor);
                holder.accentView.setBackgroundColor(completedColor);
                break;
            case -1:
                holder.statusText.setText("TODO");
                holder.statusText.setTextColor(todoColor);
                holder.accentView.setBackgroundColor(todoColor);
                break;
            default:
                // Every other value, including 0 or values above 100, is shown as progress in the
                // progress colour. For example, a status of 60 is shown as a 60 percent entry.
                holder.statusText.setText("PROGRESS: " + topic.status + "%");
                holder.statusText.setTextColor(progressColor);
                holder.accentView.setBackgroundColor(progressColor);
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_topic, parent, false);
        return new TopicViewHolder(v, this.listener);
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View accentView;
        TextView topicText, staffText, statusText;
        ImageView editButton;
        TopicClickListener listener;
        /**
         * Public so the static swipe callback can reach the foreground and background layers of
         * the row.
         */
        public View containerBackground;
        public View containerForeground;
        public View containerBackgroundLeft;
        public View containerBackgroundRight;

        public TopicViewHolder(View itemView, TopicClickListener listener) {
            super(itemView);
            accentView = itemView.findViewById(R.id.viewAccent);
            topicText = (TextView) itemView.findViewById(R.id.tvTopic);
            staffText = (TextView) itemView.findViewById(R.id.tvStaff);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
            this.listener = listener;
            // In this anonymous class, listener refers to the constructor parameter, which holds
            // the same object as the field.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores edit taps on a row that has no adapter position, such as one being
                    // removed.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    listener.onTopicViewClick(getOuter().topics.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            // Visibility is applied once at holder creation, not in onBindViewHolder.
            editButton.setVisibility(hideEdit ? View.GONE : View.VISIBLE);
            containerBackground = itemView.findViewById(R.id.containerBackground);
            containerForeground = itemView.findViewById(R.id.containerForeground);
            containerBackgroundLeft = itemView.findViewById(R.id.containerBackgroundLeftSide);
            containerBackgroundRight = itemView.findViewById(R.id.containerBackgroundRightSide);
            itemView.setOnClickListener(this);
        }

        /**
         * Gives the anonymous edit-button listener an explicit reference to the enclosing adapter
         * for reading its topics list.
         */
        final SyllabusTopicAdapter getOuter() {
            return SyllabusTopicAdapter.this;
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Uses the holder's listener field, which the constructor set to the adapter's
            // listener.
            listener.onTopicClick(topics.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface TopicClickListener {
        void onTopicClick(StaffTopicDetail topic, int postion);
        void onTopicViewClick(StaffTopicDetail topic, int relatedPosition, View view);
    }


    /**
     * Swipe handling that moves only the foreground layer through ItemTouchHelper's default UI
     * helper. The background stays in place to show the colour and side icon.
     */
    public static class TopicSwipeCallback extends ItemTouchHelper.SimpleCallback {

        private SwipeListener listener;
        private final int completedColor;
        private int progressColor;

        public interface SwipeListener {
            void swiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
        }

        /**
         * progressColor paints rightward swipes and completedColor paints leftward ones. The drag
         * and swipe flags go to SimpleCallback unchanged.
         */
        public TopicSwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener, int progressColor, int completedColor) {
            super(dragDirs, swipeDirs);
            this.listener = listener;
            this.progressColor = progressColor;
            this.completedColor = completedColor;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Undoes the foreground translation when the gesture is finished, so a reused row
            // starts unshifted.
            final View foregroundView = ((TopicViewHolder) viewHolder).containerForeground;
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            TopicViewHolder holder = (TopicViewHolder) viewHolder;
            final View foregroundView = ((TopicViewHolder) viewHolder).containerForeground;
            // A negative dX means a leftward swipe and shows the right-side icon. dX = 0 falls
            // into the else branch.
            if (dX < 0) {
                ((TopicViewHolder) viewHolder).containerBackground.setBackgroundColor(completedColor);
                // right side for completed task
                holder.containerBackgroundLeft.setVisibility(View.GONE);
                holder.containerBackgroundRight.setVisibility(View.VISIBLE);
                // The icon reaches full opacity after a third of the width. With a 600px
                // background, dX = -100 gives 300/600 = 0.5, and dX = -200 gives 1.0.
                holder.containerBackgroundRight.setAlpha(-(3 *dX) / holder.containerBackground.getWidth());
            } else {
                holder.containerBackground.setBackgroundColor(progressColor);
                holder.containerBackgroundRight.setVisibility(View.GONE);
                holder.containerBackgroundLeft.setVisibility(View.VISIBLE);
                // Mirrors the scaling for rightward swipes, starting at alpha 0 when dX is 0.
                holder.containerBackgroundLeft.setAlpha((3 *dX) / holder.containerBackground.getWidth());
            }

            // Only the foreground is passed, so it slides while the coloured background and icon
            // stay fixed beneath it.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            final View foregroundView = ((TopicViewHolder) viewHolder).containerForeground;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // A null holder arrives when the selection clears at the end of a gesture.
            if (viewHolder != null) {
                final View foregroundView = ((TopicViewHolder) viewHolder).containerForeground;
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Forwards the direction and the holder's position at completion; the listener decides
            // what to do with the topic.
            listener.swiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Accepts any drag move without changing the order of the topics list.
            return true;
        }
    }


}

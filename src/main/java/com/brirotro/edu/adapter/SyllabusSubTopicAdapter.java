/*
 * Lists syllabus sub-topics as rows showing the sub-topic, the staff topic and a status string,
 * and colours the status text and a side accent by that status. Row taps and taps on an optional
 * edit icon go to a SubTopicClickListener, together with the item and its adapter position. The
 * nested SubTopicSwipeCallback drives swipe gestures on these rows. Each row has a foreground
 * layer that moves with the finger over a background whose colour and left or right icon depend on
 * the swipe direction, and the finished swipe is reported to a SwipeListener. The callback casts
 * every holder to SubTopicViewHolder, so it only fits a RecyclerView using this adapter.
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

import com.brirotro.edu.beans.StaffSubTopic;
import com.brirotro.skipsschool.R;

import java.util.List;

public class SyllabusSubTopicAdapter extends RecyclerView.Adapter<SyllabusSubTopicAdapter.SubTopicViewHolder> {

    List<StaffSubTopic> items;

    private SubTopicClickListener listener;
    /**
     * When true, the edit icon is hidden on rows. It is read in the holder constructor, not on
     * bind.
     */
    private boolean editHidden;
    private final int completedColor;
    private final int todoColor;


    public SyllabusSubTopicAdapter(Context context, List<StaffSubTopic> items, SubTopicClickListener listener, boolean editHidden) {
        this.items = items;
        this.listener = listener;
        this.editHidden = editHidden;
        completedColor = context.getResources().getColor(R.color.topic_status_completed);
        todoColor = context.getResources().getColor(R.color.topic_status_todo);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SubTopicViewHolder holder, int position) {
        StaffSubTopic topic = items.get(position);
        holder.topicText.setText(topic.topicSub);
        holder.staffText.setText(topic.staffTopic);
        holder.statusText.setText(topic.status);

        switch (topic.status) {
            case "COMPLETED":
                holder.statusText.setTextColor(completedColor);
                holder.accentView.setBackgroundColor(completedColor);
                break;
            case "TODO":
            case "DELAY":
                holder.statusText.setTextColor(todoColor);
                holder.accentView.setBackgroundColor(todoColor);
                break;

        }
    }

    @Override
    public SubTopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_syllabus_planner_sub_topic, parent, false);
        return new SubTopicViewHolder(v, this.listener);
    }

    public class SubTopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View accentView;
        TextView topicText, staffText, statusText;
        ImageView editButton;
        SubTopicClickListener listener;
        /**
         * These four container views are public so the static swipe callback can move the
         * foreground and colour and show the background layers.
         */
        public View containerBackground;
        public View containerForeground;
        public View containerBackgroundLeft;
        public View containerBackgroundRight;

        public SubTopicViewHolder(View itemView, SubTopicClickListener listener) {
            super(itemView);
            accentView = itemView.findViewById(R.id.viewAccent);
            topicText = (TextView) itemView.findViewById(R.id.tvTopic);
            staffText = (TextView) itemView.findViewById(R.id.tvStaff);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
            this.listener = listener;
            // Inside this anonymous class, listener means the constructor parameter rather than
            // the field; both hold the same object.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps on a row that currently has no adapter position, such as one
                    // being removed.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // The edit icon itself is passed as the view argument, separately from row
                    // taps, which go to onItemClick.
                    listener.onItemViewClick(getOuter().items.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });
            // Visibility is set once per holder here, not on every bind.
            editButton.setVisibility(editHidden ? View.GONE : View.VISIBLE);
            containerBackground = itemView.findViewById(R.id.containerBackground);
            containerForeground = itemView.findViewById(R.id.containerForeground);
            containerBackgroundLeft = itemView.findViewById(R.id.containerBackgroundLeftSide);
            containerBackgroundRight = itemView.findViewById(R.id.containerBackgroundRightSide);
            itemView.setOnClickListener(this);
        }

        /**
         * Gives the anonymous edit-button listener an explicit reference to the enclosing adapter
         * so it can read its item list.
         */
        final SyllabusSubTopicAdapter getOuter() {
            return SyllabusSubTopicAdapter.this;
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Uses the holder's listener field, which the constructor set to the adapter's
            // listener.
            listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    public interface SubTopicClickListener {
        void onItemClick(StaffSubTopic topic, int postion);
        void onItemViewClick(StaffSubTopic topic, int relatedPostion, View view);
    }


    /**
     * Animates only the foreground layer of each row through ItemTouchHelper's default UI helper.
     * The background stays in place and shows the colour and side icon underneath.
     */
    public static class SubTopicSwipeCallback extends ItemTouchHelper.SimpleCallback {

        private SwipeListener listener;
        private final int completedColor;
        private int todoColor;

        public interface SwipeListener {
            void swiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
        }

        public SubTopicSwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener, int progressColor, int completedColor) {
            super(dragDirs, swipeDirs);
            this.listener = listener;
            this.todoColor = progressColor;
            this.completedColor = completedColor;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Resets the translation applied to the foreground during the swipe, so the row is
            // drawn unshifted when it is reused.
            final View foregroundView = ((SubTopicViewHolder) viewHolder).containerForeground;
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            SubTopicViewHolder holder = (SubTopicViewHolder) viewHolder;
            final View foregroundView = ((SubTopicViewHolder) viewHolder).containerForeground;
            // A negative dX is a leftward swipe and reveals the right-side icon. Zero and positive
            // dX take the other branch.
            if (dX < 0) {
                ((SubTopicViewHolder) viewHolder).containerBackground.setBackgroundColor(completedColor);
                // right side for completed task
                holder.containerBackgroundLeft.setVisibility(View.GONE);
                holder.containerBackgroundRight.setVisibility(View.VISIBLE);
                // Alpha grows three times as fast as the swipe distance. On a 300px-wide
                // background, dX = -50 gives 150/300 = 0.5 and dX = -100 gives 1.0, so the icon is
                // fully opaque after a third of the width.
                holder.containerBackgroundRight.setAlpha(-(3 *dX) / holder.containerBackground.getWidth());
            } else {
                holder.containerBackground.setBackgroundColor(todoColor);
                holder.containerBackgroundRight.setVisibility(View.GONE);
                holder.containerBackgroundLeft.setVisibility(View.VISIBLE);
                // Same scaling for rightward swipes. At dX = 0 the left icon is made visible, but
                // with alpha 0.
                holder.containerBackgroundLeft.setAlpha((3 *dX) / holder.containerBackground.getWidth());
            }

            // Only the foreground is handed to the helper, so it slides while the coloured
            // background and icon stay put beneath it.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            final View foregroundView = ((SubTopicViewHolder) viewHolder).containerForeground;
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY,
                    actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // ItemTouchHelper calls this with a null holder when the gesture ends, so only a real
            // selection reaches the helper.
            if (viewHolder != null) {
                final View foregroundView = ((SubTopicViewHolder) viewHolder).containerForeground;
                ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read when the swipe completes; the SwipeListener decides what
            // happens to the item.
            listener.swiped(viewHolder, direction, viewHolder.getAdapterPosition());
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning true reports a drag move as accepted without reordering the list here.
            return true;
        }
    }

}

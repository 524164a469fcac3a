/*
 * Lists quizzes with a title, a class summary and, when permissions are given, a status badge plus
 * more and notify buttons. The constructor fixes two flags from the permissions: showStatus turns
 * on the badge and the more button, and notifyEnabled allows the notify button on active quizzes.
 * Each row forwards taps on the row, the more button or the notify button to
 * CategoryActionListener with the quiz and its position.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.skipsschool.R;

import java.util.List;

public class QuizCategoryAdapter2 extends RecyclerView.Adapter<QuizCategoryAdapter2.CategoryViewHolder> {
    public QuizCategoryAdapter2(List<Quiz> items, CategoryActionListener listener, ModulePermissions modulePermissions) {
        this.items = items;
        this.listener = listener;

        // Any non-null permissions object turns on the status controls. A null one leaves both
        // flags false, so only the title and classes show.
        if(modulePermissions != null) {
            showStatus = true;
            // Notify is allowed only when the quiz edit right is exactly 1.
            notifyEnabled = modulePermissions.quiz.canEdit == 1;
        }
    }

    private List<Quiz> items;

    private boolean showStatus = false;
    private boolean notifyEnabled = false;

    private CategoryActionListener listener;

    public interface CategoryActionListener {
        void onMoreClick(Quiz item, int position, View imageSource);
        void onNotifyClick(Quiz item, int position, View imageSource);
        void onItemClick(Quiz item, int position);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_quiz_category, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Quiz item = items.get(position);

        holder.titleText.setText(item.title);
        // Null and empty class lists both hide the line, so no blank space is left in the row.
        if(item.classes == null || item.classes.isEmpty()) {
            holder.classesText.setVisibility(View.GONE);
        } else {
            holder.classesText.setVisibility(View.VISIBLE);
            holder.classesText.setText(buildClassesText(item));
        }

        if(showStatus) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            // Active quizzes get ACTIVE on the purple background, and others get INACTIVE on the
            // orange one.
            holder.statusText.setText(item.isActive ? "ACTIVE" : "INACTIVE");
            holder.statusText.setBackgroundResource(item.isActive ? R.drawable.rounded_corner_purple_background : R.drawable.rounded_corner_orange_background);
            // Notify shows only when both conditions hold; for example, with canEdit 1 an inactive
            // quiz still hides it.
            holder.notifyButton.setVisibility(notifyEnabled && item.isActive ? View.VISIBLE : View.GONE);
        } else {
            // Every status control is set in both branches, because a recycled row may carry
            // visibility from an earlier bind.
            holder.moreButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.notifyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String buildClassesText(Quiz item) {
        StringBuilder builder = new StringBuilder();

        // A single class whose standard is "ALL" with no division prints as "[ALL] ". Otherwise
        // each class prints as standard-division, so classes 5/A and 6/B give "[5-A] [6-B] ". Each
        // bracket ends with a space, including the last.
        if(item.classes.size() == 1 && item.classes.get(0).standard.equals("ALL") && TextUtils.isEmpty(item.classes.get(0).division)) {
            builder.append("[").append(item.classes.get(0).standard).append("] ");
        } else
        for(Quiz.QuizClass cl: item.classes)
            builder.append("[").append(cl.standard).append("-").append(cl.division).append("] ");

        return builder.toString();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        TextView statusText;
        TextView classesText;
        ImageView moreButton;
        ImageView notifyButton;

        private CategoryActionListener listener;

        public CategoryViewHolder(View itemView, CategoryActionListener listener) {
            super(itemView);

            titleText   = itemView.findViewById(R.id.tvTitle);
            statusText  = itemView.findViewById(R.id.tvStatus);
            classesText = itemView.findViewById(R.id.tvClasses);
            moreButton  = itemView.findViewById(R.id.ivMore);
            notifyButton= itemView.findViewById(R.id.ivNotify);

            this.listener = listener;

            // The tapped view is passed along with the quiz, so the listener receives the button
            // that was pressed.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on a row that has no adapter position are dropped.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    listener.onMoreClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });

            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    listener.onNotifyClick(items.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row click checks the listener for null; the two button handlers call it without
            // that check.
            if(getAdapterPosition() != RecyclerView.NO_POSITION) {
                if(listener != null)
                    listener.onItemClick(items.get(getAdapterPosition()), getAdapterPosition());
            }
        }
    }
}

/*
 * Lists quiz categories with their title and target classes. When module permissions are given,
 * each row also shows an active or inactive badge, a more button and a notify icon. The
 * constructor turns the permissions into two flags that onBindViewHolder reads for every row. Taps
 * on the row, the more button and the notify icon go to QuizCategoryListener with the quiz at the
 * tapped position, and the two icon callbacks also receive the tapped icon as anchor.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.ModulePermissions;
import com.brirotro.edu.beans.Quiz;
import com.brirotro.skipsschool.R;

import java.util.List;

public class QuizCategoryAdapter extends RecyclerView.Adapter<QuizCategoryAdapter.QuizCategoryViewHolder> {
    private List<Quiz> categories;
    private QuizCategoryListener listener;
    /**
     * hasStatusControl shows the badge and the more button; canActivate also allows the notify
     * icon, but only on active quizzes.
     */
    private boolean hasStatusControl = false, canActivate = false;

    //QuizCategoryAdapter constructor with categories, listener
    public QuizCategoryAdapter(List<Quiz> categories, QuizCategoryListener listener, ModulePermissions permissions) {
        this.categories = categories;
        this.listener = listener;
        // Null permissions mean no status control at all; otherwise activation rights come from
        // the quiz edit flag being 1 (editing is where a quiz is activated).
        if (permissions != null) {
            hasStatusControl = true;
            this.canActivate = permissions.quiz.canEdit == 1;
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    //This method renders row data according to data at position
    @Override
    public void onBindViewHolder(QuizCategoryViewHolder holder, int position) {
        Quiz category = categories.get(position);
        holder.titleLabel.setText(category.title);
        // A null or empty class list hides the label instead of showing an empty one.
        if (category.classes == null || category.classes.isEmpty()) holder.classesLabel.setVisibility(View.GONE);
        else  {
            holder.classesLabel.setVisibility(View.VISIBLE);
            holder.classesLabel.setText(buildClassLabel(category));
        }

        if (hasStatusControl) {
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.statusLabel.setVisibility(View.VISIBLE);
            // Active quizzes get "ACTIVE" on the purple background, all others "INACTIVE" on the
            // orange one.
            holder.statusLabel.setText(category.isActive ? "ACTIVE" : "INACTIVE");
            holder.statusLabel.setBackgroundResource(category.isActive ? R.drawable.rounded_corner_purple_background: R.drawable.rounded_corner_orange_background);
            // The notify icon needs both the edit right and an active quiz; for example,
            // canActivate true with isActive false hides it.
            holder.notifyIcon.setVisibility(canActivate && category.isActive ? View.VISIBLE : View.GONE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
            holder.statusLabel.setVisibility(View.GONE);
            holder.notifyIcon.setVisibility(View.GONE);
        }
    }

    //This method inflates a layout from xml and returns the holder
    @Override
    public QuizCategoryViewHolder onCreateViewHolder(ViewGroup
                                                                  parent, int viewType) {
        return new QuizCategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_quiz_category, parent, false), listener);
    }

    public interface QuizCategoryListener {
        void onItemClick(Quiz quiz, int position);
        void onMoreClick(Quiz quiz, int position, View anchor);
        void onNotifyClick(Quiz quiz, int position, View anchor);
    }

    private String buildClassLabel(Quiz category) {
        StringBuilder classLabel = new StringBuilder();
        // A single class with standard "ALL" and an empty division is shown as "[ALL] " without a
        // dash. Any other list gives one bracket per class, so 5-A and 5-B read "[5-A] [5-B] ",
        // with a trailing space.
        if (category.classes.size() == 1 && category.classes.get(0).standard.equals("ALL") && TextUtils.isEmpty(category.classes.get(0).division)) {
            classLabel.append("[");
            classLabel.append(category.classes.get(0).standard);
            classLabel.append("] ");
        } else {
            for (Quiz.QuizClass cls : category.classes) {
                classLabel.append("[");
                classLabel.append(cls.standard);
                classLabel.append("-");
                classLabel.append(cls.division);
                classLabel.append("] ");
            }
        }

        // Called only after onBindViewHolder has checked that classes is non-null and non-empty,
        // so get(0) above always has an element.
        return classLabel.toString();
    }

    //Class to store rowlist item
    public class QuizCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleLabel, statusLabel, classesLabel;
        ImageView moreButton, notifyIcon;

        private QuizCategoryListener listener;

        //View holder is constructed with a view, listener
        public QuizCategoryViewHolder(View v, QuizCategoryListener listener) {
            super(v);
            titleLabel = (TextView)v.findViewById(R.id.tvTitle);
            statusLabel = (TextView)v.findViewById(R.id.tvStatus);
            classesLabel = (TextView)v.findViewById(R.id.tvClasses);
            moreButton = (ImageView)v.findViewById(R.id.ivMore);
            notifyIcon = (ImageView)v.findViewById(R.id.ivNotify);

            this.listener = listener;

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == AdapterView.INVALID_POSITION) return;
                    // Unlike the row click, the icon handlers call the listener without a null
                    // check, so a listener must be supplied whenever status control is on.
                    QuizCategoryViewHolder.this.listener.onMoreClick(categories.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });

            notifyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == AdapterView.INVALID_POSITION) return;
                    QuizCategoryViewHolder.this.listener.onNotifyClick(categories.get(getAdapterPosition()), getAdapterPosition(), v);
                }
            });

            v.setOnClickListener(this);
        }

        //Click listener for onItemClick
        @Override
        public void onClick(View v) {
            // The position is read again at tap time, so the reported quiz matches the row even
            // after rows above it were inserted or removed.
            if (getAdapterPosition()!=AdapterView.INVALID_POSITION && listener!=null) {
                listener.onItemClick(categories.get(getAdapterPosition()), getAdapterPosition());
            }
        }
    }
}

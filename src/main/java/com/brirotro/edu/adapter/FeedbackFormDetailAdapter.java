/*
 * Renders a numbered form whose questions are either radio options ("objective") or a free-text
 * field ("text"), and writes the user's input straight back into the QuizAnswer objects of the
 * shared list. Binding reads selectedOption, textAnswer and answered, and the radio and text
 * listeners in each holder update those same fields, clearing answered and the row highlight once
 * input arrives. setEditable only changes whether inputs are enabled, and it takes effect at the
 * next bind. Row taps go to OnQuestionClickListener with the question and its position.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.QuizAnswer;
import com.brirotro.skipsschool.R;

import java.text.MessageFormat;
import java.util.List;

public class FeedbackFormDetailAdapter extends RecyclerView.Adapter<FeedbackFormDetailAdapter.FeedbackFormDetailViewHolder> {
    private Context context;
    List<QuizAnswer> questions;
    /**
     * False by default, so the form starts read-only until setEditable(true) is called and the
     * rows are rebound.
     */
    private boolean editable = false;
    /**
     * Resolved once from the context in the constructor and used for rows whose answered flag is
     * set.
     */
    private int highlightColor;
    private OnQuestionClickListener listener;

    //constructor
    public FeedbackFormDetailAdapter(Context context, List<QuizAnswer> items , OnQuestionClickListener listener) {
        this.context = context;
        questions = items;
        this.listener = listener;
        highlightColor = ContextCompat.getColor(context, R.color.feedback_form_highlight);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(FeedbackFormDetailViewHolder holder, int position) {
        QuizAnswer quizAnswer = questions.get(position);
        // For example, position 0 with question "Name?" shows "1. Name?". MessageFormat formats
        // the number using locale grouping, so position 999 shows as "1,000.".
        holder.title.setText(MessageFormat.format("{0}. {1}", position + 1, quizAnswer.question));
        // A type other than the two handled cases changes no visibility, so the row keeps whatever
        // its recycled holder showed before.
        switch (quizAnswer.type) {
            case "objective":
                holder.optionsGroup.setVisibility(View.VISIBLE);
                holder.optionsGroup.setEnabled(editable);
                holder.answerInput.setVisibility(View.GONE);

                //remove all previous radio buttons
                holder.optionsGroup.removeAllViews();

                // Button ids start at (position + 1) * 100. Row 0 uses 100, 101, … and row 2 uses
                // 300, 301, …, so ids stay distinct across rows while a question has fewer than
                // 100 options.
                int id = (position + 1) * 100;
                for (int i = 0; i < quizAnswer.options.size(); i++) {
                    String option = quizAnswer.options.get(i);
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                    radioButton.setId(id++);
                    radioButton.setText(option);
                    // The checked-change listener in the holder parses this tag back into
                    // selectedOption, so the stored value is the option index, not the view id.
                    radioButton.setTag(String.valueOf(i));//used to get selected value
                    // Pre-checking the stored choice restores the selection when a recycled row is
                    // rebound. A selectedOption that matches no index leaves every button
                    // unchecked.
                    radioButton.setChecked(quizAnswer.selectedOption == i);
                    radioButton.setEnabled(editable);
                    holder.optionsGroup.addView(radioButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                break;
            case "text":
                holder.optionsGroup.setVisibility(View.GONE);
                holder.answerInput.setVisibility(View.VISIBLE);
                holder.answerInput.setEnabled(editable);
                // Restores the saved answer. Because the watcher is already attached, this setText
                // also runs onTextChanged.
                holder.answerInput.setText(quizAnswer.textAnswer);
                break;
        }
        //set highlight
        holder.itemView.setBackgroundColor(quizAnswer.answered ? highlightColor : Color.TRANSPARENT);
    }

    @Override
    public FeedbackFormDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_feedback_form_detail, parent, false);
        return new FeedbackFormDetailViewHolder(view, listener);
    }

    /**
     * Created once per recycled row. Its listeners look up the current question by adapter
     * position on each event, never by the position it was first bound to.
     */
    class FeedbackFormDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        RadioGroup optionsGroup;
        EditText answerInput;

        /**
         * The same listener instance the adapter was constructed with, passed in by
         * onCreateViewHolder.
         */
        OnQuestionClickListener listener;

        //constructor
        public FeedbackFormDetailViewHolder(View itemView, OnQuestionClickListener listener) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvTitle);
            optionsGroup = (RadioGroup) itemView.findViewById(R.id.rgAnswer);
            answerInput = (EditText) itemView.findViewById(R.id.etAnswer);

            this.listener = listener;
            itemView.setOnClickListener(this);
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    //remove highlight
                    if (!TextUtils.isEmpty(s.toString())) {
                        // Only non-empty text clears the highlight and the answered flag. Emptying
                        // the field leaves both as they were.
                        itemView.setBackgroundColor(Color.TRANSPARENT);
                        getOuter().questions.get(getAdapterPosition()).answered = false;
                    }
                    // Every change is saved, including an empty one, so textAnswer follows the
                    // field after each edit.
                    getOuter().questions.get(getAdapterPosition()).textAnswer = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // When the group is cleared, the checked id is -1 and no child is found, so
                    // the callback stops here instead of failing on a null tag.
                    if (group.findViewById(group.getCheckedRadioButtonId()) == null)
                        return;
                    //remove highlight
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                    getOuter().questions.get(getAdapterPosition()).answered = false;


                    // For example, picking the third option, whose tag is "2", sets selectedOption
                    // to 2.
                    getOuter().questions.get(getAdapterPosition()).selectedOption = Integer.parseInt(
                            group.findViewById(group.getCheckedRadioButtonId()).getTag().toString());
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Reads the adapter's questions list directly, using the position at the moment of the
            // tap.
            listener.onItemClick(questions.get(getAdapterPosition()), getAdapterPosition());
        }

        final FeedbackFormDetailAdapter getOuter() {
            return FeedbackFormDetailAdapter.this;
        }
    }

    public interface OnQuestionClickListener {
        void onItemClick(QuizAnswer quizAnswer, int position);
    }
}

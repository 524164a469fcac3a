/*
 * Lists quiz questions, each collapsed to two lines with its correct answer, or expanded to show
 * every option with the correct one highlighted. The question's allowSkip flag serves as the
 * expanded state: the arrow icon flips it and rebinds the row. The option list is built as HTML
 * using a font prefix made once from a color resource. Tapping the row itself passes the question
 * and its position to the listener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.Question;
import com.brirotro.skipsschool.R;

import java.util.List;

public class QuizQuestionAdapter extends RecyclerView.Adapter<QuizQuestionAdapter.QuestionViewHolder> {

    List<Question> questions;
    private OnQuestionClickListener listener;

    /**
     * Opening font tag built in the constructor and reused for every highlighted option.
     */
    private final String highlightPrefix;

    public QuizQuestionAdapter(Context context, List<Question> questions, OnQuestionClickListener listener) {
        this.questions = questions;
        this.listener = listener;

        int highlightColor = ContextCompat.getColor(context, R.color.quiz_selection_right_option);
        // The mask drops the alpha byte so only RGB is written. For example, 0xFF4CAF50 becomes
        // 0x4CAF50, which gives "<font color=#4caf50>".
        int onlyColor = highlightColor & 0xffffff;
        highlightPrefix = new StringBuilder()
                .append("<font color=#")
                .append(Integer.toHexString(onlyColor))
                .append(">")
                .toString();


    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        final Question question = questions.get(position);

        holder.questionText.setText(question.question);
        // correctOption is used as an index into options, so it must be in range for every
        // question.
        holder.correctOptionText.setText(question.options.get(question.correctOption));

        // Expanded rows show the full question and the numbered options, with the arrow turned 180
        // degrees. Collapsed rows limit the question to two lines and show only the correct
        // answer.
        if (question.allowSkip) {
            holder.questionText.setMaxLines(Integer.MAX_VALUE);
            holder.correctOptionText.setVisibility(View.GONE);

            holder.expandedText.setText(Html.fromHtml(buildOptionsHtml(question)));
            holder.expandContainer.setVisibility(View.VISIBLE);
            holder.arrowIcon.setRotation(180f);

        } else {
            holder.questionText.setMaxLines(2);
            holder.correctOptionText.setVisibility(View.VISIBLE);

            holder.expandContainer.setVisibility(View.GONE);
            holder.arrowIcon.setRotation(0f);
        }
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_row_staff_quiz_question_list, parent, false);
        return new QuestionViewHolder(view, listener);
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView arrowIcon;
        TextView questionText;
        TextView correctOptionText;
        TextView expandedText;
        View expandContainer;
        OnQuestionClickListener listener;

        public QuestionViewHolder(View view, OnQuestionClickListener listener) {
            super(view);
            arrowIcon = (ImageView) view.findViewById(R.id.ivDropDown);
            questionText = (TextView) view.findViewById(R.id.exam_tvQuestion);
            correctOptionText = (TextView) view.findViewById(R.id.tvCorrectOption);
            expandedText = (TextView) view.findViewById(R.id.tvExpandedDetails);
            expandContainer = view.findViewById(R.id.expandContainer);
            this.listener = listener;

            view.setOnClickListener(this);

            // Flips allowSkip on the model and asks for that single row to rebind, which switches
            // it between the expanded and collapsed layouts.
            arrowIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;

                    QuizQuestionAdapter adapter = getOuterAdapter();
                    Question question = adapter.questions.get(getAdapterPosition());
                    question.allowSkip = !adapter.questions.get(getAdapterPosition()).allowSkip;
                    adapter.notifyItemChanged(getAdapterPosition());
                }
            });

        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            listener.onQuestionClick(questions.get(getAdapterPosition()), getAdapterPosition());
        }

        private QuizQuestionAdapter getOuterAdapter() {
            return QuizQuestionAdapter.this;
        }
    }

    /**
     * Options are numbered from 1 and separated by line breaks, and the correct one is wrapped in
     * the highlight font and bold. With options A, B, C and correctOption 1, the result is "<b>1.
     * </b> A<br/><b>2. </b> " followed by B in highlighted bold, then "<br/><b>3. </b> C".
     */
    private String buildOptionsHtml(Question question) {
        StringBuilder builder = new StringBuilder();

        for (int index = 0; index < question.options.size(); index++) {
            String option = question.options.get(index);

            if (index != 0) {
                builder.append("<br/>");
            }
            builder.append("<b>")
                    .append(index + 1)
                    .append(". </b> ");
            if (index == question.correctOption) {
                builder.append(highlightPrefix)
                        .append("<b>")
                        .append(option)
                        .append("</b>")
                        .append("</font>");
            } else {
                builder.append(option);
            }
        }

        return builder.toString();
    }

    /**
     * Receives the question from a row tap, not from an arrow tap.
     */
    public interface OnQuestionClickListener {
        void onQuestionClick(Question question, int position);
    }
}

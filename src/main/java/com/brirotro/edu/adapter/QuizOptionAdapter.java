/*
 * Shows the answer options of a quiz question as cards and reports taps through
 * QuizOptionListener. Card colours are resolved once from resources in the constructor. Each bind
 * picks one colour from the option's index and selected fields, so changing those fields and
 * notifying the adapter recolours the card.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brirotro.edu.beans.Selection;
import com.brirotro.skipsschool.R;

import java.util.List;

public class QuizOptionAdapter extends RecyclerView.Adapter<QuizOptionAdapter.QuizOptionViewHolder> {
    private List<Selection> options;
    private QuizOptionListener listener;

    /**
     * Resolved once here, so binding only reads ints and does no resource lookup per row.
     */
    private int defaultColor, rightColor, wrongColor;

    //QuizOptionAdapter constructor with options, listener
    public QuizOptionAdapter(Context context, List<Selection> options, QuizOptionListener listener) {
        this.options = options;
        this.listener = listener;
        Resources resources = context.getResources();
        defaultColor = resources.getColor(R.color.quiz_selection_default_option);
        rightColor = resources.getColor(R.color.quiz_selection_right_option);
        wrongColor = resources.getColor(R.color.quiz_selection_wrong_option);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    //This method renders row data according to data at position
    @Override
    public void onBindViewHolder(QuizOptionViewHolder holder, int position) {
        Selection option = options.get(position);
        holder.optionText.setText(option.text);
        // Only an option with index 1 is coloured by its answer: selected gives the right colour,
        // unselected the wrong colour. Any other index keeps the default colour, so an option with
        // index 0 that is selected still shows the default.
        holder.cardView.setCardBackgroundColor(option.index == 1 ? (option.selected ? rightColor : wrongColor) : defaultColor);
    }

    //This method inflates a layout from xml and returns the holder
    @Override
    public QuizOptionViewHolder onCreateViewHolder(ViewGroup
                                                                  parent, int viewType) {
        return new QuizOptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_quiz_options, parent, false), listener);
    }

    public interface QuizOptionListener {
        void onOptionClick(Selection option, int position, View text);
    }

    //Class to store rowlist item
    public class QuizOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cardView;
        TextView optionText;

        private QuizOptionListener listener;

        //View holder is constructed with a view, listener
        public QuizOptionViewHolder(View v, QuizOptionListener listener) {
            super(v);
            cardView = (CardView)v.findViewById(R.id.containerCardView);
            optionText = (TextView)v.findViewById(R.id.tvTitle);

            this.listener = listener;

            v.setOnClickListener(this);
        }

        //Click listener for onOptionClick
        @Override
        public void onClick(View v) {
            if (getAdapterPosition()!=AdapterView.INVALID_POSITION && listener!=null) {
                // The card view is passed instead of the tapped row view, so the listener gets the
                // view whose background carries the option's colour.
                listener.onOptionClick(options.get(getAdapterPosition()), getAdapterPosition(), cardView);
            }
        }
    }
}

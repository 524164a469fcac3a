/*
 * Shows quiz answer options as clickable cards, one per Session, labelled with the session's
 * token. A card is painted in the "right" colour when its session has exactly one attempt, and in
 * the default colour otherwise. Both colours are resolved once in the constructor. Taps go from
 * the holder to the OptionClickListener, which receives the option, its position and the card
 * view.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.Session;
import com.brirotro.skipsschool.R;

import java.util.List;

public class QuizOptionAdapter2 extends RecyclerView.Adapter<QuizOptionAdapter2.QuizOptionViewHolder> {

    private List<Session> options;
    private OptionClickListener listener;
    private int rightColor;
    private int defaultColor;

    public QuizOptionAdapter2(Context context, List<Session> options, OptionClickListener listener) {
        this.options = options;
        this.listener = listener;
        defaultColor = context.getResources().getColor(R.color.quiz_selection_default_option);
        rightColor = context.getResources().getColor(R.color.quiz_selection_right_option);
        context.getResources().getColor(R.color.quiz_selection_wrong_option);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(QuizOptionViewHolder holder, int position) {
        Session session = options.get(position);
        holder.text.setText(options.get(position).token);
        // Only attempts == 1 selects the right colour; 0, 2 or more all get the default. Every
        // bind repaints the card, so a recycled card never keeps another option's colour.
        holder.card.setCardBackgroundColor(session.attempts == 1 ? rightColor : defaultColor);
    }

    @Override
    public QuizOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_quiz_options, parent, false);
        return new QuizOptionViewHolder(v, this.listener);
    }


    public class QuizOptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;
        CardView card;
        private OptionClickListener listener;

        public QuizOptionViewHolder(View itemView, OptionClickListener listener) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.containerCardView);
            text = (TextView) itemView.findViewById(R.id.tvTitle);
            this.listener = listener;
            // The whole row, not just the card, receives taps.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Skips taps that arrive while the row is being removed or before layout has given it
            // a position, which would otherwise index the list with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // With a null listener, taps do nothing. The card is passed along so the caller can
            // work with the tapped option's view.
            if (this.listener != null)
                this.listener.onOptionClick(options.get(getAdapterPosition()), getAdapterPosition(), card);
        }
    }

    public interface OptionClickListener {
        void onOptionClick(Session option, int position, View optionButton);
    }
}

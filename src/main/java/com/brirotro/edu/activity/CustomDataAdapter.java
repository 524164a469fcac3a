/*
 * Shows rows of two texts from two parallel lists in a RecyclerView: the title and subtitle at the
 * same index fill text1 and text2 of an other_item row. The row count comes only from titles, so
 * subtitles must have at least as many entries, or binding throws.
 */
package com.brirotro.edu.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class CustomDataAdapter extends RecyclerView.Adapter<CustomDataAdapter.PairViewHolder> {
    private ArrayList<String> titles;
    private ArrayList<String> subtitles;

    /**
     * Keeps the lists passed in, not copies, so later changes to them show up only when the
     * adapter is notified.
     */
    public CustomDataAdapter(ArrayList<String> titles, ArrayList<String> subtitles) {
        this.titles = titles;
        this.subtitles = subtitles;
    }

    @Override
    public void onBindViewHolder(final PairViewHolder holder, int pos) {
        String title = titles.get(pos);
        String subtitle = subtitles.get(pos);
        holder.titleView.setText(title);
        holder.subtitleView.setText(subtitle);


    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public PairViewHolder onCreateViewHolder(ViewGroup vg, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View customView = LayoutInflater.from(vg.getContext()).inflate(R.layout.other_item, vg, false);
        return new PairViewHolder(customView);
    }

    /**
     * Looks up the two TextViews once per row view, so binding only sets their text.
     */
    class PairViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;

        PairViewHolder(View view) {

            super(view);
            this.titleView = (TextView) view.findViewById(R.id.text1);
            this.subtitleView = (TextView) view.findViewById(R.id.text2);


        }

    }
}

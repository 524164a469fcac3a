/*
 * Presents a list of strings in the attendance spinner row layout. ArrayAdapter creates and fills
 * each TextView, and getView then enlarges the text to 18sp and colours it from the white colour
 * resource. Only the closed spinner view is restyled, because drop-down rows are left to
 * ArrayAdapter.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class SpinnerListAdapter extends ArrayAdapter {
    private Context context;

    public SpinnerListAdapter(Context context,
                              ArrayList<String> list) {
        super(context, R.layout.list_row_attendance_spinner, list);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The cast holds only while the root view of the layout is a TextView.
        TextView text = (TextView) view;
        text.setTextSize(18);
        text.setTextColor(ContextCompat.getColorStateList(context, R.color.white));
        return view;
    }
}

/*
 * Fills a ListView with parents, each row showing the name, a mobile number that dials when
 * tapped, and one text line per child name. Rows are recycled through a holder kept in the view's
 * tag, so each bind resets the texts, the click listener and the child lines. One LayoutParams
 * object is built in the constructor and shared by all child lines.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.beans.ParentStatus;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.edu.utils.myFont.MyTextView;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;

public class ViewStatusParentListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ParentStatus> parents;
    private LayoutInflater inflater;
    /**
     * Shared by every child TextView in every row; WRAP_CONTENT in both directions.
     */
    LinearLayout.LayoutParams itemParams;

    public ViewStatusParentListAdapter(Context context, ArrayList<ParentStatus> parents) {
        this.context = context;
        this.parents = parents;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int getCount() {
        return parents.size();
    }

    @Override
    public Object getItem(int position) {
        return parents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay tied to a parent when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ParentStatusViewHolder parentStatusViewHolder;
        TextView itemView;

        // A null convertView means no row can be reused, so the layout is inflated and its views
        // cached in a holder on the tag; otherwise the cached holder is read back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_view_status_parent_list, parent, false);
            parentStatusViewHolder = new ParentStatusViewHolder();
            parentStatusViewHolder.parentNameView = (TextView) convertView.findViewById(R.id.parent_name);
            parentStatusViewHolder.parentMobileView = (TextView) convertView.findViewById(R.id.parent_mobile_number);
            parentStatusViewHolder.childrenLayout = (LinearLayout) convertView.findViewById(R.id.childrenLayout);
            convertView.setTag(parentStatusViewHolder);
        }

        else {
            parentStatusViewHolder = (ParentStatusViewHolder) convertView.getTag();
        }

        parentStatusViewHolder.parentNameView.setText(parents.get(position).getName());
        parentStatusViewHolder.parentMobileView.setText(parents.get(position).getMobileNumber());
        // The number dialled is read from the view's text at tap time, so it is whatever was last
        // bound to this row.
        parentStatusViewHolder.parentMobileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView phoneNumberView = (TextView) v;
                String phoneNumber = phoneNumberView.getText().toString();
                CommonUtils.dialPhoneNumber(context,phoneNumber);
            }
        });

        // A recycled row still holds the previous parent's child lines; clearing first keeps them
        // from piling up.
        parentStatusViewHolder.childrenLayout.removeAllViews();
        for(int i = 0; i < parents.get(position).getChildren().size(); i++)
        {
            // Gravity is set on the shared params on each pass, so every child line gets bottom
            // gravity.
            itemParams.gravity = Gravity.BOTTOM;
            itemView = new MyTextView(context);
            itemView.setLayoutParams(itemParams);
            // This overload of setTextSize takes scaled pixels.
            itemView.setTextSize(12);

            itemView.setText(parents.get(position).getChildren().get(i));
            parentStatusViewHolder.childrenLayout.addView(itemView);
        }


        return convertView;
    }

    private class ParentStatusViewHolder
    {
        private LinearLayout childrenLayout;
        private TextView parentNameView;
        private TextView parentMobileView;
    }
}

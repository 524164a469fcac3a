package com.brirotro.edu.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.beans.StandardDivision;
import com.brirotro.skipsschool.R;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Token field of classes: each token is a standard and division pair shown as "std-div". A token
 * with an empty standard stands for all classes and is shown as "All".
 */
public class AnnouncementUserCompletionView1 extends TokenCompleteTextView<StandardDivision> {
    public AnnouncementUserCompletionView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(StandardDivision object) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) l.inflate(R.layout.std_div_token, (ViewGroup) AnnouncementUserCompletionView1.this.getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(TextUtils.isEmpty(object.standard) ? "All" : object.getDisplayName());
        return view;
    }

    @Override
    protected StandardDivision defaultObject(String completionText) {
        // Typed text is read as "std-div"; text without a dash is a standard with no division.
        int dash = completionText.lastIndexOf('-');
        if (dash < 0) {
            return new StandardDivision(completionText, "");
        }
        return new StandardDivision(completionText.substring(0, dash), completionText.substring(dash + 1));
    }
}

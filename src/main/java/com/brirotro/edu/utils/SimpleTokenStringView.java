/*
 * Token input field whose tokens are TokenItem id-and-text pairs, each shown as a chip inflated
 * from R.layout.announcement_token with the item's text. TokenItem is Serializable, and its fields
 * carry the Gson JSON names id and text.
 */
package com.brirotro.edu.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.brirotro.skipsschool.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;

public class SimpleTokenStringView extends TokenCompleteTextView<SimpleTokenStringView.TokenItem> {
    public SimpleTokenStringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(TokenItem object) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; attachToRoot is false, so the chip is
        // returned unattached.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.announcement_token, (ViewGroup) SimpleTokenStringView.this.getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(object.text);
        return view;
    }

    @Override
    protected TokenItem defaultObject(String completionText) {
        // The typed completion text is ignored, so an unmatched entry becomes an item with an
        // empty id and empty text.
        return new TokenItem("", "");
    }

    public static class TokenItem implements Serializable {
        @SerializedName("id")
        public String id;
        @SerializedName("text")
        public String text;

        public TokenItem(String id, String text) {
            this.id = id;
            this.text = text;
        }
    }
}

/*
 * Token input field for plain strings, each shown as a chip inflated from R.layout.std_div_token.
 * setEditable and setDeletable switch typing into the field and removing tokens on and off
 * separately.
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

import com.brirotro.skipsschool.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class StdDivTokenView extends TokenCompleteTextView<String> {
    /**
     * True by default, so tokens can be removed until setDeletable(false) is called.
     */
    private boolean deletable = true;

    public StdDivTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String object) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) l.inflate(R.layout.std_div_token, (ViewGroup) StdDivTokenView.this.getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(object);
        return view;
    }

    @Override
    protected String defaultObject(String completionText) {
        // The typed text becomes the token unchanged: entering 7A adds the token 7A.
        return completionText;
    }

    /**
     * Whether the user can type into the field.
     */
    public void setEditable(boolean editable) {
        // A field that cannot take focus also gets no keyboard input, and the cursor is hidden to
        // match.
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
    }

    /**
     * Whether the user can remove the tokens.
     */
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    @Override
    public boolean isTokenRemovable(String token) {
        // Gives the same answer for every token, whatever its text.
        return deletable;
    }
}

package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import com.brirotro.skipsschool.R;

/**
 * Draws the app's icon centered in the view, resized with the D-pad up/down keys.
 */
public class Zoom extends View {
    /**
     * Half the icon's side in pixels; the icon is 2 * zoomRadius wide, 40 px at first.
     */
    private int zoomRadius = 20; //zoom radius
    private Drawable icon;

    public Zoom(Context context) {
        super(context);
        icon = context.getResources().getDrawable(R.mipmap.ic_launcher);
        // Must be focusable to receive D-pad key events.
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //center the icon in the view
        icon.setBounds(
                getWidth() / 2 - zoomRadius, getHeight() / 2 - zoomRadius,
                getWidth() / 2 + zoomRadius, getHeight() / 2 + zoomRadius);
        icon.draw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        //D-pad up enlarges
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            zoomRadius += 10;

        //D-pad down shrinks
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            zoomRadius -= 10;

        //if < 10 set zoom radius to 10
        if (zoomRadius < 10) zoomRadius = 10;

        invalidate();
        // Only the D-pad up and down keys count as handled; others go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            return true;
        return super.onKeyDown(keyCode, evt);
    }

}

/*
 * Lets taps on the previous and next titles of a pager title strip move the enclosing ViewPager
 * one page back or forward. The pager is only known once the strip is attached to a window, so
 * earlier taps do nothing.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * Custom View to supplement the {@link ViewPager}. Allows Navigation between
 * Pages on {@code Click event}
 *
 */
public class PagerClickTitleStrip extends PagerTitleStrip {

    private ViewPager pager;
    private TextView prevTextView, nextTextView;

    public PagerClickTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The strip holds its previous, current and next title views as children 0, 1 and 2.
        prevTextView = (TextView) this.getChildAt(0);
        nextTextView = (TextView) this.getChildAt(2);

        prevTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager != null && pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });

        nextTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last page index is count minus one: with 5 pages, a tap while on page 4 does
                // nothing.
                if (pager != null && pager.getCurrentItem() != pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        // Only a direct ViewPager parent is accepted; any other parent throws.
        if (parent instanceof ViewPager) {
            pager = (ViewPager) parent;
        } else {
            throw new IllegalStateException("PagerTitleStrip must be a direct child of a ViewPager.");
        }
    }
}

/*
 * Outlines the current day with a primary-coloured ring. shouldDecorate compares each day with
 * CalendarDay.today(), and decorate sets a transparent oval with only a stroke as that day's
 * background.
 */
package com.brirotro.edu.calender;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import com.brirotro.skipsschool.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

/**
 * Draws a ring around today's date.
 */
public class TodayRingDecorator implements DayViewDecorator {
    private final int color;
    private final int strokeWidth;

    public TodayRingDecorator(Context context) {
        this.color = ContextCompat.getColor(context, R.color.colorPrimary);
        // Converts 2 dp to whole pixels; at density 1.5 the result is 3 px.
        this.strokeWidth = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // today() is evaluated on each check, so the ringed day follows the clock whenever
        // decorators are applied again.
        return day.equals(CalendarDay.today());
    }

    @Override
    public void decorate(DayViewFacade view) {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        // The transparent fill leaves only the ring drawn around the day's number.
        ring.setColor(Color.TRANSPARENT);
        ring.setStroke(strokeWidth, color);
        view.setBackgroundDrawable(ring);
    }
}

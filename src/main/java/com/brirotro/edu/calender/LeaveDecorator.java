/*
 * Draws a grey filled circle behind each leave day. The day set and the colour are fixed in the
 * constructor, and shouldDecorate selects the days by CalendarDay equality.
 */
package com.brirotro.edu.calender;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import com.brirotro.skipsschool.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

/**
 * Gives each of the given leave days a grey round background.
 */
public class LeaveDecorator implements DayViewDecorator {
    private final int color;
    private final HashSet<CalendarDay> days;

    public LeaveDecorator(Context context, Collection<CalendarDay> days) {
        // Resolved once here, not on every decorate call.
        this.color = ContextCompat.getColor(context, R.color.gray);
        // Copied, so later changes to the caller's collection do not change which days are marked.
        this.days = new HashSet<>(days);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // A new oval drawable is built on each call instead of being shared between day views.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(color);
        view.setBackgroundDrawable(background);
    }
}

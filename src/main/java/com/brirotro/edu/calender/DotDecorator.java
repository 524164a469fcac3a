/*
 * Marks a fixed set of calendar days with a small coloured dot. The calendar calls shouldDecorate
 * for each day, and decorate adds the dot span to the days that match.
 */
package com.brirotro.edu.calender;

import android.content.Context;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Collection;
import java.util.HashSet;

/**
 * Puts a dot of the given colour under each of the given days.
 */
public class DotDecorator implements DayViewDecorator {
    private final float radius;
    private final int color;
    private final HashSet<CalendarDay> days;

    public DotDecorator(Context context, int color, Collection<CalendarDay> days) {
        // Converts 3 dp to pixels; at density 2.0 the radius is 6 px.
        this.radius = 3 * context.getResources().getDisplayMetrics().density;
        this.color = color;
        // The copy keeps later changes to the caller's collection out, and the set gives quick
        // contains checks.
        this.days = new HashSet<>(days);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(radius, color));
    }
}

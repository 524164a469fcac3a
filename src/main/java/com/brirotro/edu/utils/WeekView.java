/*
 * Draws the 24-hour grid with labels in a left column, then one rounded block per event, placed
 * only by its hour and minute. Events are fetched lazily in onDraw from monthChangeListener, using
 * today's year and month, whenever the list is null. eventRects is rebuilt on every draw in step
 * with events, so taps map back to an event by index. scrollY is a pixel offset with -1 meaning
 * "not yet positioned"; onDraw resolves it from weekOffset. Vertical drags scroll the grid, and a
 * long horizontal fling asks whichever schedule fragment was set to change the day.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brirotro.edu.fragment.AdminScheduleListFragment;
import com.brirotro.edu.fragment.FacultyScheduleFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The timetable of one day: an hour grid from 00:00 to 24:00, scrolled up and down, with each
 * event drawn as a block from its start to its end time. The events come from the month-change
 * listener. A tap on a block reports that event; a sideways swipe moves the hosting schedule
 * fragment to the next or previous day.
 */
public class WeekView extends View {

    public interface OnEventClickListener {
        /**
         * eventRect is the block exactly as last drawn, in view coordinates.
         */
        void onEventClick(EventTypes event, RectF eventRect);
    }

    /**
     * Asked from onDraw whenever the event list is null. A null return leaves it null, so the
     * listener is asked again on the next draw.
     */
    public interface OnMonthChangeListener {
        /**
         * @param newMonth 1 for January
         */
        List<EventTypes> onMonthChange(int newYear, int newMonth);
    }

    public interface EventLongPressListener {
        void onEventLongPress(EventTypes event, RectF eventRect);
    }

    /**
     * Used when an event's colour is empty or cannot be parsed.
     */
    private static final int DEFAULT_EVENT_COLOR = Color.rgb(0x3F, 0x51, 0xB5);

    private final float density;
    /**
     * 60dp per hour, so the whole day is 1440dp tall.
     */
    private final float hourHeight;
    /**
     * Lines and blocks start to the right of this strip, where the hour labels sit.
     */
    private final float timeColumnWidth;
    private final Paint linePaint = new Paint();
    private final TextPaint timeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private OnEventClickListener eventClickListener;
    private OnMonthChangeListener monthChangeListener;
    private AdminScheduleListFragment adminFragment;
    private FacultyScheduleFragment facultyFragment;
    /**
     * Where the view is hosted; swipes change the day only in a schedule fragment ("fragment").
     */
    private String from;
    /**
     * The hour shown at the top when the view first appears.
     */
    private int weekOffset;
    /**
     * Pixels scrolled from the top of the grid; clampScroll keeps it between 0 and the last
     * position that still fills the view.
     */
    private float scrollY = -1;
    private List<EventTypes> events;
    /**
     * One rectangle per event, in the same order. Untimed events keep an empty rectangle so index
     * i still matches events.get(i).
     */
    private final List<RectF> eventRects = new ArrayList<>();
    private GestureDetector gestureDetector;

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what makes GestureDetector go on to report scrolls,
            // flings and taps for this gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only mostly vertical drags scroll. distanceY is positive when the finger moves up,
            // which raises scrollY and moves the grid up.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                scrollY = clampScroll(scrollY + distanceY);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling changes the day only if it is mostly horizontal, the finger travelled at
            // least 50dp sideways, and the view is hosted with from equal to "fragment".
            if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)
                    || Math.abs(e2.getX() - e1.getX()) < 50 * density || !"fragment".equals(from)) {
                return false;
            }
            // A negative velocityX is a swipe to the left, which shows the next day. If both
            // fragments are set, the admin one is used.
            if (velocityX < 0) {
                if (adminFragment != null) {
                    adminFragment.showNextDay();
                } else if (facultyFragment != null) {
                    facultyFragment.showNextDay();
                }
            } else {
                if (adminFragment != null) {
                    adminFragment.showPreviousDay();
                } else if (facultyFragment != null) {
                    facultyFragment.showPreviousDay();
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (eventClickListener == null) {
                return false;
            }
            // The first rectangle containing the tap wins. The empty rectangles of untimed events
            // contain no point, so they never match.
            for (int i = 0; i < eventRects.size(); i++) {
                if (eventRects.get(i).contains(e.getX(), e.getY())) {
                    eventClickListener.onEventClick(events.get(i), eventRects.get(i));
                    return true;
                }
            }
            return false;
        }
    };

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        hourHeight = 60 * density;
        timeColumnWidth = 56 * density;
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(density);
        timeTextPaint.setColor(Color.GRAY);
        timeTextPaint.setTextSize(12 * density);
        eventTextPaint.setColor(Color.WHITE);
        eventTextPaint.setTextSize(13 * density);
        // setSwipeContext can later replace this detector with one built on another context.
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public void setOnEventClickListener(OnEventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    public void setMonthChangeListener(OnMonthChangeListener monthChangeListener) {
        this.monthChangeListener = monthChangeListener;
        // Clearing the list makes the next draw ask the new listener.
        events = null;
        invalidate();
    }

    public void setWeekOffset(int weekOffset) {
        this.weekOffset = weekOffset;
        // Resetting to -1 makes the next draw scroll to the new starting hour.
        scrollY = -1;
        invalidate();
    }

    /**
     * The context the swipe and tap gestures are detected with.
     */
    public void setSwipeContext(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public void setAdminFragmentInstance(AdminScheduleListFragment adminFragment) {
        this.adminFragment = adminFragment;
    }

    public void setInstance(FacultyScheduleFragment facultyFragment) {
        this.facultyFragment = facultyFragment;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private float clampScroll(float value) {
        // Largest scroll is grid height plus label room minus view height, floored at 0. Example
        // at density 2: 24*120 + 24 = 2904; a 1000px view gives a maximum of 1904.
        float max = Math.max(0, 24 * hourHeight + timeTextPaint.getTextSize() - getHeight());
        return Math.max(0, Math.min(value, max));
    }

    private static float hourOf(Calendar time) {
        // Hour as a fraction, e.g. 13:45 gives 13.75.
        return time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (events == null && monthChangeListener != null) {
            Calendar today = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so adding 1 matches the listener's 1-for-January
            // contract.
            events = monthChangeListener.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
        }
        if (scrollY < 0) {
            // Example: weekOffset 8 with hourHeight 120 gives scrollY 960. The 08:00 line then
            // sits at 24 - 960 + 8*120 = 24px, just under the top label space.
            scrollY = clampScroll(weekOffset * hourHeight);
        }
        // Leaves room above the 00:00 line for its label.
        float top = timeTextPaint.getTextSize() - scrollY;

        // Twenty-five lines, from 00:00 through 24:00 inclusive.
        for (int hour = 0; hour <= 24; hour++) {
            float y = top + hour * hourHeight;
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, linePaint);
            // The label's baseline is a third of the text size below its line.
            canvas.drawText(String.format(Locale.ENGLISH, "%02d:00", hour), 4 * density, y + timeTextPaint.getTextSize() / 3, timeTextPaint);
        }

        // Rebuilt on every draw, so the rectangles follow the current scroll.
        eventRects.clear();
        if (events == null) {
            return;
        }
        float padding = 2 * density;
        for (EventTypes event : events) {
            RectF rect = new RectF();
            // Each rectangle is added before the null check, so the index still matches when an
            // event is skipped.
            eventRects.add(rect);
            if (event.getStartTime() == null || event.getEndTime() == null) {
                continue;
            }
            float startHour = hourOf(event.getStartTime());
            // Blocks are at least 15 minutes long. An event from 23:00 to 01:00 gives endHour 1,
            // which is raised to 23.25 and still drawn.
            float endHour = Math.max(hourOf(event.getEndTime()), startHour + 0.25f);
            rect.set(timeColumnWidth + padding, top + startHour * hourHeight + padding,
                    getWidth() - padding, top + endHour * hourHeight - padding);

            int color = DEFAULT_EVENT_COLOR;
            if (!TextUtils.isEmpty(event.getColor())) {
                try {
                    // Color.parseColor throws for strings it does not recognise; the default
                    // colour is then kept.
                    color = Color.parseColor(event.getColor());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            eventPaint.setColor(color);
            canvas.drawRoundRect(rect, 3 * density, 3 * density, eventPaint);

            // Subject takes precedence over title; name is null only when both are.
            String name = event.getSubject() != null ? event.getSubject() : event.getTitle();
            String time = String.format(Locale.ENGLISH, "%02d:%02d - %02d:%02d",
                    event.getStartTime().get(Calendar.HOUR_OF_DAY), event.getStartTime().get(Calendar.MINUTE),
                    event.getEndTime().get(Calendar.HOUR_OF_DAY), event.getEndTime().get(Calendar.MINUTE));
            // Text gets 4dp of inset on each side; longer names are cut with an ellipsis.
            float textWidth = rect.width() - 8 * density;
            canvas.save();
            // The clip stops text spilling past the block; save and restore keep the clip to this
            // block alone.
            canvas.clipRect(rect);
            float baseline = rect.top + eventTextPaint.getTextSize() + 2 * density;
            if (name != null) {
                canvas.drawText(TextUtils.ellipsize(name, eventTextPaint, textWidth, TextUtils.TruncateAt.END).toString(),
                        rect.left + 4 * density, baseline, eventTextPaint);
                baseline += eventTextPaint.getTextSize() + 2 * density;
            }
            // A short block shows only its name.
            if (name == null || baseline <= rect.bottom) {
                canvas.drawText(time, rect.left + 4 * density, baseline, eventTextPaint);
            }
            canvas.restore();
        }
    }
}

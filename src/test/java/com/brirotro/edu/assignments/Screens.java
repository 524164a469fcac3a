package com.brirotro.edu.assignments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirotro.edu.beans.PeriodBean;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Test helper of the assignments area: lays a screen out and reads the texts it shows. */
final class Screens {

    private Screens() {
    }

    /** Idles the main looper and lays the view out on a phone-sized screen. */
    static void layout(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Picks a date in the date dialog that the click opens. */
    static void pickDate(android.view.View opener, int year, int month, int day) {
        opener.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the spinner row that shows text and lets its listener run. */
    static void select(Activity screen, int spinnerId, String text) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String shown = item instanceof PeriodBean ? ((PeriodBean) item).details : item.toString();
            if (shown.equals(text)) {
                // Robolectric's setSelection(int) calls the listener itself besides the real
                // notification, so the listener (and its call) would run twice.
                spinner.setSelection(i, false);
                Screens.layout(screen.getWindow().getDecorView());
                return;
            }
        }
        throw new AssertionError(text + " is not offered");
    }
}

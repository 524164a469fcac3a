package com.brirotro.edu.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

/**
 * Small animations and view helpers shared by the screens.
 */
public class ViewUtils {

    /**
     * One beat: the view swells to 1.2 and back in 500 ms. The started animator is returned so
     * the caller can rewind it.
     */
    public static ObjectAnimator startPulse(View view) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 1.2f, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 1.2f, 1);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.start();
        return animator;
    }

    /**
     * Slides the view in from the left edge of the screen.
     */
    public static void slideIn(View view) {
        float width = view.getResources().getDisplayMetrics().widthPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -width, 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(400);
        animator.start();
    }

    public static void fadeIn(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Drops the view from a little above its place and lets it bounce to rest.
     */
    public static void bounce(View view) {
        float height = 24 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -height, 0);
        animator.setInterpolator(new BounceInterpolator());
        animator.setDuration(600);
        animator.start();
    }

    /**
     * Blinks the view three times to draw the eye to it.
     */
    public static void highlight(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0.3f, 1);
        animator.setRepeatCount(2);
        animator.setDuration(600);
        animator.start();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fills the bar from 0 up to progress.
     */
    public static void setProgress(ProgressBar progressBar, int progress) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Shows the filter panel by sliding content down into container, or slides it back up and
     * hides container at the end.
     */
    public static void setFilterVisible(boolean visible, final View container, View content) {
        float height = content.getHeight() > 0 ? content.getHeight() : content.getResources().getDisplayMetrics().heightPixels / 2f;
        if (visible) {
            container.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, -height, 0);
            animator.setDuration(300);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, 0, -height);
            animator.setDuration(300);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    container.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }
}

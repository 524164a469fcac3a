/*
 * View that draws a set of graphics over a camera preview and works out how much preview
 * coordinates must be scaled to fit its canvas. Graphics can be added from any thread. A lock
 * guards the set and the preview size, and each change posts an invalidate so that onDraw runs on
 * the UI thread. There onDraw recomputes the scale factors and draws every graphic.
 */
package com.brirotro.edu.utils.ui.barcodereader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int previewWidth;
    private float widthScaleFactor = 1.0f;
    private int previewHeight;
    private float heightScaleFactor = 1.0f;
    private Set<T> graphics = new HashSet<>();


    public static abstract class Graphic {
        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public List<T> getGraphics() {
        synchronized (lock) {
            // Returns a copy, so callers can iterate without holding the lock while add runs.
            return new Vector<T>(graphics);
        }
    }

    public float getWidthScaleFactor() {
        return widthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return heightScaleFactor;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Skipped until setCameraInfo gives a non-zero size, which avoids dividing by zero;
            // until then the factors stay at 1.0. Example: a canvas 1080 wide over a 640-wide
            // preview gives 1080/640 = 1.6875.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
        // Requests a redraw; safe to call from a non-UI thread
        postInvalidate();
    }
}

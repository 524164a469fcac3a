/*
 * Pinch zoom and one-finger panning for an ImageView, built on two matrices. baseMatrix fits the
 * drawable into the view. zoomMatrix gathers the user's scaling and dragging in view coordinates.
 * applyMatrix applies base first, then zoom, into drawMatrix, measures where the picture lands,
 * and nudges it back into place. Pinches from the ScaleGestureDetector scale around the fingers,
 * while single-finger moves pan only above 1x. A new drawable resets the zoom, and a size change
 * refits the base while keeping the zoom.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView whose picture can be zoomed with two fingers (1x to 4x) and dragged while zoomed.
 * At 1x the picture is fitted and centred in the view; a drag never moves it past its edges.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    /**
     * Scale and translation are post-applied after the fit. applyMatrix also adds its edge
     * correction here, so each later gesture starts from the corrected position.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final PointF lastTouch = new PointF();
    private ScaleGestureDetector scaleDetector;
    /**
     * Total zoom, tracked alongside the matrix as the product of the applied factors and kept
     * within [MIN_SCALE, MAX_SCALE].
     */
    private float scale = MIN_SCALE;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamp example: scale 3.5 with factor 1.5 gives 5.25, clamped to 4. The factor is
                // then recomputed as 4 / 3.5 ≈ 1.143, so the matrix lands exactly on 4x.
                float newScale = Math.max(MIN_SCALE, Math.min(scale * factor, MAX_SCALE));
                factor = newScale / scale;
                scale = newScale;
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Calling super first makes getDrawable return the new picture before fitImage reads it.
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the fields here exist.
        if (scaleDetector == null) {
            return;
        }
        // A new picture starts unzoomed.
        scale = MIN_SCALE;
        zoomMatrix.reset();
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Sets the base matrix that fits the drawable into the view, centred.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no size yet, fitImage returns early; onSizeChanged calls it again once the view is
        // laid out. A drawable without an intrinsic size gives no source rectangle to fit.
        if (drawable == null || scaleDetector == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF target = new RectF(0, 0, getWidth(), getHeight());
        // CENTER scales uniformly and centres the result. Example: a 1000x500 picture in a 500x500
        // view is scaled by 0.5 to 500x250 and shifted down 125.
        baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current gesture.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Drags continue from the finger that stays down.
                int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                // ACTION_MOVE reads pointer index 0 through getX(), so re-anchoring here stops the
                // picture jumping when the first finger changes.
                lastTouch.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch or at 1x; at 1x the picture already fits, and
                // applyMatrix would centre it anyway.
                if (!scaleDetector.isInProgress() && scale > MIN_SCALE) {
                    zoomMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                    applyMatrix();
                }
                // The anchor moves even when nothing pans, so a drag that follows a pinch starts
                // without a jump.
                lastTouch.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // While zoomed, a parent such as a ViewPager must not take the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(scale > MIN_SCALE);
        }
        return true;
    }

    /**
     * Combines the fit and the zoom, keeps the picture over the view, and shows the result.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(bounds);

        float dx = 0, dy = 0;
        // Horizontally, a picture no wider than the view is centred; otherwise a gap at either
        // edge is closed. Example: view 500 wide, bounds 40..1040 gives dx = -40. A width of 300
        // at left 50 gives dx = (500-300)/2 - 50 = 50.
        if (bounds.width() <= getWidth()) {
            dx = (getWidth() - bounds.width()) / 2 - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < getWidth()) {
            dx = getWidth() - bounds.right;
        }
        if (bounds.height() <= getHeight()) {
            dy = (getHeight() - bounds.height()) / 2 - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < getHeight()) {
            dy = getHeight() - bounds.bottom;
        }
        // The correction goes into zoomMatrix too; otherwise the next gesture would start from the
        // uncorrected spot and the picture would jump.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }
}

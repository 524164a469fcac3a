/*
 * Dims whatever the image view draws under a translucent black layer, except for one rectangle
 * that is cut out and outlined. Callers place that rectangle with setTransparentContainerLocation,
 * which stores it and asks for a redraw. onDraw then draws the image, covers it with an overlay
 * bitmap cached at the view's size, clears the rectangle and strokes its border. Every constructor
 * builds the paints through initPaints before any drawing happens.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brirotro.skipsschool.R;

public class MyHighlighterImageView extends ImageView {

    private Paint borderPaint;
    private Path highlightPath;
    private Paint clearPaint;
    private Paint fillPaint;
    private int overlayColor;
    /**
     * Rectangle to leave uncovered, in view pixels; all four values stay 0 until set, so the
     * cleared area starts empty.
     */
    private float containerX;
    private float containerY;
    private float containerWidth;
    private float containerHeight;
    private Bitmap overlayBitmap;

    public MyHighlighterImageView(Context context) {
        super(context);
        initPaints();
    }

    public MyHighlighterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public MyHighlighterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public MyHighlighterImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        overlayColor = Color.BLACK;
        overlayColor = ColorUtils.setAlphaComponent(overlayColor, 220);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(overlayColor);
        // Overrides the 220 alpha just taken from the colour, so the bitmap is drawn at its own
        // alpha of 220. A paint alpha of 220 would multiply with it to about 190.
        fillPaint.setAlpha(255);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAlpha(255);
        clearPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.orange));
        // The 5 px stroke is centred on the rectangle's edge, so half of it lies inside the hole.
        borderPaint.setStrokeWidth(5);
        borderPaint.setStyle(Paint.Style.STROKE);

        highlightPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Creating a bitmap with zero width or height throws, so nothing is overlaid before
        // layout.
        if(getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // The bitmap is rebuilt whenever the view size differs from the bitmap's dimensions.
        if(overlayBitmap == null || overlayBitmap.getWidth() != getWidth() || overlayBitmap.getHeight() != getHeight()) {
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayBitmap.eraseColor(overlayColor);
        }
        canvas.drawBitmap(overlayBitmap, 0, 0, fillPaint);


        canvas.drawRect(containerX, containerY, containerX + containerWidth, containerY + containerHeight, clearPaint);

        highlightPath.reset();
        highlightPath.moveTo(containerX, containerY);
        highlightPath.addRect(containerX, containerY, containerX + containerWidth, containerY + containerHeight, Path.Direction.CW);
        // The border is stroked after clearing so that its inner half is not erased.
        canvas.drawPath(highlightPath, borderPaint);
    }

    /**
     * x and y are the top-left corner and w and h the size: (10, 20, 100, 50) leaves the area from
     * (10, 20) to (110, 70) open.
     */
    public void setTransparentContainerLocation(float x, float y, float w, float h) {
        containerX = x;
        containerY = y;
        containerWidth = w;
        containerHeight = h;
        invalidate();
    }
}

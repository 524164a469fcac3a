/*
 * Stand-in for the showcase view GuideView (smartdevelop.ir.eram.showcaseviewlib, artifact
 * com.github.mreram:showcaseview, served only outside Maven Central), in its 1.0 shape with the
 * inner Builder, DismissType, Gravity and GuideListener. It dims the activity, leaves the target
 * view lit, shows a title and text beside it, and closes on a tap outside the text, telling the
 * listener which target was shown.
 */
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuideView extends FrameLayout {

    public enum Gravity {
        /** The text lines up with the target's left edge. */
        auto,
        /** The text is centred on the target. */
        center
    }

    public enum DismissType {
        /** A tap outside the text closes the guide. */
        outside
    }

    public interface GuideListener {
        void onDismiss(View view);
    }

    private final View targetView;
    private final Gravity gravity;
    private final DismissType dismissType;
    private final GuideListener guideListener;
    private final LinearLayout messageView;
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF targetRect = new RectF();
    private final float density;

    private GuideView(Context context, View targetView, String title, CharSequence content, Gravity gravity,
                      DismissType dismissType, GuideListener guideListener) {
        super(context);
        this.targetView = targetView;
        this.gravity = gravity;
        this.dismissType = dismissType;
        this.guideListener = guideListener;
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        dimPaint.setColor(0xB2000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);

        messageView = new LinearLayout(context);
        messageView.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(12 * density);
        messageView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(6 * density);
        messageView.setBackground(background);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(Color.BLACK);
            messageView.addView(titleView);
        }
        if (content != null) {
            TextView contentView = new TextView(context);
            contentView.setText(content);
            contentView.setTextSize(14);
            contentView.setTextColor(Color.DKGRAY);
            messageView.addView(contentView);
        }
        int maxWidth = Math.round(Math.min(context.getResources().getDisplayMetrics().widthPixels - 32 * density, 320 * density));
        addView(messageView, new LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Lays the guide over the activity's window.
     */
    public void show() {
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (guideListener != null) {
            guideListener.onDismiss(targetView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (targetView != null) {
            int[] target = new int[2];
            int[] self = new int[2];
            targetView.getLocationOnScreen(target);
            getLocationOnScreen(self);
            targetRect.set(target[0] - self[0], target[1] - self[1],
                    target[0] - self[0] + targetView.getWidth(), target[1] - self[1] + targetView.getHeight());
        } else {
            targetRect.set(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, getHeight() / 2f);
        }

        float margin = 16 * density;
        float x = gravity == Gravity.center ? targetRect.centerX() - messageView.getWidth() / 2f : targetRect.left;
        x = Math.max(margin, Math.min(x, getWidth() - margin - messageView.getWidth()));
        // Below the target when it sits in the upper half, above it otherwise.
        float y = targetRect.centerY() < getHeight() / 2f
                ? targetRect.bottom + margin
                : targetRect.top - margin - messageView.getHeight();
        messageView.setX(x);
        messageView.setY(y);
    }

    /**
     * This stub draws only four dim bands and a white frame around the target; the library's
     * GuideView also draws an indicator line with small circles joining the message box to the
     * target, which is left out here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Four dim bands around the target leave it lit.
        canvas.drawRect(0, 0, getWidth(), targetRect.top, dimPaint);
        canvas.drawRect(0, targetRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, dimPaint);
        canvas.drawRect(targetRect.right, targetRect.top, getWidth(), targetRect.bottom, dimPaint);
        if (targetView != null) {
            canvas.drawRect(targetRect, framePaint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissType == DismissType.outside) {
            float x = event.getX();
            float y = event.getY();
            boolean onMessage = x >= messageView.getX() && x <= messageView.getX() + messageView.getWidth()
                    && y >= messageView.getY() && y <= messageView.getY() + messageView.getHeight();
            if (!onMessage) {
                dismiss();
            }
        }
        // The guide is modal: no touch reaches the views under it.
        return true;
    }

    public static class Builder {
        private final Context context;
        private View targetView;
        private String title;
        private CharSequence contentText;
        private Gravity gravity = Gravity.auto;
        private DismissType dismissType = DismissType.outside;
        private GuideListener guideListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTargetView(View view) {
            this.targetView = view;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setContentSpan(Spannable span) {
            this.contentText = span;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, targetView, title, contentText, gravity, dismissType, guideListener);
        }
    }
}

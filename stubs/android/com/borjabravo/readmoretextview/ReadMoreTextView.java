/*
 * Stand-in for ReadMoreTextView (com.borjabravo.readmoretextview, artifact
 * com.borjabravo:readmoretextview), which is not served on Maven Central. A text longer than 240
 * characters shows its first 240 characters and "... Read more"; tapping that shows the whole text
 * and "Read less", which folds it again.
 */
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

public class ReadMoreTextView extends AppCompatTextView {
    private static final int TRIM_LENGTH = 240;

    // No field initialisers: TextView's constructor calls setText before they would run.
    private CharSequence fullText;
    private boolean expanded;

    public ReadMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        fullText = text;
        super.setText(displayedText(), type);
    }

    private CharSequence displayedText() {
        if (fullText == null || fullText.length() <= TRIM_LENGTH) {
            return fullText;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(expanded ? fullText : fullText.subSequence(0, TRIM_LENGTH));
        String label = expanded ? " Read less" : "... Read more";
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                expanded = !expanded;
                ReadMoreTextView.super.setText(displayedText(), BufferType.SPANNABLE);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setColor(paint.linkColor);
            }
        }, start + (expanded ? 1 : 3), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}

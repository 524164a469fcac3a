/*
 * Text view that draws its text with a Nunito typeface from the app assets, chosen from the
 * android:textStyle attribute. Each constructor calls applyAttributes, which reads the style value
 * and loads the matching file through FontLoader's cache.
 */
package com.brirotro.edu.utils.myFont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
    public MyTextView(Context context) {
        super(context);
        // No attributes here, so the text uses the regular face.
        applyAttributes(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }
    /**
     * Reads the textStyle XML attribute and renders the text with the matching
     * Nunito typeface.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        int textStyle = 0;
        if (attrs != null) {
            // Reads only a textStyle set on this view's own XML tag, as an int such as 1 for bold;
            // a missing attribute gives 0.
            textStyle = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", 0);
        }
        setTypeface(loadTypeface(context, textStyle));
    }

    private Typeface loadTypeface(Context context, int textStyle) {
        String fontName;

        // Values follow the Typeface constants: 0 normal, 1 bold, 2 italic, 3 bold italic; any
        // other value falls back to regular.
        switch (textStyle) {
            case Typeface.NORMAL:
                fontName = "Nunito-Regular.ttf";
                break;
            case Typeface.ITALIC:
                fontName = "Nunito-Italic.ttf";
                break;
            case Typeface.BOLD:
                fontName = "Nunito-Bold.ttf";
                break;
            case Typeface.BOLD_ITALIC:
                fontName = "Nunito-BoldItalic.ttf";
                break;
            default:
                fontName = "Nunito-Regular.ttf";
        }
        return FontLoader.getTypeface(fontName, context);
    }
}

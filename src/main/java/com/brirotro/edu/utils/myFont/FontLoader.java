package com.brirotro.edu.utils.myFont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontLoader {
    private static HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * Loads a font by file name from assets. After it is loaded once, it is cached and re-used.
     */
    public static Typeface getTypeface(String assetFilename, Context context) {
        Typeface typeface = cache.get(assetFilename);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetFilename);
            } catch (Exception e) {
                return null;
            }
            cache.put(assetFilename, typeface);
        }
        return typeface;
    }
}

package com.lanvirel.mosquitoringtones.sounds;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Tells the family of a context's theme from the attributes it sets.
 */
public class ThemeChecker {

    /**
     * "material": the theme sets AppCompat's colorPrimary, which every AppCompat (Material) theme
     * does and older themes do not. Any other name is no family known here.
     */
    public boolean isTheme(Context context, String name) {
        if ("material".equals(name)) {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            boolean material = a.hasValue(0);
            a.recycle();
            return material;
        }
        return false;
    }
}

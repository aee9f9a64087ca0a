package com.lanvirel.mosquitoringtones.sounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from themes.
 */
public class ThemeAttributes {

    /**
     * The colour the context's theme gives the attribute (the default colour of a colour state
     * list), or 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id the attribute refers to in the context's theme, or 0 when it is not set.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /**
     * The context's theme with the style applied over it, as a view with that android:theme sees it.
     */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour text and icons take on that theme: its primary text colour.
     */
    public static int getActiveColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The active colour dimmed by the theme's disabled alpha (half when the theme has none).
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        int dimmed = Math.round(Color.alpha(activeColor) * alpha);
        return (dimmed << 24) | (activeColor & 0x00FFFFFF);
    }
}

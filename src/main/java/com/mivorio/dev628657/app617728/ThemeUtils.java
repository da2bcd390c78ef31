/*
 * resolveAttr and resolveColor read attributes from the context's current theme, and getStyle
 * reads one attribute from a given style resource. contrastColor and blendColor compute colors
 * from ARGB ints without touching resources. Each TypedArray is recycled right after its single
 * read.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and styles from the theme and derives colors from them.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points to, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays unresolved, so value.data holds the referenced
        // resource id rather than the final value.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        // An attribute set to a literal, such as a color value, is not a reference and gives 0.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The color the theme attribute resolves to, or 0 (transparent) when it is not set.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // recycle returns the array to a shared pool, so it must not be read afterwards.
        a.recycle();
        return color;
    }

    /**
     * The background color (android:colorBackground) the style sets, or black when it sets none.
     */
    static int getStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.colorBackground});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Black for light colors and white for dark ones, so text drawn on the color stays readable.
     * For example a luma of 0.299 * r + 0.587 * g + 0.114 * b >= 128 picks black.
     */
    static int contrastColor(int color) {
        // Integer weights keep the math in ints, e.g. pure red (255, 0, 0) gives 299 * 255 / 1000
        // = 76, below 128, so white is chosen.
        int luma = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luma >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Mixes the two colors half and half, channel by channel (alpha included).
     */
    static int blendColor(int color1, int color2) {
        // Each average truncates, e.g. red channels 255 and 0 blend to 127.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}

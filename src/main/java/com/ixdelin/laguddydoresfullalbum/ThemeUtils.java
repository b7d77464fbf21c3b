/*
 * Resolves theme attributes into resource ids and colours, with a zero or fallback answer when an
 * attribute is unset. The text colour lookups take a context already wrapped in the wanted theme,
 * for example by getThemedContext.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Theme lookups for the screens' control colours. */
public final class ThemeUtils {

    /** The resource id the theme attribute points to, or 0 when it is not set. */
    static int getAttributeResourceId(Context c, int attr) {
        TypedValue tv = new TypedValue();
        // resolveRefs is true, so an attribute that points to another attribute is followed to its
        // final resource id.
        return c.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    static Context getThemedContext(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    /** android:textColorPrimary of the themed context; 0xDFFFFFFF when it is missing. */
    static int getPrimaryTextColor(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    static int getSecondaryTextColor(Context themed, int fallback) {
        return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    static int getAttributeColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        try {
            // Returns 0 when the attribute has no colour; the TypedArray is recycled even when
            // getColor throws.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    private static int getTextColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            ColorStateList colors = a.getColorStateList(0);
            // A ColorStateList gives its default colour here, not the colour of a pressed or
            // disabled state.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            a.recycle();
        }
    }
}

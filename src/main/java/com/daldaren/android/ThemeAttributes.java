/*
 * Resolves attributes of a context's current theme into raw values, with references followed. Each
 * getter reads one field of the same TypedValue lookup.
 */
package com.daldaren.android;

import android.content.Context;
import android.util.TypedValue;

public class ThemeAttributes {

    protected static TypedValue getTypedValue(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedValue, true);
        return typedValue;
    }

    public static int getColorFromAttribute(Context context, int attributeId) {
        return getTypedValue(context, attributeId).data;
    }

    public static float getFloatFromAttribute(Context context, int attributeId) {
        return getTypedValue(context, attributeId).getFloat();
    }

    public static boolean getBooleanFromAttribute(Context context, int attributeId) {
        // Only a data value of -1 counts as true; 0 and every other value read as false.
        return getTypedValue(context, attributeId).data == -1;
    }

    public static int getDrawableFromAttribute(Context context, int attributeId) {
        return getTypedValue(context, attributeId).resourceId;
    }
}

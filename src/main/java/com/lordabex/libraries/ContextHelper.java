/*
 * Keeps one static application Context. set stores context.getApplicationContext() and replaces
 * any earlier value; get throws IllegalStateException until set has run.
 */
package com.lordabex.libraries;

import android.content.Context;

public class ContextHelper
{
    private static Context instance;

    private ContextHelper() {}

    public static Context get()
    {
        if(instance == null)
            throw new IllegalStateException("You must call ContextHelper.set() before ContextHelper.get()");

        return instance;
    }

    public static void set(Context context)
    {
        instance = context.getApplicationContext();
    }
}

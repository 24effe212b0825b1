/*
 * Thin wrappers that read a string or drawable by resource id from the given Context.
 * ContextCompat handles the drawable lookup across API levels.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Reads the SDK's resources.
 */
public class Res {
    public static String string(Context context, int id) {
        return context.getString(id);
    }

    public static Drawable drawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}

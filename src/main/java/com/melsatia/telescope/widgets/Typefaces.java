/*
 * Caches asset fonts by file name in a static map guarded by its own lock, so each font is created
 * once per process.
 */
package com.melsatia.telescope.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each asset font once and keeps it.
 */
public class Typefaces {
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                try {
                    cache.put(name, Typeface.createFromAsset(context.getAssets(), name));
                } catch (Exception e) {
                    // A failed load is logged and returns null without being cached, so a later
                    // call tries again.
                    Log.e("Typefaces", "Could not get typeface '" + name + "'", e);
                    return null;
                }
            }
            return cache.get(name);
        }
    }
}

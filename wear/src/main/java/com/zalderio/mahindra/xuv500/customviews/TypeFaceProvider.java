package com.zalderio.mahindra.xuv500.customviews;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Class for type face.
 */

public class TypeFaceProvider {
    /** Hash map for type face. */
    private static HashMap<String, Typeface> sTypeFaces = new HashMap<>(4);

    /**
     * Only static access; instances are never created.
     */
    private TypeFaceProvider() {
    }

    /**
     * Get the typeface.
     *
     * @param context Context.
     * @param name    The asset name
     * @return The type face.
     */
    public static Typeface getTypeFace(Context context, String name) {
        // Process-wide cache keyed by asset name. A miss loads the font once and reuses it
        // afterwards.
        Typeface tempTypeface = sTypeFaces.get(name);
        if (tempTypeface == null) {
            // For example, name "a.ttf" loads the asset at "fonts/a.ttf".
            tempTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            sTypeFaces.put(name, tempTypeface);
        }
        return tempTypeface;
    }
}

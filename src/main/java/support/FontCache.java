/*
 * Caches typefaces by asset name. The first request for a name creates it from the given Context's
 * assets, and later requests return that same object.
 */
package support;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Asset fonts, each created once.
 */
public class FontCache {

    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized so that two threads cannot both miss and create the same font.
     */
    public static synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), name);
            cache.put(name, typeface);
        }
        return typeface;
    }
}

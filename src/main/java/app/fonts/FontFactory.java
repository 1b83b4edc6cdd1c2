/*
 * Loads Typeface objects from asset files under fonts/ and caches them by name in one shared
 * instance. A font that loads is read from assets once and then returned from the cache; for
 * example, the name a.ttf reads fonts/a.ttf.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class FontFactory {
    private static FontFactory instance;

    private Context context;
    private HashMap typefaceCache = new HashMap();

    private FontFactory(Context ctx) {
        context = ctx;
    }

    /**
     * Gets instance.
     *
     * @param ctx the context
     * @return the instance
     */
    public static FontFactory getInstance(Context ctx) {
        // Only the first call's Context is stored; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new FontFactory(ctx);
        }

        return instance;
    }

    /**
     * Gets typeface.
     *
     * @param fontName the font name
     * @return the typeface
     */
    public Typeface getTypeface(String fontName) {
        Typeface typeface = (Typeface)typefaceCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/" + fontName);
                typefaceCache.put(fontName, typeface);
            } catch (Exception e) {
                // Failures are not cached, so a bad name is retried, logged and answered with null
                // on every call.
                Log.e("FontFactory", "Could not get typeface: " + e.getMessage() + " with name: " + fontName);
                return null;
            }
        }

        return typeface;
    }
}

package imageloading;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one gallery item: its thumbnail (preload) and its full image (load). Implemented by
 * gallery.ThumbnailLoader (encrypted note images) and app.image.FileImageLoader (intruder photos).
 */
public interface ImageLoader {

    void preload(Context context, ImageView thumbnailView, ImageCallback callback);

    void load(Context context, ImageView imageView, ImageCallback callback);

    /**
     * Has no methods, so a loader reports nothing back through the callback.
     */
    interface ImageCallback {
    }
}

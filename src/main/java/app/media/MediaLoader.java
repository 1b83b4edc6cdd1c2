/*
 * Wraps one ImageLoader. The private constructor means instances come only from the static
 * mediaLoader factory, and the loader cannot change after creation.
 */
package app.media;

import imageloading.ImageLoader;

/**
 * One item of the ScrollGalleryView, loaded through its ImageLoader.
 */
public class MediaLoader {

    private final ImageLoader imageLoader;

    private MediaLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static MediaLoader mediaLoader(ImageLoader imageLoader) {
        return new MediaLoader(imageLoader);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}

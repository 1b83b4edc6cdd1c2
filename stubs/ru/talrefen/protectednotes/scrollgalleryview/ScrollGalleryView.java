// Stand-in for the ScrollGalleryView library (veinhorn's, repackaged by the app; not served by any registry):
// a ViewPager of full images above a horizontal strip of thumbnails, each item loaded by its MediaLoader's
// ImageLoader (load for the page, preload for the thumbnail). Zoom is not offered.
package ru.talrefen.protectednotes.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaLoader;
import imageloading.ImageLoader;

/**
 * Shows media as ViewPager pages, each loaded through its MediaLoader's ImageLoader, above an
 * optional thumbnail strip whose taps jump to that page.
 */
public class ScrollGalleryView extends LinearLayout {

    private final ViewPager viewPager;
    private final HorizontalScrollView thumbnailScroll;
    private final LinearLayout thumbnailContainer;
    private final List<MediaLoader> mediaList = new ArrayList<>();
    private final ImageLoader.ImageCallback callback = new ImageLoader.ImageCallback() {
    };
    private int thumbnailSize = 200;
    private boolean zoom;
    private FragmentManager fragmentManager;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        thumbnailScroll = new HorizontalScrollView(context);
        thumbnailContainer = new LinearLayout(context);
        thumbnailScroll.addView(thumbnailContainer);
        thumbnailScroll.setVisibility(GONE);
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mediaList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView);
                mediaList.get(position).getImageLoader().load(container.getContext(), imageView, callback);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
    }

    public ScrollGalleryView showThumbnails(boolean show) {
        thumbnailScroll.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public ScrollGalleryView setThumbnailSize(int size) {
        thumbnailSize = size;
        return this;
    }

    /**
     * The flag is stored but never read here, so pages never zoom, whereas the library's setZoom
     * turns on pinch zoom for the images.
     */
    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    /**
     * Stored but unused: pages here are plain ImageViews made by the adapter, not the fragments
     * the library builds with this manager.
     */
    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public ScrollGalleryView addMedia(List<MediaLoader> media) {
        for (MediaLoader item : media) {
            final int position = mediaList.size();
            mediaList.add(item);
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setOnClickListener(v -> viewPager.setCurrentItem(position));
            thumbnailContainer.addView(thumbnail, new LayoutParams(thumbnailSize, thumbnailSize));
            item.getImageLoader().preload(getContext(), thumbnail, callback);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        return this;
    }

    public ScrollGalleryView setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
        return this;
    }

    public ScrollGalleryView addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
        return this;
    }
}

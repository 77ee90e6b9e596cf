// Stand-in for com.fedorvlasov.lazylist.ImageLoader (the LazyList library): loads an image from a URL into
// an ImageView in the background, keeping it in a memory and a disk cache. It hands that work on to
// Universal Image Loader (com.nostra13.universalimageloader), which is on the class path.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoader {

    // LazyList keeps every image it loads in memory and in files
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void DisplayImage(String url, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // LazyList needs no set-up; Universal Image Loader does, so it gets its default one if the
        // app has not set it up yet.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(context));
        loader.displayImage(url, imageView, OPTIONS);
    }
}

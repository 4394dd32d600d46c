/*
 * Thin wrapper over Glide: the with overloads bind a RequestManager to an activity or context, and
 * load turns a url into an ImageRequest built on it.
 */
package lib.image.loader;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry point of image loading: ImageLoader.with(activity).load(url) gives an {@link ImageRequest}
 * to place into a view. Loads go through Glide and follow the activity's lifecycle.
 */
public final class ImageLoader {

    private final RequestManager requestManager;

    private ImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * The Activity overload makes Glide pause and clear loads with that activity's lifecycle; the
     * Context overload follows an activity only when the context is one, otherwise the
     * application.
     */
    public static ImageLoader with(Activity activity) {
        return new ImageLoader(Glide.with(activity));
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    /** A request for the image at url (web address, file or content URI). */
    public ImageRequest load(String url) {
        return new ImageRequest(requestManager.load(url));
    }
}

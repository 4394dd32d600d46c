/*
 * Holds a Glide RequestBuilder that each option replaces, since Glide's builder methods return the
 * builder to use next; into starts the load.
 */
package lib.image.loader;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;

/**
 * One image load, configured and then placed into a view.
 */
public final class ImageRequest {

    private RequestBuilder<Drawable> builder;

    ImageRequest(RequestBuilder<Drawable> builder) {
        this.builder = builder;
    }

    /** Shown while loading and when the load fails. */
    public ImageRequest placeholder(int drawableRes) {
        // The same resource serves as placeholder and error, so a failed load keeps showing it.
        builder = builder.placeholder(drawableRes).error(drawableRes);
        return this;
    }

    public void into(ImageView view) {
        builder.into(view);
    }
}

/*
 * Loads contact photos into ImageViews through one shared instance that holds the application
 * context. loadFromId and loadFromUri either show the default letter tile at once or go through
 * load. load shows a cached bitmap, or else shows the tile, reads the photo on a single background
 * thread and posts the result back to the main thread. A tag on the view records the key the view
 * is waiting for, so late results for recycled views are dropped. Decoded bitmaps live in an
 * LruCache sized from the heap.
 */
package app.contacts.common.calls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.textfun.text.free.call.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows contact photos in image views: a photo by its data row id or its URI, read off the main
 * thread and kept in a memory cache; without a photo (or until it is read) a letter tile made
 * from the request's name.
 */
public final class ContactPhotoLoader {
    private static final String TAG = "ContactPhotoLoader";

    /** Default-image type of a person. */
    public static final int TYPE_PERSON = 1;
    /** Default-image type of voicemail. */
    public static final int TYPE_VOICEMAIL = 2;

    /**
     * Same colours in the same order as ContactPhotoDrawable, with the same identifier-else-name
     * key, so a contact with a non-empty key gets the same colour in both.
     */
    private static final int[] TILE_COLORS = {
            0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF4285F4,
            0xFF039BE5, 0xFF0097A7, 0xFF009688, 0xFF0F9D58, 0xFF689F38, 0xFFEF6C00,
            0xFFFF5722, 0xFF757575,
    };

    /**
     * What to show when there is no photo: a tile with the first letter of displayName, coloured
     * by identifier (or the name).
     */
    public static class ContactPhotoRequest {
        public final String displayName;
        public final String identifier;
        public final int contactType;
        public final boolean isCircular;

        public ContactPhotoRequest(String displayName, String identifier, int contactType, boolean isCircular) {
            this.displayName = displayName;
            this.identifier = identifier;
            this.contactType = contactType;
            this.isCircular = isCircular;
        }
    }

    /**
     * Created lazily under the class lock in get; the first caller's context supplies only its
     * application context.
     */
    private static ContactPhotoLoader instance;

    private final Context context;
    private final LruCache<String, Bitmap> cache;
    /**
     * With a single worker, photo reads run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ContactPhotoLoader(Context context) {
        this.context = context.getApplicationContext();
        // Cache capacity in kilobytes is a sixteenth of the maximum heap, at least 1024; e.g. a
        // 256 MB heap gives 262144 / 16 = 16384 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, Bitmap>(Math.max(1024, maxKb / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measured in kilobytes to match the capacity, with a floor of 1 so that tiny
                // bitmaps still count.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static synchronized ContactPhotoLoader get(Context context) {
        if (instance == null) {
            instance = new ContactPhotoLoader(context);
        }
        return instance;
    }

    /**
     * Shows the photo stored in the contacts data row photoId; 0 shows the default image.
     */
    public void loadFromId(ImageView view, long photoId, boolean darkTheme, boolean isCircular,
                           ContactPhotoRequest defaultRequest) {
        // Zero means there is no photo row, so nothing is queried.
        if (photoId == 0) {
            showDefault(view, defaultRequest, isCircular);
            return;
        }
        load(view, "id:" + photoId, null, photoId, -1, isCircular, defaultRequest);
    }

    /**
     * Shows the photo at photoUri, scaled down towards requestedExtent pixels (-1: as stored); a
     * null URI shows the default image.
     */
    public void loadFromUri(ImageView view, Uri photoUri, int requestedExtent, boolean darkTheme,
                            boolean isCircular, ContactPhotoRequest defaultRequest) {
        if (photoUri == null) {
            showDefault(view, defaultRequest, isCircular);
            return;
        }
        // The extent is part of the key, so the same URI requested at two sizes is decoded and
        // cached twice.
        load(view, "uri:" + photoUri + "@" + requestedExtent, photoUri, 0, requestedExtent, isCircular, defaultRequest);
    }

    private void load(final ImageView view, final String key, final Uri uri, final long photoId,
                      final int extent, final boolean isCircular, final ContactPhotoRequest defaultRequest) {
        if (view == null) {
            return;
        }
        // The tag is set even on a cache hit, so an earlier pending read for this view no longer
        // matches and is ignored.
        Bitmap cached = cache.get(key);
        view.setTag(R.id.contact_photo_loader_request, key);
        if (cached != null) {
            show(view, cached, isCircular);
            return;
        }
        showDefault(view, defaultRequest, isCircular);
        // showDefault clears the tag, so it must be set again here, or the finished read would
        // never be shown.
        view.setTag(R.id.contact_photo_loader_request, key);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. A null result is not cached, so the next request for
                // the same key tries the read again.
                final Bitmap bitmap = uri != null ? readUri(uri, extent) : readId(photoId);
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the view was given another photo meanwhile (a recycled row).
                        if (bitmap != null && key.equals(view.getTag(R.id.contact_photo_loader_request))) {
                            show(view, bitmap, isCircular);
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries the contacts Data table for the row whose _ID is photoId and decodes its PHOTO blob.
     * A missing row, a null blob, undecodable data or a provider RuntimeException all give null,
     * and the cursor is closed on every path.
     */
    private Bitmap readId(long photoId) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + "=?",
                    new String[]{String.valueOf(photoId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "can't read photo " + photoId + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private Bitmap readUri(Uri uri, int extent) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A positive extent takes two passes: the first reads only the bounds, and the second
            // decodes with the chosen sample size.
            if (extent > 0) {
                options.inJustDecodeBounds = true;
                decode(uri, options);
                int sample = 1;
                // Doubles the sample while both sides would stay at least extent; e.g. 1000×800
                // with extent 200 goes 1→2→4 (250×200) and stops, since 125 < 200. If the bounds
                // pass read nothing, outWidth stays 0 and the sample stays 1.
                while (options.outWidth / (sample * 2) >= extent && options.outHeight / (sample * 2) >= extent) {
                    sample *= 2;
                }
                // Fresh options are needed, because the bounds-only flag would make the second
                // decode return no bitmap as well.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            return decode(uri, options);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "can't read photo " + uri + ": " + e);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // Each call opens a new stream, since the bounds pass uses up the first one; a null stream
        // gives null.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void show(ImageView view, Bitmap bitmap, boolean isCircular) {
        // Wrapping the bitmap in a RoundedBitmapDrawable lets isCircular clip it to a circle.
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
        drawable.setCircular(isCircular);
        view.setImageDrawable(drawable);
    }

    private void showDefault(ImageView view, ContactPhotoRequest request, boolean isCircular) {
        if (view == null) {
            return;
        }
        view.setTag(R.id.contact_photo_loader_request, null);
        // The tile is circular if either the call or the request asks for it; a null request still
        // draws a tile, with no letter.
        view.setImageDrawable(new LetterTileDrawable(request, isCircular || (request != null && request.isCircular)));
    }

    /**
     * A coloured tile with the first letter of the name.
     */
    private static final class LetterTileDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        private final String letter;
        private final int color;
        private final boolean circular;

        /**
         * The colour and the letter are fixed here, so a different request needs a new drawable.
         */
        LetterTileDrawable(ContactPhotoRequest request, boolean circular) {
            this.circular = circular;
            String name = request != null ? request.displayName : null;
            String id = request != null && !TextUtils.isEmpty(request.identifier) ? request.identifier : name;
            // A null key is hashed as 0 and gets the first colour; otherwise abs of the remainder
            // keeps the index in range.
            color = TILE_COLORS[Math.abs((id == null ? 0 : id.hashCode()) % TILE_COLORS.length)];
            String first = null;
            // Voicemail tiles never get a letter.
            if (request == null || request.contactType != TYPE_VOICEMAIL) {
                // A blank name is tested as a space, which is not a letter, so charAt(0) is never
                // called on an empty trimmed string.
                if (!TextUtils.isEmpty(name) && Character.isLetter(name.trim().isEmpty() ? ' ' : name.trim().charAt(0))) {
                    first = name.trim().substring(0, 1).toUpperCase();
                }
            }
            letter = first;
        }

        @Override
        public void draw(Canvas canvas) {
            // No intrinsic size is given, so the tile fills whatever bounds the view sets.
            Rect b = getBounds();
            paint.setColor(color);
            if (circular) {
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
            } else {
                canvas.drawRect(b, paint);
            }
            if (letter != null) {
                paint.setColor(0xFFFFFFFF);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(Math.min(b.width(), b.height()) * 0.5f);
                paint.getTextBounds(letter, 0, 1, bounds);
                canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() + bounds.height() / 2f, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

/*
 * Draws a placeholder contact picture: a colour fills the bounds or a centred circle, and a white
 * letter or a two-circle figure goes over it. setContactDetails fixes the colour and the letter.
 * The other setters change the type, scale, offset and shape. Each setter calls invalidateSelf, so
 * the next draw uses the new state. All drawing goes through one shared Paint, and draw switches
 * its colour between background and foreground.
 */
package app.calls.photo;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * A contact's stand-in picture: a tile in a colour picked from the contact's identifier (or
 * name) with the first letter of the name on it; a name that doesn't start with a letter gets a
 * plain head mark instead. 48dp by default.
 */
public class ContactPhotoDrawable extends Drawable {

    /** Contact types of setContactType. */
    public static final int TYPE_PERSON = 1;
    public static final int TYPE_BUSINESS = 2;
    public static final int TYPE_VOICEMAIL = 3;

    /**
     * A contact's colour is picked by its hash modulo the length of this array, so adding or
     * removing entries changes every contact's colour.
     */
    private static final int[] COLORS = {
            0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF4285F4,
            0xFF039BE5, 0xFF0097A7, 0xFF009688, 0xFF0F9D58, 0xFF689F38, 0xFFEF6C00,
            0xFFFF5722, 0xFF757575,
    };
    /**
     * Used when both the identifier and the name are empty.
     */
    private static final int DEFAULT_COLOR = 0xFF90A4AE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final int intrinsicSize;
    /**
     * Null means draw the figure instead of a letter.
     */
    private String letter;
    private int color = DEFAULT_COLOR;
    private int contactType = TYPE_PERSON;
    private float scale = 1f;
    private float offset;
    private boolean circular;

    public ContactPhotoDrawable(Resources resources) {
        // 48dp converted to pixels and rounded, e.g. 48 × density 2.0 = 96 px; both intrinsic
        // width and height return it.
        intrinsicSize = Math.round(48 * resources.getDisplayMetrics().density);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param displayName its first letter goes on the tile
     * @param identifier picks the colour (the name when null)
     */
    public void setContactDetails(String displayName, String identifier) {
        // The identifier wins when it is non-empty, so two contacts with the same name but
        // different identifiers can get different colours.
        String key = !TextUtils.isEmpty(identifier) ? identifier : displayName;
        // The modulo comes before abs, so a negative hash gives a remainder between -13 and 0, and
        // abs maps it into range; e.g. a hash of -15 gives -15 % 14 = -1, index 1.
        color = TextUtils.isEmpty(key) ? DEFAULT_COLOR : COLORS[Math.abs(key.hashCode() % COLORS.length)];
        letter = null;
        if (!TextUtils.isEmpty(displayName)) {
            String trimmed = displayName.trim();
            // Only the first character after trimming counts: "  anna" gives "A", while a name
            // starting with a digit or symbol leaves letter null.
            if (!trimmed.isEmpty() && Character.isLetter(trimmed.charAt(0))) {
                letter = trimmed.substring(0, 1).toUpperCase();
            }
        }
        invalidateSelf();
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
        invalidateSelf();
    }

    /** Size of the letter or mark relative to the tile (1 = default). */
    public void setScale(float scale) {
        this.scale = scale;
        invalidateSelf();
    }

    /** Vertical shift of the letter or mark, as a fraction of the tile height. */
    public void setOffset(float offset) {
        this.offset = offset;
        invalidateSelf();
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Empty bounds, as before any setBounds, draw nothing.
        if (b.isEmpty()) {
            return;
        }
        // The shorter side sizes both the circle and the text, so non-square bounds still get a
        // round circle and a proportionate letter.
        int size = Math.min(b.width(), b.height());
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        paint.setColor(color);
        if (circular) {
            canvas.drawCircle(cx, cy, size / 2f, paint);
        } else {
            canvas.drawRect(b, paint);
        }
        paint.setColor(0xFFFFFFFF);
        // An offset of 0.1 on a 96 px tile moves the letter or figure 9.6 px down.
        float shift = offset * b.height();
        // Any type other than TYPE_PERSON always gets the figure, even when a letter is set.
        if (letter != null && contactType == TYPE_PERSON) {
            paint.setTextSize(size * 0.5f * scale);
            paint.getTextBounds(letter, 0, 1, textBounds);
            // Text is drawn from its baseline, so adding half the measured glyph height puts the
            // glyph's middle at about the centre.
            canvas.drawText(letter, cx, cy + shift + textBounds.height() / 2f, paint);
        } else {
            // Head and shoulders.
            float unit = size * 0.5f * scale;
            // With size 96 and scale 1, unit is 48: the head has radius 14.4 px and is centred 12
            // px above the middle, and the shoulders have radius 24 px and are centred 26.4 px
            // below it.
            canvas.drawCircle(cx, cy + shift - unit * 0.25f, unit * 0.3f, paint);
            canvas.drawCircle(cx, cy + shift + unit * 0.55f, unit * 0.5f, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicSize;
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
        // Translucent because a circular tile leaves the corners uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}

package image;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * What ImageMagicianImpl puts on a view: a bitmap of its memory cache, of which it holds one use
 * while shown. release() gives that use back (the activity stopped) and the next draw takes it
 * again from the cache; recycle() gives it back for good (the view was given something else).
 * Without its bitmap it draws the drawable the view had before.
 */
public class RecyclingDrawable extends Drawable {
    private final String url;
    private final String key;
    private final ImageMagicianImpl owner;
    private final Drawable previous;
    private BitmapDrawable bitmap;
    private boolean recycled = false;
    private int width = -1;
    private int height = -1;
    private int alpha = 255;
    private ColorFilter colorFilter;

    private RecyclingDrawable(BitmapDrawable bitmap, String url, ImageMagicianImpl owner, Drawable previous, String key) {
        this.url = url;
        this.key = key;
        this.owner = owner;
        this.previous = previous;
        setBitmap(bitmap);
    }

    /**
     * real is a drawable of the owner's memory cache, with one use taken for this drawable, or null
     * to take it at the first draw.
     */
    public static Drawable create(Drawable real, String url, ImageMagicianImpl owner, Drawable previous, View view, String key) {
        return new RecyclingDrawable((BitmapDrawable) real, url, owner, previous, key);
    }

    public String getUrl() {
        return url;
    }

    public boolean isRecycled() {
        return recycled;
    }

    /**
     * Bytes of the bitmap held now.
     */
    public long getMemorySize() {
        return bitmap == null ? 0 : bitmap.getBitmap().getByteCount();
    }

    public void release() {
        if (bitmap != null) {
            owner.cacheDrawable(key, bitmap);
            bitmap = null;
        }
    }

    public void recycle() {
        release();
        recycled = true;
    }

    private void setBitmap(BitmapDrawable drawable) {
        bitmap = drawable;
        if (drawable != null) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        } else if (previous != null && width < 0) {
            width = previous.getIntrinsicWidth();
            height = previous.getIntrinsicHeight();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null && !recycled) {
            setBitmap(owner.getCachedDrawable(key));
        }
        Drawable shown = bitmap != null ? bitmap : previous;
        if (shown != null) {
            shown.setBounds(getBounds());
            shown.setAlpha(alpha);
            shown.setColorFilter(colorFilter);
            shown.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

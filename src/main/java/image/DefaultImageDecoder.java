/*
 * Implements ImageDecoder by handing the stream to BitmapFactory and wrapping the bitmap for the
 * given resources.
 */
package image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.doraemon.image.ImageDecoder;
import com.alibaba.doraemon.request.RequestInputStream;

/**
 * Decodes any format BitmapFactory knows.
 */
public class DefaultImageDecoder implements ImageDecoder {

    @Override
    public BitmapDrawable decode(RequestInputStream in, Resources res, String url, String contentType, String cacheKey) {
        // decodeStream yields null for bytes it can't decode, so that and a null stream both
        // return null.
        Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        return bitmap == null ? null : new BitmapDrawable(res, bitmap);
    }
}

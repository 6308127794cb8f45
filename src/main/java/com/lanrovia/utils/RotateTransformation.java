/*
 * A Glide bitmap transformation that rotates each bitmap by the fixed angle given to the
 * constructor.
 */
package com.lanrovia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public final class RotateTransformation extends BitmapTransformation
{

    private final float degrees;

    public RotateTransformation(Context context, float degrees)
    {
        super();
        this.degrees = degrees;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest)
    {

    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
    {
        // Any multiple of 360, such as 720 or -360, returns the input bitmap itself, with no copy
        // made.
        if (degrees % 360 == 0) {
            return toTransform;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // The rotated copy is filtered. At 90 degrees a 400x300 source gives a 300x400 result,
        // because the output fits the rotated bounds.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }
}

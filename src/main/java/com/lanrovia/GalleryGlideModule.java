/*
 * Sets Glide defaults: RGB_565 decoding with hardware bitmaps turned off, and a disk cache in
 * internal cache storage.
 */
package com.lanrovia;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide module setting the default decode format and the disk cache size.
 */
@GlideModule
public class GalleryGlideModule extends AppGlideModule {

    private final String tag = this.getClass().getSimpleName();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).disallowHardwareConfig();
        builder.setDefaultRequestOptions(options);
        // 1024 × 1024 × 400 = 419,430,400 bytes, which is 400 MiB.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 1024L*1024L*400L));
    }
}

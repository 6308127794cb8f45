package com.lanrovia.fullimage;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Runs the platform's own WallpaperManager code: Robolectric's shadow of it refers to a class
 * this android-all jar lacks (NoClassDefFoundError android/app/wallpaper/WallpaperDescription).
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper {
}

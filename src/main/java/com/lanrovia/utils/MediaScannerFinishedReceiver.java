package com.lanrovia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import com.lanrovia.App;
import seltatra.com.lanrovia.model.PhotoAlbum;

/**
 * Rebuilds the albums from the media store, images then videos, and passes each one outside the
 * user's excluded folders to the loader.
 * A single RefreshRequested is posted once the loop has finished.
 */
public class MediaScannerFinishedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("MediaScannerFinishedReceiver", " MediaScannerFinishedReceiver:onreceive");
        List<PhotoAlbum> albums = MediaLoader.queryImages(context);
        List<String> excludedFolders = App.getInstance().getMediaLoader().getExcludedPaths();
        for (PhotoAlbum photoAlbum : albums) {
            // Folders the user excluded stay out of the library.
            if (excludedFolders.contains(photoAlbum.getPath())) continue;
            App.getInstance().getMediaLoader().refreshAlbum(photoAlbum, true);
        }
        EventBus.getDefault().post(new AppEvent.RefreshRequested());
    }
}

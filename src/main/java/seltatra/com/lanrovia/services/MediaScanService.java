/*
 * Runs a media scan as a started foreground service on a background HandlerThread. onStartCommand
 * replaces any earlier thread, picks the notification color from the "color" extra or a resource
 * fallback, goes to the foreground, and posts a ScanRunnable carrying the intent 500 ms later.
 * performScan checks the storage permission, then takes one of three paths from the intent extras:
 * a first-run folder load saved to the database, a scan for missing folders, or a regular scan. It
 * then notifies the app, logs the duration, posts a MediaScanFinishedEvent and stops the service.
 * onDestroy clears the scanning flag and ends the thread.
 */
package seltatra.com.lanrovia.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import seltatra.com.lanrovia.App;
import seltatra.com.lanrovia.model.MediaItem;
import seltatra.com.lanrovia.utils.EventBusEvents;
import seltatra.com.lanrovia.utils.FileUtils;
import seltatra.com.lanrovia.utils.FolderLoader;
import seltatra.com.lanrovia.utils.Logger;

public class MediaScanService extends Service {

    private HandlerThread handlerThread;
    private Handler handler;

    private final String tag = MediaScanService.class.getSimpleName();

    /**
     * Left empty; all setup happens per start in onStartCommand.
     */
    @Override
    public void onCreate() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Resetting the flag here clears it however the service ends, including the early stop
        // when permission is denied.
        App.getInstance().setScanning(false);
        FileUtils.onScanFinished();
        if(handlerThread != null) {
            // quitSafely lets messages that are already due finish before the looper stops.
            handlerThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        // A second start replaces the thread, so the earlier one is ended first.
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        // Background priority keeps the scan from competing with the UI thread.
        handlerThread = new HandlerThread(MediaScanService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);


        int mediaScanColor;
        // The intent is @Nullable here; -1 stands for "no color given".
        if(intent == null){
            mediaScanColor = -1;
        }else{
            mediaScanColor = intent.getIntExtra("color", -1);
        }

        // Because -1 is the sentinel, a passed color of -1 (0xFFFFFFFF, opaque white) is also
        // replaced by the resource color.
        if(mediaScanColor==-1){
            mediaScanColor = App.getInstance().getResources().getColor(R.color.white_green_accent);
        }

        // The channel must exist before startForeground, since on Android 8 and later a
        // notification needs its channel.
        FileUtils.createNotificationChannel();
        startForeground(1234219, FileUtils.buildScanNotification(mediaScanColor));

        // The scan runs on the handler thread after 500 ms, and the intent is passed along so its
        // extras reach performScan.
        handler.postDelayed(new ScanRunnable(MediaScanService.this, intent) ,500);


        return super.onStartCommand(intent, flags, startId);
    }

    final void performScan(@Nullable Intent intent){

        // The runtime permission check applies only from Android M; without the permission the
        // service stops without scanning.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            Logger.warn(tag,"no permission");
            stopSelf();
            return;
        }

        boolean firstFolderLoad;

        if (intent != null) {
            firstFolderLoad = intent.getBooleanExtra("firstRun", false);
        }else{
            firstFolderLoad = false;
        }


        long start = System.currentTimeMillis();

        boolean searchSdFile;

        if(intent == null){
            searchSdFile = false;
        }else{
            searchSdFile = intent.getBooleanExtra("searchMissingFolders", false);
        }


        // If both extras are set, firstRun takes priority over searchMissingFolders.
        if (firstFolderLoad) {

            App.getInstance().setScanning(true);

            List<MediaItem> allMediaFolers = FolderLoader.loadFolders(App.getInstance().getApplicationContext());

            for(MediaItem fd :allMediaFolers){
                // Every loaded folder is marked as new, but excluded folders are not saved.
                fd.setNewFolder(true);
                if (!fd.isExcluded()) {
                    App.getInstance().getDatabase().saveFolder(fd, true);
                }
            }

            FileUtils.onScanFinished();

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
            // Clearing the pending flag records that the initial sync has run.
            edit.putBoolean(App.getInstance().getString(R.string.pref_initialsync_pending), false);
            edit.apply();

        }else if(searchSdFile){
            FileUtils.scanMedia(null, true, false);
            stopSelf();
        } else {
            FileUtils.scanMedia(null, true, true);
        }



        App.getInstance().onMediaScanFinished();

        long end = System.currentTimeMillis();


        // Integer division truncates: 2999 ms gives 2 seconds.
        long completed = (end - start) / 1000;
        Logger.info(tag, "mediascan done in %s seconds",completed);


        EventBus.getDefault().post(new EventBusEvents.MediaScanFinishedEvent());
        // Stopping the service leads to onDestroy, which quits the handler thread.
        stopSelf();

    }
}

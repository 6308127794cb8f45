/*
 * A JobScheduler job, for API 24 and later, that fires on changes to the external images content
 * or on notifications for the media root URI itself. On start it reads the triggered URIs and
 * keeps those that name a single image row. It queries their file paths and adds to the library
 * each file whose parent folder is not excluded; URIs it cannot map are only logged as a rescan
 * hint. The job stays running for 20 seconds, then reschedules itself and reports finished,
 * because a content-trigger job must be scheduled again to keep observing. The static JobInfo is
 * built once and reused by every schedule call.
 */
package seltatra.com.lanrovia.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import com.lanrovia.App;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PureUtils;

@TargetApi(24)
public class MediaJobService extends JobService {

    /**
     * Root of the media provider. It is watched without the descendants flag, so only
     * notifications on this exact URI trigger the job.
     */
    static final Uri mediaUri = Uri.parse("content://media/");
    /**
     * Segments of the external images URI, used to recognise a triggered URI that is exactly this
     * URI plus one ID segment.
     */
    static final List<String> mediaUriSegments = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments();
    /**
     * Column 0 is the row ID and column 1 the file path; the cursor loop reads index 1.
     */
    static final String[] projection = new String[]{
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
    /**
     * Stays null below API 24, because the static block only builds it there.
     */
    static JobInfo mediaJobInfo;
    final Handler handler = new Handler();
    /**
     * Posted from onStartJob and removed in onStopJob. It reschedules before calling jobFinished
     * with no retry, so the next content change starts a new run.
     */
    final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleJob(MediaJobService.this);
            jobFinished(jobParameters, false);
        }
    };
    JobParameters jobParameters;

    static {
        if (Build.VERSION.SDK_INT >= 24) {
            // Job ID 1234 is shared with hasPendingJob and cancelJob, which find the job by that
            // number.
            JobInfo.Builder builder = new JobInfo.Builder(1234, new ComponentName(App.getInstance().getApplicationContext(),
                    MediaJobService.class.getName()));

            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(mediaUri, 0));

            mediaJobInfo = builder.build();
        }
    }

    @TargetApi(24)
    public static void scheduleJob(Context context) {
        // Scheduling only happens on API 26 and later, so on 24 and 25 this call does nothing even
        // though the JobInfo exists.
        if (Build.VERSION.SDK_INT >= 26) {
            if (hasPendingJob(context)) {
                AppLog.info("MediaJobService", "JOB Cancelled!");
                cancelJob(context);
            }
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

            jobScheduler.schedule(mediaJobInfo);
            AppLog.info("MediaJobService", "JOB SCHEDULED!");
        }
    }

    /**
     * Scans all of this app's pending jobs for ID 1234. Returns false when none match or the list
     * is empty.
     */
    public static boolean hasPendingJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        boolean hasJob = false;

        for (int i = 0; i < pendingJobs.size(); i++) {
            if (pendingJobs.get(i).getId() == 1234) {
                hasJob = true;
                break;
            }
        }
        return hasJob;
    }

    public static void cancelJob(Context context) {
        try {
            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            // Failures are logged, not thrown, so callers can cancel without checking first.
            jobScheduler.cancel(1234);
        } catch (Exception e) {
            AppLog.errorWithCause("MediaJobService", e, "cancelJob");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppLog.info("MediaJobService", "JOB STARTED!");

        // On API 24 and below this only removes any posted finish callback. The rest of the method
        // still runs.
        if (Build.VERSION.SDK_INT <= 24) {
            onStopJob(params);
        }
        jobParameters = params;

        StringBuilder contentError = new StringBuilder();
        boolean needsRefresh = false;
        // Null authorities means the job ran without a content trigger, which is logged as no
        // photos content.
        if (params.getTriggeredContentAuthorities() != null) {
            // Null URIs with authorities set means too many changes were reported to list one by
            // one, so only a rescan is flagged.
            if (params.getTriggeredContentUris() != null) {
                ArrayList<String> ids = new ArrayList<String>();
                for (Uri uri : params.getTriggeredContentUris()) {
                    List<String> path = uri.getPathSegments();
                    // Example: the images URI external/images/media has three segments, so
                    // external/images/media/57 has four and yields ID 57. A URI with any other
                    // segment count, such as the media root, sets needsRefresh instead.
                    if (path != null && path.size() == mediaUriSegments.size() + 1) {
                        // Get the Image ID from the Uri path.
                        String id = path.get(path.size() - 1);
                        ids.add(id);
                    } else {
                        needsRefresh = true;
                    }
                }
                if (ids.size() > 0) {
                    // Builds one _id=? term per ID, joined by OR. Three IDs give "_id=? OR _id=?
                    // OR _id=?", and the terms are bound to the ids array in order.
                    StringBuilder selection = new StringBuilder();
                    for (int i = 0; i < ids.size(); i++) {
                        if (selection.length() > 0) {
                            selection.append(" OR ");
                        }
                        selection.append(MediaStore.Images.ImageColumns._ID);
                        selection.append("=?");
                    }

                    Cursor cursor = null;
                    try {
                        // If the query returns a null cursor, moveToNext throws, and the
                        // NullPointerException catch logs it.
                        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, selection.toString(), ids.toArray(new String[0]), null);
                        while (cursor.moveToNext()) {
                            String filePath = cursor.getString(1);

                            AppLog.debug("MediaJobService", "filePath received: %s", filePath);
                            List<String> excludedFolders = App.getInstance().getMediaLoader().getExcludedPaths();
                            boolean isExcluded = false;
                            // The parent path is compared with each excluded path for exact,
                            // case-insensitive equality. The loop keeps going after a match.
                            String checkPath = PureUtils.getParentPath(filePath);
                            for (String path : excludedFolders) {
                                if (path.equalsIgnoreCase(checkPath)) {
                                    isExcluded = true;
                                }
                            }
                            if (!isExcluded) {
                                // add photo to library via scanner call
                                MediaScanner.addPhotoToLibrary(filePath, null);
                            }
                        }
                    } catch (SecurityException sec) {
                        // Missing read access does not stop the job. It is only recorded in the
                        // message logged below.
                        contentError.append("Error: no access to media!");
                    } catch (NullPointerException err) {
                        AppLog.errorWithCause("MediaJobService", err, "NPE");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else {
                needsRefresh = true;
            }

            if (needsRefresh) {
                contentError.append("Photos rescan needed!");
            }
        } else {
            contentError.append("(No photos content)");
        }
        AppLog.debug("MediaJobService", contentError.toString());

        // Finish the job and reschedule it after 20 seconds.
        handler.postDelayed(finishRunnable, 20 * 1000);
        // Returning true keeps the job alive until finishRunnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AppLog.debug("MediaJobService", "onStopJob");
        // With the callback removed, a stopped job neither reschedules nor reports finished.
        // Returning false asks for no retry.
        handler.removeCallbacks(finishRunnable);
        return false;
    }
}

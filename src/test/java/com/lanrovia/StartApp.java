/*
 * Runs the app's launcher screen under Robolectric and reports what a user would first see. start
 * can seed DCIM from the media system property through copyMedia and isMedia. It then resolves the
 * launcher activity from the package manager's launch intent, runs it to the resumed state and
 * drains the main looper so that posted work has run before anything is read. printTexts walks the
 * view tree of the window and of any showing dialog. save draws both trees into one bitmap and
 * writes it as a PNG.
 */
package com.lanrovia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and shows what the launcher screen shows. Not a test: the default
 * test run leaves it out; run it with
 * {@code mvn -q test -Dtest=StartApp -Dmedia=DIR}. The images and videos of DIR are first copied
 * into the device's external storage (one album per subfolder, under DCIM; AppState has granted
 * the storage permission, as a user would), then the launcher is started by its MAIN/LAUNCHER intent.
 * It prints the title, the visible texts and any dialog's texts, and saves the window as
 * target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * JUnit applies the rule around start, so the rule's setup has run before any media is copied
     * or the launcher starts.
     */
    @Rule public final AppState appState = new AppState();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unset or empty property skips seeding, so the launcher sees only what storage already
        // holds.
        String media = System.getProperty("media");
        if (media != null && !media.isEmpty()) {
            copyMedia(new File(media), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        }

        // The launch intent names the component the manifest marks MAIN/LAUNCHER; asSubclass
        // throws ClassCastException if that class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the decor view is attached
        // and laid out. Idling the main looper afterwards runs whatever those callbacks posted
        // before any text is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== screen: " + activity.getClass().getName());
        System.out.println("title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        // Only the most recent dialog is considered, and only while it is showing; otherwise
        // dialogRoot stays null and save draws no overlay.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogRoot = null;
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            dialogRoot = dialog.getWindow().getDecorView();
            printTexts(dialogRoot, "  ");
        }
        save(root, dialogRoot, new File("target/start-app.png"));
    }

    /**
     * Copies one level deep only: files in a subfolder of from go to DCIM/<subfolder>, loose media
     * files go to DCIM/Camera, and deeper folders are ignored. listFiles returns null when from is
     * absent or not a directory, which makes the call do nothing. REPLACE_EXISTING lets a rerun
     * overwrite earlier copies.
     */
    private static void copyMedia(File from, File dcim) throws IOException {
        File[] entries = from.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                File album = new File(dcim, entry.getName());
                File[] files = entry.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.isFile() && isMedia(file.getName())) {
                        // The album folder is made only once a media file is found, so a subfolder
                        // with no media leaves no empty album.
                        album.mkdirs();
                        Files.copy(file.toPath(), new File(album, file.getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else if (isMedia(entry.getName())) {
                File album = new File(dcim, "Camera");
                album.mkdirs();
                Files.copy(entry.toPath(), new File(album, entry.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Matching ignores case: "IMG_1.JPG" lowers to "img_1.jpg", which fits jpe?g. Locale.US keeps
     * the lowering independent of the default locale.
     */
    private static boolean isMedia(String name) {
        String lower = name.toLowerCase(Locale.US);
        return lower.matches(".*\\.(jpe?g|png|gif|webp|bmp|mp4|3gp|mkv|webm)$");
    }

    /**
     * The walk is depth-first, so texts print in view-tree order. A view that is not VISIBLE hides
     * its whole subtree. indent is passed on unchanged, so the output stays flat.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View root, View dialogRoot, File out) throws IOException {
        // Each side is clamped to at least 1 because createBitmap rejects a zero width or height,
        // as for a root that was never laid out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog with zero width was never laid out and is left out. Otherwise the screen is
        // dimmed with half-opaque black and the dialog is centred: a 1080x1920 root and an 800x600
        // dialog translate by (140, 660). save and restore keep that shift from outliving the
        // dialog's draw.
        if (dialogRoot != null && dialogRoot.getWidth() > 0) {
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            canvas.translate((width - dialogRoot.getWidth()) / 2f, (height - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        // Creates target/ when it is absent so that the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== saved " + out.getPath());
    }
}

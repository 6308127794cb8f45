/*
 * Builds the settings screen from display_prefs and wires each entry in onCreateView. Long jobs,
 * such as writing tags, filling in locations and a full device scan, run as RunnableTasks on the
 * thread pool after an Ok in a confirmation dialog, and folder picking is passed to
 * SettingsActivity. A shared-preference listener, live only between onResume and onPause,
 * refreshes the theme summary and restarts the host on a theme change. fingerprintEnabled caches
 * the lock setting; while it is on and the host is unauthenticated, the hidden-albums and
 * hidden-directories toggles change only after PureUtils.authenticateFingerprint succeeds, and
 * then post a sticky LibraryChanged.
 */
package com.lanrovia.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.ajalt.reprint.core.Reprint;
import com.seltatra.lanrovia.R;

import org.greenrobot.eventbus.EventBus;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.dialogs.ExcludedFoldersDialog;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.AppEvent;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PureUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These are the default shared preferences, the same store the checkbox entries write to, so
     * the framework's toggles and the explicit writes below land on the same keys.
     */
    private SharedPreferences prefs;
    private String logTag = "settingsfragment";
    /**
     * Main-looper handler passed to every authenticateFingerprint call.
     */
    private Handler uiHandler;
    /**
     * Only the fingerprint click handler changes this after onCreate, and it writes the value back
     * to prefs so the cache and the store agree.
     */
    private boolean fingerprintEnabled;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug(logTag, "oncreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preferences must be loaded here, before onCreateView runs its findPreference
        // lookups.
        addPreferences();
        uiHandler = new Handler(Looper.getMainLooper());
        // Cached once here; the hidden-albums and hidden-directories handlers gate on this copy
        // rather than rereading prefs.
        fingerprintEnabled = prefs.getBoolean(getString(R.string.pref_use_fingerprint), false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // Both include entries act only when the host is SettingsActivity, and they return true
        // either way, which consumes the click.
        Preference pref = findPreference(getString(R.string.pref_add_included));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(getActivity() instanceof SettingsActivity){
                    ((SettingsActivity)getActivity()).showFolderPicker();
                }
                return true;
            }
        });

        pref = findPreference(getString(R.string.pref_view_included));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(getActivity() instanceof SettingsActivity){
                    ((SettingsActivity)getActivity()).showIncludedAlbums();
                }
                return true;
            }
        });
        PureUtils.applyFonts(v);
        setupUpdateLocationPref();
        setupShowHiddenDirsPref();
        setupShowHiddenAlbumsPref();
        setupFingerprintPref();
        setupFullMediaScanPref();
        setupExcludedPref();
        // updateThemeSummary also runs again whenever the theme key changes.
        updateThemeSummary();
        setupAddTagsPref();
        setupUpdateTagsPref();
        return v;
    }

    /**
     * Asks for confirmation, then on Ok calls activity.writeTagsToPhotos for each grouped album on
     * a background task, with a notification shown before the loop and cancelled after it.
     */
    private void setupUpdateTagsPref(){
        final Preference pref = findPreference(getString(R.string.pref_update_existing_tags));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("This will write existing tags to images and might slow down the device for about 5-10 minutes. Are you sure you want to continue?")
                        .positiveText("Ok").negativeText("Cancel")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The activity is taken on the UI thread when Ok is pressed, and
                                // the worker uses this reference instead of calling getActivity
                                // itself.
                                final SettingsActivity activity = (SettingsActivity)getActivity();
                                RunnableTask task = new RunnableTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaScanner.showTagUpdateNotification(PureUtils.getAccentColor(activity));
                                        for(PhotoAlbum album : App.getInstance().groupAlbums(false)){
                                            // Albums whose path is untagged in any letter case,
                                            // such as Untagged, are skipped.
                                            if(!album.getPath().equalsIgnoreCase("untagged")){
                                                activity.writeTagsToPhotos(album.getPhotos());
                                            }
                                        }
                                        MediaScanner.cancelTagUpdateNotification();
                                    }
                                }, null);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .build();
                        // Fonts and button styling are applied when the dialog shows.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dia) {
                                PureUtils.applyFonts(dialog.getView());
                                PureUtils.styleMaterialButtons(getActivity(), dialog);
                            }
                        });
                dialog.show();
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * This is a change listener, so its return value decides whether the new checkbox value is
     * accepted and stored.
     */
    private void setupAddTagsPref(){
        final CheckBoxPreference pref = (CheckBoxPreference)findPreference(getString(R.string.pref_add_tags_media));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object o) {
                AppLog.debug(logTag, "setupEnableAddTagsToMedia - enableTags checked:%s", pref.isChecked());
                // o is the proposed value. Enabling is accepted only if ensureSdCardAccess(null)
                // returns false, and then an analytics event and a scan hint toast follow; if it
                // returns true the box stays unchecked. Unchecking is always accepted.
                if (true == (Boolean)o) {
                    boolean sdDenied = ((SettingsActivity)getActivity()).ensureSdCardAccess(null);
                    if (!sdDenied) {
                        Answers.getInstance().logCustom(
                                new CustomEvent("Setting: AddTagsToMedia")
                        );
                        Toast.makeText(getActivity(), "We recommended to run a MediaScan after enabling this feature", Toast.LENGTH_LONG).show();
                        return true;
                    }
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Shows the stored theme name, falling back to the theme_white_blue string when none is
     * stored; a null preference is caught and logged instead of crashing the screen.
     */
    private void updateThemeSummary(){
        Preference pref = findPreference(getString(R.string.pref_theme));
        try{
            pref.setSummary("Application needs to be restarted for theme changes to be reflected. " +
                    "Current Theme: " + prefs.getString(getString(R.string.pref_theme),
                    getString(R.string.theme_white_blue)));
        }catch (NullPointerException e){
            AppLog.errorWithCause(logTag, e, "setupThemePref");
        }
    }

    private void setupExcludedPref(){
        Preference pref = findPreference(getString(R.string.pref_manage_excluded));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty excluded list shows a toast through the application context; otherwise
                // the dialog opens only when the host is a BaseGalleryActivity.
                if(App.getInstance().getMediaLoader().getExcludedPaths().size() == 0){
                    Toast.makeText(App.getInstance().getApplicationContext(), "No folders added to excluded list!", Toast.LENGTH_SHORT).show();
                }else if(getActivity() instanceof BaseGalleryActivity){
                    ExcludedFoldersDialog dialog = new ExcludedFoldersDialog();
                    dialog.show((BaseGalleryActivity)getActivity());
                }
                // Both outcomes return false, leaving the click unconsumed.
                return false;
            }
        });
    }

    private void setupUpdateLocationPref(){
        Preference pref = findPreference(getString(R.string.pref_update_location));
        // This setup and the full-scan setup do nothing when their entry is absent from the
        // screen.
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Update location information for all media files?")
                            .positiveText("Ok").negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    RunnableTask task = new RunnableTask(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the thread pool after Ok; the fragment
                                            // neither waits for nor reports the result.
                                            App.getInstance().getMediaLoader().updateMissingLocations();
                                        }
                                    }, null);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .build();
                    // Fonts are applied to the dialog view right after build and before show,
                    // while button styling waits for the show event.
                    PureUtils.applyFonts(dialog.getView());
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dia) {
                            PureUtils.styleMaterialButtons(getActivity(), dialog);
                        }
                    });
                    dialog.show();
                    // Unlike the tag update entry, this click returns true and consumes the click.
                    return true;
                }
            });
        }
    }

    private void setupFullMediaScanPref(){
        Preference pref = findPreference(getString(R.string.pref_full_media_scan));
        if(pref != null){
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("This will slow down the device for about 5-10 minutes. Are you sure you want to continue?")
                            .positiveText("Ok").negativeText("Cancel")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    RunnableTask task = new RunnableTask(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The host is checked on the worker when the task
                                            // runs, so if the fragment is detached by then the
                                            // scan is skipped instead of failing the cast.
                                            if (getActivity() instanceof BaseGalleryActivity) {
                                                MediaScanner.scanWholeDevice((BaseGalleryActivity)getActivity(), true);
                                            }
                                        }
                                    }, null);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .build();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dia) {
                            PureUtils.applyFonts(dialog.getView());
                            PureUtils.styleMaterialButtons(getActivity(), dialog);
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the listener is live only while this screen is in the
        // foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Protected so that a subclass can load different preference XML; it is called from onCreate
     * before any lookup.
     */
    protected void addPreferences() {
        addPreferencesFromResource(R.xml.display_prefs);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        AppLog.debug("preferences", "key changed is:%s", key);
        // Only the theme key acts here, and the key is compared ignoring case. For example,
        // picking a new theme logs an analytics event named by AppPrefs.getTheme(), refreshes the
        // summary and restarts the host, which for SettingsActivity first puts themeChange on its
        // intent.
        if (key.equalsIgnoreCase(getString(R.string.pref_theme))) {
            Answers.getInstance().logCustom(
                    new CustomEvent(AppPrefs.getTheme())
            );
            updateThemeSummary();
            if(getActivity() instanceof BaseGalleryActivity){
                ((BaseGalleryActivity)getActivity()).restart();
            }
        }
    }

    /**
     * Because this is a click listener, the framework has already toggled and saved the checkbox
     * by the time it runs, so the handler resets the box to fingerprintEnabled. For example, with
     * the lock off a tap makes the box and the store true; the handler sets the box back to false,
     * and only a successful fingerprint sets fingerprintEnabled to true, checks the box and saves
     * true.
     */
    private void setupFingerprintPref(){
        final CheckBoxPreference pref = (CheckBoxPreference)findPreference(getString(R.string.pref_use_fingerprint));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()){
                    if(isFingerprintVerified()){
                        Toast.makeText(getActivity(), "fingerprint already authenticated", Toast.LENGTH_SHORT).show();
                    }else{
                        // The framework has already toggled the box; it keeps the old value until
                        // a finger confirms the change.
                        pref.setChecked(fingerprintEnabled);
                        // The event is logged when authentication starts, whatever the outcome.
                        Answers.getInstance().logCustom(new CustomEvent("Fingerprint: Enabled"));
                        PureUtils.authenticateFingerprint(new Runnable() {
                            @Override
                            public void run() {
                                // The callback tells success from failure only by asking the host
                                // whether it is now authenticated.
                                if(isFingerprintVerified()){
                                    fingerprintEnabled = !fingerprintEnabled;
                                    pref.setChecked(fingerprintEnabled);
                                    prefs.edit().putBoolean(getString(R.string.pref_use_fingerprint), fingerprintEnabled).apply();
                                }else{
                                    // On failure the cached value is written again, undoing the
                                    // toggle the framework already stored.
                                    prefs.edit().putBoolean(getString(R.string.pref_use_fingerprint), fingerprintEnabled).apply();
                                    pref.setChecked(fingerprintEnabled);
                                }
                            }
                        }, (BaseGalleryActivity)getActivity(), uiHandler);
                    }
                }else{
                    // With no fingerprint hardware or none enrolled, the toggle is undone and the
                    // cached value stays.
                    pref.setChecked(fingerprintEnabled);
                    Toast.makeText(getActivity(), "No fingerprints registered!", Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the click unconsumed, and the box state has already been
                // set by this handler.
                return false;
            }
        });
    }

    private void setupShowHiddenAlbumsPref(){
        final CheckBoxPreference pref = (CheckBoxPreference)findPreference(getString(R.string.pref_show_hidden_albums));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Authentication is requested only while the fingerprint lock is on and not yet
                // verified, and without a fingerprint device the click is taken back; every other
                // path just posts LibraryChanged so listeners reload with the value the click stored.
                if(fingerprintEnabled && !isFingerprintVerified()){
                    if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                        // The click's toggle is undone first. isEnabled, captured next, decides
                        // both outcomes: success stores its inverse and posts LibraryChanged,
                        // failure stores it back unchanged.
                        pref.setChecked(!pref.isChecked());
                        final boolean isEnabled = AppPrefs.isShowHiddenAlbums();
                        PureUtils.authenticateFingerprint(new Runnable() {
                            @Override
                            public void run() {
                                if (isFingerprintVerified()) {
                                    pref.setChecked(!isEnabled);
                                    prefs.edit().putBoolean(getString(R.string.pref_show_hidden_albums), !isEnabled).apply();
                                    // The event is sticky, so a listener that registers after the
                                    // post still receives the latest LibraryChanged.
                                    EventBus.getDefault().postSticky(new AppEvent.LibraryChanged());
                                } else {
                                    pref.setChecked(isEnabled);
                                    prefs.edit().putBoolean(getString(R.string.pref_show_hidden_albums), isEnabled).apply();
                                }
                            }
                        }, (BaseGalleryActivity)getActivity(), uiHandler);
                    } else {
                        // No finger can unlock it: the click's toggle is taken back.
                        pref.setChecked(!pref.isChecked());
                        Toast.makeText(getActivity(), "No fingerprints registered!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // With the lock off or already verified, the framework's toggle stands and
                    // listeners just reload.
                    EventBus.getDefault().postSticky(new AppEvent.LibraryChanged());
                }
                return false;
            }
        });
    }

    /**
     * Uses the same gate as the hidden-albums entry, written as nested checks. Lock off, or lock
     * on and verified, posts LibraryChanged at once; otherwise the change waits for a fingerprint.
     */
    private void setupShowHiddenDirsPref(){
        final CheckBoxPreference pref = (CheckBoxPreference)findPreference(getString(R.string.pref_show_hidden_directories));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(fingerprintEnabled){
                    if(!isFingerprintVerified()){
                        if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                            // Undoes the click's toggle so the box shows the old value while the
                            // fingerprint prompt is pending.
                            pref.setChecked(!pref.isChecked());
                            final boolean isEnabled = AppPrefs.isShowHiddenDirectories();
                            PureUtils.authenticateFingerprint(new Runnable() {
                                @Override
                                public void run() {
                                    if(isFingerprintVerified()){
                                        pref.setChecked(!isEnabled);
                                        prefs.edit().putBoolean(getString(R.string.pref_show_hidden_directories), !isEnabled).apply();
                                        EventBus.getDefault().postSticky(new AppEvent.LibraryChanged());
                                    }else{
                                        pref.setChecked(isEnabled);
                                        prefs.edit().putBoolean(getString(R.string.pref_show_hidden_directories), isEnabled).apply();
                                    }
                                }
                            }, (BaseGalleryActivity)getActivity(), uiHandler);
                        } else {
                            pref.setChecked(!pref.isChecked());
                            Toast.makeText(getActivity(), "No fingerprints registered!", Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        EventBus.getDefault().postSticky(new AppEvent.LibraryChanged());
                    }
                }else{
                    EventBus.getDefault().postSticky(new AppEvent.LibraryChanged());
                }
                // Every path returns false, and the stored value is whatever the framework or the
                // callback last wrote.
                return false;
            }
        });
    }

    /**
     * Counts as verified only when the host is a BaseGalleryActivity whose isAuthenticated()
     * returns true; a detached fragment is never verified.
     */
    private boolean isFingerprintVerified(){
        return ((getActivity() instanceof BaseGalleryActivity) && ((BaseGalleryActivity)getActivity()).isAuthenticated());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any fingerprint authentication still pending from the toggles once the fragment is
        // destroyed.
        Reprint.cancelAuthentication();
    }
}

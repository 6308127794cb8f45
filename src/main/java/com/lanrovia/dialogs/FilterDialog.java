/*
 * Shows a filter dialog with tag, location and media type tabs that share one RecyclerView, each
 * tab replacing the FilterTagAdapter with its own choices. filterMode tracks the open tab and, for
 * tags, whether ANY or ALL selected tags must match. Apply reads the current adapter's selection,
 * stores album tags in AppPrefs for the two tag modes, sets the group mode and media types on App
 * and asks the activity to refresh. The incoming selection seeds only the tab that matches the
 * current group mode, so the other tabs open with empty selections. Clear stores an empty tag list
 * for the album and calls onRefreshCompleted.
 */
package com.lanrovia.dialogs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.model.PhotoAlbum;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.FilterTagAdapter;
import com.lanrovia.utils.MediaType;
import com.lanrovia.utils.PureUtils;

/**
 * Dialog used for passing a list of currently applied image options and applying a list of new image options
 */
public class FilterDialog {
    private AlertDialog dialog;
    private App.GroupMode filterMode;
    private RecyclerView recyclerView;
    private PhotoAlbum album;
    private BaseGalleryActivity activity;
    private FilterTagAdapter adapter;
    /**
     * A copy of the caller's set, so changes made in the dialog do not touch the set that was
     * passed in.
     */
    private Set<String> selection;
    /**
     * Per-tab selections; whichever tab matches the current group mode shares the same object as
     * selection, the others start empty.
     */
    private Set<String> locationSelection;
    private Set<String> tagSelection;
    private Set<String> mediaTypeSelection;
    private Button tagButton;
    private Button locationButton;
    private Button mediaTypeButton;
    private CompoundButton exclusiveSwitch;

    public void show(final BaseGalleryActivity activity, PhotoAlbum album, Set<String> selected, boolean areTagsCreated) {
        this.album = album;
        this.activity = activity;
        selection = new HashSet<>();
        selection.addAll(selected);
        mediaTypeSelection = new HashSet<>();
        locationSelection = new HashSet<>();
        tagSelection = new HashSet<>();

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.filter_dialog_layout, null);
        PureUtils.applyFonts(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(view);

        recyclerView = view.findViewById(R.id.image_options_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        tagButton = view.findViewById(R.id.filter_tag_title);
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTagFilter(exclusiveSwitch.isChecked());
            }
        });
        locationButton = view.findViewById(R.id.filter_location_title);
        mediaTypeButton = view.findViewById(R.id.filter_media_type);
        exclusiveSwitch = view.findViewById(R.id.tag_exclusive);

        mediaTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMediaTypeFilter();
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationFilter();
            }
        });
        // The Apply listener is left null here and replaced in onShow, because a listener set
        // through the builder always dismisses the dialog, even when nothing is selected.
        builder.setPositiveButton("Apply",null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear drops the album's stored filter tags and tells the activity
                        // refresh is done; the dialog then closes as builder buttons do.
                        AppPrefs.setAlbumTags(album,new ArrayList<String>());
                        activity.onRefreshCompleted();
                    }
                });


        filterMode = App.getInstance().getGroupMode();

        // With no tags created the tag tab is hidden and, below, never opened.
        if(!areTagsCreated){
            tagButton.setVisibility(View.GONE);
        }

        // Either tag mode opens the tag tab, but only when tags have been created.
        if(areTagsCreated && (filterMode== App.GroupMode.TAG || filterMode== App.GroupMode.TAG_EXCLUSIVE)) {
            tagSelection = selection;
            showTagFilter(filterMode== App.GroupMode.TAG_EXCLUSIVE);
        } else if(filterMode== App.GroupMode.LOCATION){
            locationSelection = selection;
            showLocationFilter();
        } else {
            mediaTypeSelection = selection;
            showMediaTypeFilter();
        }

        dialog = builder.create();
        try {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (NullPointerException ignored) {
            AppLog.errorWithCause("sortandlayoutdialog", ignored, "NPE");
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                PureUtils.styleAlertButtons(activity, dialog);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the adapter of the tab open last is read, so choices made on other
                        // tabs are not applied.
                        if(adapter.getSelectedTags().size() ==0){
                            Toast.makeText(activity, "Please select one or more filters to apply.", Toast.LENGTH_SHORT).show();
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent(String.format("Filter selected: %s",filterMode.name())));
                            // Only the two tag modes write album tags; TAG_EXCLUSIVE appends its
                            // own name as a marker, so selecting beach and family stores those two
                            // tags plus "TAG_EXCLUSIVE".
                            if(filterMode== App.GroupMode.TAG){
                                AppPrefs.setAlbumTags(album, new ArrayList<>(adapter.getSelectedTags()));
                            } else if(filterMode== App.GroupMode.TAG_EXCLUSIVE){
                                List<String> tags = new ArrayList<String>(adapter.getSelectedTags());
                                tags.add(App.GroupMode.TAG_EXCLUSIVE.name());
                                AppPrefs.setAlbumTags(album, tags);
                            }
                            App.getInstance().setGroupMode(filterMode);
                            // The selection is passed as media types whatever the mode, so a tag
                            // or location selection is stored there too.
                            App.getInstance().setMediaTypes(adapter.getSelectedTags());
                            activity.onRefreshRequested();
                            FilterDialog.this.dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
        // Set after show; on dismiss it drops the activity and adapter references held by this
        // object.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FilterDialog.this.activity = null;
                adapter = null;
            }
        });
    }
    private void updateExclusiveLabel(boolean isChecked){
        if(isChecked){
            exclusiveSwitch.setText("Filter media matching ALL of the selected tags");
        } else{
            exclusiveSwitch.setText("Filter media matching ANY of the selected tags");
        }
    }
    /**
     * Opens the tag tab and picks TAG or TAG_EXCLUSIVE from isChecked, building a fresh adapter
     * over the album's sorted tags and the tag selection.
     */
    private void showTagFilter(boolean isChecked){
        locationButton.setActivated(false);
        tagButton.setActivated(true);
        mediaTypeButton.setActivated(false);
        if(isChecked){
            filterMode = App.GroupMode.TAG_EXCLUSIVE;
        }else {
            filterMode = App.GroupMode.TAG;
        }
        adapter = new FilterTagAdapter(activity,null, album.getSortedTags(), tagSelection);
        recyclerView.setAdapter(adapter);
        exclusiveSwitch.setVisibility(View.VISIBLE);
        updateExclusiveLabel(isChecked);
        exclusiveSwitch.setChecked(isChecked);
        // A click listener rather than a checked-change listener, so the setChecked call above
        // does not fire it and the mode flips only on user taps.
        exclusiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CompoundButton)v).isChecked();
                updateExclusiveLabel(isChecked);
                if(isChecked){
                    filterMode = App.GroupMode.TAG_EXCLUSIVE;
                }else {
                    filterMode = App.GroupMode.TAG;
                }
            }
        });
    }

    private void showLocationFilter() {
        tagButton.setActivated(false);
        locationButton.setActivated(true);
        mediaTypeButton.setActivated(false);
        filterMode = App.GroupMode.LOCATION;
        // Locations come from the album's sorted sources; the ANY/ALL switch applies only to tags
        // and is hidden here.
        adapter = new FilterTagAdapter(activity, null, album.getSortedSources(), locationSelection);
        recyclerView.setAdapter(adapter);
        exclusiveSwitch.setVisibility(View.GONE);
    }

    private void showMediaTypeFilter() {
        locationButton.setActivated(false);
        tagButton.setActivated(false);
        mediaTypeButton.setActivated(true);
        filterMode = App.GroupMode.MEDIA_TYPE;
        // Media types are the fixed MediaType.labels list, not taken from the album.
        List<String> mediaTypes = Arrays.asList(MediaType.labels);
        adapter = new FilterTagAdapter(activity, null, mediaTypes, mediaTypeSelection);
        recyclerView.setAdapter(adapter);
        exclusiveSwitch.setVisibility(View.GONE);
    }
}

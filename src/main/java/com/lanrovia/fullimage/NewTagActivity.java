/*
 * Lets the user view and edit the tags and favorite flag of each photo in the selected album. A
 * horizontal picker shows the photos; each change of picked item stores currentPosition and
 * rebuilds the tag row and favorite button for that photo. The tag dialog's result reaches
 * onTagsUpdated, which applies the tags on a background task either to pendingItem alone or to
 * every album photo, can write them into the files, and refreshes the tag row on the UI thread.
 * Removing tags collects all album tags, lets the user pick some, and strips them from every
 * photo. Any tag change makes finish() return RESULT_OK.
 */
package com.lanrovia.fullimage;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chahinem.pageindicator.PageIndicator;
import com.seltatra.lanrovia.R;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.dialogs.MediaInfoDialog;
import com.lanrovia.dialogs.RemoveTagsDialog;
import com.lanrovia.dialogs.TagDialog;
import seltatra.com.lanrovia.model.Photo;
import seltatra.com.lanrovia.model.PhotoAlbum;
import seltatra.com.lanrovia.services.RunnableTask;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;

public class NewTagActivity extends BaseGalleryActivity implements View.OnClickListener, DiscreteScrollView.OnItemChangedListener {

    private RecyclerView tagList;
    PhotoAlbum album;
    /**
     * Index into album.getPhotos() of the photo on screen. Clicks, tag refreshes and the
     * single-photo dialog all read the photo at this index.
     */
    private int currentPosition = 0;
    /**
     * Picker height measured after the first layout. ImageAdapter derives its item height from it,
     * so the adapter is attached only after this is set.
     */
    private int itemHeight = 0;
    /**
     * Set by any tag add or removal, so finish() reports RESULT_OK to the caller.
     */
    private boolean tagsChanged = false;
    /**
     * When non-null, the next onTagsUpdated applies tags to this photo alone; when null, to every
     * album photo. The single-photo button sets it, and the menu add and each update clear it.
     */
    private Photo pendingItem;
    private ImageView favoriteButton;
    private LottieAnimationView animationView;
    private PageIndicator pageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, which is required for it
        // to affect the inflated layout.
        setTheme(AppPrefs.getAlbumThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_edit_tag_activity);
        overridePendingTransition(R.anim.bottom_top, R.anim.top_bottom);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        PureUtils.applyFonts(findViewById(R.id.tag_header));
        tagList = (RecyclerView) findViewById(R.id.existing_tags_list);
        animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        album = App.getInstance().getSelectedAlbum();
        final DiscreteScrollView picker = (DiscreteScrollView) findViewById(R.id.item_picker);
        picker.setHasFixedSize(true);
        picker.addOnItemChangedListener(this);
        picker.setItemTransitionTimeMillis(150);
        picker.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.1f)
                .setMinScale(0.9f)
                .build());
        pageIndicator = (PageIndicator) findViewById(R.id.pagerPageIndicator);
        // The adapter is attached only once the picker has a measured height, because item sizes
        // are derived from it. The listener removes itself, so this runs only once.
        picker.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        picker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        itemHeight = picker.getHeight();
                        // Fixes the picker's height at the value just measured, as a full-width
                        // layout.
                        picker.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                        picker.setAdapter(new ImageAdapter(album.getPhotos()));
                        pageIndicator.attachTo(picker);
                    }
                });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        PureUtils.applyFonts(toolbar);
        setTitle("Edit Tags");
        Button addTagSingle = (Button) findViewById(R.id.add_tag_single);
        addTagSingle.setOnClickListener(this);
        PureUtils.applyFonts(addTagSingle);
        favoriteButton = (ImageView) findViewById(R.id.add_favorite);
        favoriteButton.setOnClickListener(this);

        ImageView info = (ImageView) findViewById(R.id.tag_image_info);
        info.setOnClickListener(this);

        // Shows the first photo's tags before the picker has any adapter. This needs an album with
        // at least one photo, since get(0) on an empty list throws IndexOutOfBoundsException.
        Photo item = album.getPhotos()
                .get(currentPosition);
        showPhoto(item);
    }

    private void showPhoto(Photo item) {
        showTags(item);
    }

    private void showTags(Photo item) {
        List<String> tags = item.getTags();
        // Natural String order is case-sensitive, so uppercase sorts first: "Zoo" comes before
        // "apple".
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        TagAdapter tagsAdapter = new TagAdapter(tags);
        // One horizontal row, so the tags form a single scrolling line. A new adapter and layout
        // manager are built on every call.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        tagList.setLayoutManager(layoutManager);
        tagList.setHasFixedSize(false);
        tagList.setAdapter(tagsAdapter);
        // Set favorite button
        favoriteButton.setActivated(item.isFavorite());
    }

    @Override
    public void onCurrentItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        // The picker reports adapter positions, which match album.getPhotos() indexes because
        // ImageAdapter is built on that same list.
        currentPosition = adapterPosition;
        Photo item = album.getPhotos()
                .get(currentPosition);
        showPhoto(item);
    }

    @Override
    public void finish() {
        // The caller sees RESULT_OK only if tags were added or removed during this visit; a
        // favorite toggle alone does not set it.
        if (tagsChanged)
            setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    public void onTagsUpdated(final List<String> tags) {
        tagsChanged = true;
        showLoadingDialog(null);
        new RunnableTask(new Runnable() {
            @Override
            public void run() {
                List<Photo> photos = new ArrayList<>();
                List<Photo> items;
                // A pending single photo is wrapped in its own list; otherwise the loop covers the
                // whole album.
                if (pendingItem != null) {
                    items = new ArrayList<Photo>();
                    items.add(pendingItem);
                } else
                    items = album.getPhotos();
                for (Photo item : items) {
                    // The third argument is true only in single-photo mode. Only photos that
                    // syncTags reports as changed are collected for writing to files.
                    if (syncTags(tags, item, pendingItem != null))
                        photos.add(item);
                }
                // Cleared after use, so a later dialog result applies to all photos unless the
                // single-photo button sets it again.
                pendingItem = null;
                boolean doRefresh = true;
                // Only when tags go into media files does the refresh depend on the write result;
                // otherwise doRefresh stays true.
                if (AppPrefs.isAddTagsMedia()) {
                    if (writeTagsToPhotos(photos)) {
                        doRefresh = true;
                    } else
                        doRefresh = false;
                }
                final boolean refresh = doRefresh;
                // View changes must run on the main thread, so the refresh and the dialog
                // dismissal are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh the tag list unless writing the tags to the files failed
                        if (refresh)
                            showTags(album.getPhotos()
                                    .get(currentPosition));
                        dismissLoadingDialog();
                    }
                });
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deleteTags() {
        // Rebuilds the album's tag index first, so the key set reflects current tags and not a
        // stale map.
        album.indexTags();
        Set<String> tagsSet = album.getPhotosByTag()
                .keySet();
        List<String> tags = new ArrayList<String>(tagsSet);
        // The "untagged" key is dropped. An album whose photos have no tags therefore ends with an
        // empty list and gets the toast instead of the dialog.
        tags.remove("untagged");
        if (tags.size() == 0) {
            Toast.makeText(NewTagActivity.this, "No tags available in selection", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        RemoveTagsDialog removeTagsDialog = new RemoveTagsDialog();
        removeTagsDialog.show(this, tags, null, null, new RemoveTagsDialog.OnTagsChangedListener() {

            @Override
            public void onTagsChanged(final List<String> removed) {
                RunnableTask removeTagTask = new RunnableTask(new Runnable() {

                    @Override
                    public void run() {
                        showLoadingDialog(null);
                        List<Photo> updatedItems = new ArrayList<Photo>();
                        for (String tag : removed) {
                            // Remove this tag from all items
                            for (Photo item : album.getPhotos()) {
                                // remove returns true only when the tag was present, so only
                                // photos that held it are updated and collected. A photo losing
                                // two removed tags appears twice in updatedItems.
                                if (item.getTags()
                                        .remove(tag)) {
                                    App.getInstance()
                                            .getMediaLoader()
                                            .updateTags(item);
                                    updatedItems.add(item);
                                }
                            }
                        }
                        if (AppPrefs.isAddTagsMedia())
                            writeTagsToPhotos(updatedItems);
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        // The second runnable marks the change, dismisses the loading dialog and
                        // rebuilds the tag row for the photo at currentPosition.
                        tagsChanged = true;
                        dismissLoadingDialog();
                        showTags(album.getPhotos()
                                .get(currentPosition));
                    }
                });
                removeTagTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_tag_activity, menu);
        // The tour is posted 300 ms later instead of run here; its targets include menu item views
        // such as add_new_tag and delete_tag.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show the help tour until it has been finished once
                if (!AppPrefs.getFlag("show_tag_help")) {
                    showHelpTour();
                }
            }
        }, 300);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.add_new_tag: {
                // When tags go into media files and ensureSdCardAccess returns true, the dialog is
                // not shown. pendingItem is cleared, so the chosen tags apply to every photo.
                if (AppPrefs.isAddTagsMedia() && ensureSdCardAccess(App.getInstance()
                        .getSelectedAlbum()
                        .getPhotos()))
                    return true;

                pendingItem = null;
                TagDialog addTagDialog = new TagDialog();
                addTagDialog.show(this, null, false);
                return true;
            }
            case R.id.delete_tag:
                // Removal proceeds when tags stay out of files, or when ensureSdCardAccess returns
                // false.
                if (!AppPrefs.isAddTagsMedia() || !ensureSdCardAccess(album.getPhotos()))
                    deleteTags();
                break;
            case R.id.help_tag:
                showHelpTour();
                break;
        }
        // Delete and help fall through to super, while home and add return true directly.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.bottom_top, R.anim.top_bottom);
    }

    @Override
    public void onClick(View v) {
        // All three buttons act on the photo at currentPosition, looked up once before the switch.
        final Photo photo = album.getPhotos()
                .get(currentPosition);
        switch (v.getId()) {
            case R.id.add_tag_single:
                // Same gate as the menu actions: with file writing on, a true ensureSdCardAccess
                // result skips the dialog.
                if (!AppPrefs.isAddTagsMedia() || !ensureSdCardAccess(App.getInstance()
                        .getSelectedAlbum()
                        .getPhotos())) {
                    pendingItem = photo;
                    TagDialog addTagDialog = new TagDialog();
                    // The photo's current tags are passed to the dialog when it has any, otherwise
                    // null.
                    addTagDialog.show(this, photo.hasTags() ? photo.getTags() : null, false);
                }
                break;
            case R.id.add_favorite:
                // Toggled in memory first, so the button state updates at once; the media loader
                // stores the new flag on a background task.
                photo.setFavorite(!photo.isFavorite());
                v.setActivated(photo.isFavorite());
                if (photo.isFavorite()) {
                    // The animation plays only when the photo becomes a favorite, not when the
                    // flag is turned off.
                    playFavoriteAnimation();

                }
                RunnableTask updateFavorite = new RunnableTask(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getMediaLoader().updateFavorite(photo);
                    }
                }, null);
                updateFavorite.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            case R.id.tag_image_info:
                MediaInfoDialog mediaInfoDialog = new MediaInfoDialog();
                mediaInfoDialog.showMediaInfo(this, photo, false);
                break;
        }
    }

    public void playFavoriteAnimation() {
        // A ValueAnimator sets the Lottie view's progress from 0 to 1 over 750 ms, and
        // playAnimation runs alongside it.
        final ValueAnimator animate = ValueAnimator.ofFloat(0f, 1f)
                .setDuration(750);
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each play adds its own listener, so this one leaves once its play is over.
                animationView.removeAnimatorListener(this);
                animationView.setVisibility(View.GONE);
                animationView.cancelAnimation();
                animate.cancel();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
        animationView.addAnimatorListener(animatorListener);
        animate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animationView.setProgress((float) valueAnimator.getAnimatedValue());
            }
        });
        // Shown only for the duration of the play; the end listener hides it again.
        animationView.setVisibility(View.VISIBLE);
        animate.start();
        animationView.playAnimation();


    }

    private void showHelpTour() {
        // Three targets are shown in order: single-photo tag button, add-to-all, delete-from-all.
        // The "show_tag_help" flag is set only in onSequenceFinish, so the tour returns on the
        // next menu creation until it completes.
        new TapTargetSequence(NewTagActivity.this).targets(TapTarget.forView(findViewById(R.id.add_tag_single), "Use this to modify tags just for the selected media visible on screen").outerCircleColor(R.color.white).outerCircleAlpha(0.96f).targetCircleColor(R.color.white_green_accent).titleTextSize(20).textColor(R.color.black).textTypeface(App.getInstance().getRegularFont()).dimColor(R.color.black).drawShadow(true).cancelable(false).tintTarget(true).transparentTarget(false).targetRadius(60), TapTarget.forView(findViewById(R.id.add_new_tag), "Use this option to add tags to all the media present in the list below", "WARNING: These tags will be added to all the media files (Duplicate tags will not be added)").outerCircleColor(R.color.white).outerCircleAlpha(0.96f).targetCircleColor(R.color.white_green_accent).titleTextSize(20).descriptionTextSize(15).descriptionTextColor(R.color.black).textColor(R.color.black).textTypeface(App.getInstance().getRegularFont()).dimColor(R.color.black).drawShadow(true).cancelable(false).tintTarget(true).transparentTarget(false).targetRadius(60), TapTarget.forView(findViewById(R.id.delete_tag), "Use this option to delete tags from all the media present in the list below").outerCircleColor(R.color.white).outerCircleAlpha(0.96f).targetCircleColor(R.color.white_green_accent).titleTextSize(20).textColor(R.color.black).textTypeface(App.getInstance().getRegularFont()).dimColor(R.color.black).drawShadow(true).cancelable(false).tintTarget(true).transparentTarget(false).targetRadius(60)).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget uiElement, boolean clicked) {

            }

            @Override
            public void onSequenceCanceled(TapTarget uiElement) {

            }

            @Override
            public void onSequenceFinish() {
                AppPrefs.setFlag("show_tag_help", true);
            }
        }).start();
    }

    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {


        /**
         * Per-position size cache. Zero means not computed yet; all entries start at zero in the
         * constructor, one per photo.
         */
        List<Integer> heights;
        List<Integer> widths;
        private List<Photo> items;
        private int imageWidth;
        private int imageHeight;

        ImageAdapter(List<Photo> items) {
            this.items = items;
            heights = new ArrayList<>(items.size());
            widths = new ArrayList<>(items.size());
            for (Photo item : items) {
                heights.add(0);
                widths.add(0);
            }

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            Activity activity = (Activity) recyclerView.getContext();
            Point point = new Point();
            Display display = activity.getWindowManager()
                    .getDefaultDisplay();
            display.getSize(point);
            // Items take 90% of the picker height and the full screen width; e.g. a 1000 px picker
            // gives 900 px items.
            imageHeight = (int) (itemHeight * 0.9f);
            imageWidth = Math.round(point.x);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onViewRecycled(ImageViewHolder holder) {
            super.onViewRecycled(holder);
            // Clears the Glide request on recycle, so a reused view is not filled by its previous
            // photo's load.
            Glide.with(NewTagActivity.this)
                    .clear(holder.imageView);
        }

        public ImageViewHolder newViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.item_gallery, parent, false);
            // New item views start at the base size; onBindViewHolder then sets each item's own
            // size.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
            return new ImageViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            Integer imageHeight, imageWidth;
            // Example: width 1080, base height 900, aspect ratio 1.5 gives 1080/1.5 + 1080%1.5 =
            // 720. If neither scale reaches 2, the clamp below raises 720 to 900. A value of 1200
            // is divided by 1200/900 instead, giving about 900, since the int cast can land a
            // pixel under.
            if (heights.get(position) == 0) {
                imageWidth = this.imageWidth;
                float imageWidthScale = items.get(position)
                        .getWidth() / this.imageWidth;
                float imageHeightScale = items.get(position)
                        .getHeight() / this.imageHeight;
                double aspectRatio = items.get(position)
                        .getAspectRatio();
                imageHeight = (int) (this.imageWidth / aspectRatio + this.imageWidth % aspectRatio);
                if (imageWidthScale >= 2.0f)
                    imageHeight = (int) (imageHeight / imageWidthScale + imageHeight % imageWidthScale);
                else if (imageHeightScale >= 2.0f)
                    imageHeight = (int) (imageHeight / imageHeightScale);

                if (imageHeight < this.imageHeight)
                    imageHeight = this.imageHeight;
                else if (imageHeight > this.imageHeight) {
                    double ratio = imageHeight * 1.0 / this.imageHeight;
                    imageHeight = (int) (imageHeight / ratio);
                }
                // Caches the result, so later binds of this position reuse it without recomputing.
                heights.set(position, imageHeight);
                widths.set(position, imageWidth);
            } else {
                imageHeight = heights.get(position);
                imageWidth = widths.get(position);
            }
            holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
            // The load is capped at the item size and fitted inside it. It skips the memory cache,
            // while the disk cache keeps the decoded resource.
            RequestOptions options = new RequestOptions().priority(Priority.NORMAL)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .fitCenter()
                    .skipMemoryCache(true)
                    .error(R.drawable.placeholder_dark)
                    .override(this.imageWidth, imageHeight);
            Glide.with(NewTagActivity.this)
                    .asBitmap()
                    .load(items.get(position)
                            .getPath())
                    .apply(options)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        class ImageViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
            }
        }
    }

    private class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

        private List<String> tags;


        TagAdapter(List<String> tags) {
            super();
            this.tags = tags;
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position) {
            bind(holder, position);
        }

        public TagViewHolder newViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.tag_name_layout, parent, false);
            return new TagViewHolder(itemView);
        }


        /**
         * Every tag is drawn activated, so all chips in the row share one look.
         */
        public void bind(TagViewHolder holder, int position) {
            String tag = tags.get(position);
            holder.tagButton.setText(tag);
            holder.tagButton.setActivated(true);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }


        class TagViewHolder extends RecyclerView.ViewHolder {
            Button tagButton;

            public TagViewHolder(View itemView) {
                super(itemView);
                tagButton = (Button) itemView.findViewById(R.id.tag_button);
                PureUtils.applyFonts(tagButton);
                tagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap only redraws the whole list; no tag data changes.
                        TagAdapter.this.notifyDataSetChanged();
                    }
                });

            }

        }
    }

}

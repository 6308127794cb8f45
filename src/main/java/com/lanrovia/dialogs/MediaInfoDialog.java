/*
 * Displays metadata for one Photo as a two-column list in a dialog. The data comes either from its
 * Exif tags via MediaScanner or from the photo's own details map. An empty map produces a toast
 * instead of a dialog. The details view offers a Show Exif button that calls the same method again
 * with exif set, opening a separate dialog; the class keeps no state between calls. Rows come from
 * the inner adapter, which splits the map into parallel key and value lists.
 */
package com.lanrovia.dialogs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatra.lanrovia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lanrovia.BaseGalleryActivity;
import seltatra.com.lanrovia.model.Photo;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.MediaScanner;
import com.lanrovia.utils.PureUtils;

public class MediaInfoDialog {

    public void showMediaInfo(final BaseGalleryActivity activity, final Photo photo, boolean exif) {
        Map<String, String> info;
        if (exif) {
            info = MediaScanner.readExifTags(photo);
        } else {
            info = photo.getDetails();
        }
        // With no entries, only the toast appears and no dialog is built, whichever source was
        // read.
        if (info.size() == 0) {
            Toast.makeText(activity, "Exif information unavailable for selected media!", Toast.LENGTH_LONG).show();
            return;
        }
        View infoLayout = activity.getLayoutInflater().inflate(R.layout.media_info_layout, null);
        PureUtils.applyFonts(infoLayout);
        ((TextView) infoLayout.findViewById(R.id.title)).setText("Media Information");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertTheme);
        builder.setView(infoLayout);
        RecyclerView infoRecycler = infoLayout.findViewById(R.id.image_options_recycler);
        ExifAdapter adapter = new ExifAdapter(info);
        infoRecycler.setLayoutManager(new LinearLayoutManager(activity));
        infoRecycler.setAdapter(adapter);
        // A null listener makes Close simply dismiss the dialog.
        builder.setNegativeButton("Close", null);
        if (!exif) {
            builder.setNeutralButton("Show Exif", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Exif dialog is requested before this one is dismissed. If the Exif map
                    // is empty, only the toast appears and the details dialog still closes.
                    showMediaInfo(activity, photo, true);
                    dialog.dismiss();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        try {
            // If getWindow is null, the NullPointerException is logged and the dialog opens
            // without the custom window animation.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        } catch (NullPointerException ex) {
            AppLog.errorWithCause("showIncludedFoldersDialog", ex, "NPE");
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The alert buttons exist only once the dialog is shown, so styling waits for this
                // callback.
                PureUtils.styleAlertButtons(activity, dialog);
            }

        });
        dialog.show();
    }

    class ExifAdapter extends RecyclerView.Adapter<ExifAdapter.ExifViewHolder> {

        private List<String> keys;
        private List<String> values;

        /**
         * Row i pairs the i-th key with the i-th value, so this relies on keySet and values
         * iterating the map in the same order. Rows appear in that iteration order, and the copies
         * detach the adapter from the map.
         */
        ExifAdapter(Map<String, String> info) {
            keys = new ArrayList<String>(info.keySet());
            values = new ArrayList<String>(info.values());
        }

        public ExifViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.exif_info_row, viewGroup, false);
            return new ExifViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ExifViewHolder holder, int i) {
            holder.title.setText(keys.get(i));
            holder.info.setText(values.get(i));
        }

        @Override
        public int getItemCount() {
            // Both lists come from the same map, so the key count is also the value count.
            return keys.size();
        }

        class ExifViewHolder extends RecyclerView.ViewHolder {

            final TextView title, info;

            ExifViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.exif_title);
                info = view.findViewById(R.id.exif_info);
                PureUtils.applyFonts(view);
            }
        }

    }
}

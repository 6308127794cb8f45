/*
 * Shows a popup at the top end of the window that lists the image_options string array as tappable
 * rows and reports the tapped row index to an OptionSelectedListener. The constructor does all the
 * work. It builds the AlertDialog and sizes its window from the screen width. It then attaches a
 * RecyclerView backed by the inner adapter, shows the dialog and plays a drop-down scale
 * animation. The adapter reads the outer dialog, handler and listener fields, so one tap both
 * notifies the listener and dismisses the popup after a short delay on the main thread.
 */
package com.lanrovia.dialogs;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.seltatra.lanrovia.R;

import com.lanrovia.App;
import com.lanrovia.BaseGalleryActivity;
import com.lanrovia.utils.AppLog;
import com.lanrovia.utils.AppPrefs;
import com.lanrovia.utils.PureUtils;

public class ImageOptionsDialog {

    public interface OptionSelectedListener {

        /**
         * which is the row's adapter position, so it indexes the image_options array in its
         * declared order.
         */
        void onOptionSelected(int which);
    }

    private AlertDialog dialog;
    /**
     * Bound to the main looper so the delayed tap callbacks run on the UI thread, where the dialog
     * is dismissed and the listener is called.
     */
    private Handler handler;
    private OptionSelectedListener listener;

    public ImageOptionsDialog(final BaseGalleryActivity activity, OptionSelectedListener listener) {
        this.listener = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppPrefs.getFullScreenThemeResId());
        final LayoutInflater li = activity.getLayoutInflater();
        handler = new Handler(Looper.getMainLooper());
        View imageOptions = li.inflate(R.layout.image_options_popup, null);
        // The window is configured only after create because getWindow belongs to the created
        // dialog; it can still be null, hence the check below.
        dialog = builder.create();
        dialog.setView(imageOptions);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if( window != null ) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            int gravity = Gravity.TOP | Gravity.END;
            window.setGravity(gravity);
        }
        // Runs after the WRAP_CONTENT layout above and replaces the width with a fraction of the
        // screen width, keeping the height wrapped.
        setDialogWidth(activity.getResources().getConfiguration(), dialog, activity);
        // Horizontal scale stays at 1 while vertical scale grows from 0 to 1 around the default
        // top-left pivot, so the list unfolds downward from its top edge, in line with the TOP
        // gravity.
        Animation anim = new ScaleAnimation(1f, 1f, 0f, 1f);
        anim.setDuration(activity.getResources().getInteger(R.integer.animation_duration));
        RecyclerView optionRecycler = imageOptions.findViewById(R.id.image_options_recycler);
        optionRecycler.setLayoutManager(new LinearLayoutManager(activity));
        optionRecycler.setAdapter(new OptionAdapter(activity.getResources().getStringArray(R.array.image_options)));
        dialog.show();
        imageOptions.startAnimation(anim);
    }

    /**
     * Sizes the dialog window relative to the screen width, depending on
     * the orientation and whether the device is a tablet.
     *
     * @param config Configuration object
     * @param dialog AlertDialog to resize
     * @param act    Activity whose display metrics are used
     */
    private void setDialogWidth(Configuration config, AlertDialog dialog, BaseGalleryActivity act) {
        AppLog.info("ImageOptionsDialog", "setWidth");
        try {
            // getWindow can return null; the resulting NullPointerException is caught below and
            // ignored, which leaves the window at its default size.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Example: a 1920 px wide landscape screen gives 640 px; in portrait a 1200 px tablet
            // gives 600 px and a 1080 px phone gives 756 px.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = act.getResources().getDisplayMetrics().widthPixels / 3;
            } else {
                if (App.getInstance().isTablet()) {
                    params.width = act.getResources().getDisplayMetrics().widthPixels / 2;
                } else {
                    // Multiplying before dividing keeps integer precision: 1080 * 7 / 10 = 756,
                    // while 7 / 10 evaluated first would be 0.
                    params.width = act.getResources().getDisplayMetrics().widthPixels * 7 / 10;
                }
            }
            dialog.getWindow().setAttributes(params);
        } catch (NullPointerException ex) {
        }
    }

    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        private String[] items;

        OptionAdapter(String[] items) {
            this.items = items;
        }

        public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.simple_text_row, viewGroup, false);
            return new OptionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final OptionViewHolder optionVH, int i) {

            // The items array is never changed, so the holder's adapter position matches i here.
            optionVH.title.setText(items[optionVH.getAdapterPosition()]);
            optionVH.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener call and the dismissal run 300 ms after the tap, and the
                    // position is read when the runnable runs. A second tap within that delay
                    // posts a second callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOptionSelected(optionVH.getAdapterPosition());
                            dialog.dismiss();
                        }
                    }, 300);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {

            TextView title;

            OptionViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.text_row);
                PureUtils.applyFonts(view);
            }
        }
    }
}

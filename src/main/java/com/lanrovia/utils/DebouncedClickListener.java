/*
 * Delays click handling by 150 ms, posting onDelayedClick through one main-looper Handler shared
 * by all instances.
 */
package com.lanrovia.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener
{
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Delivers the click on the main thread after a short delay
    @Override
    public void onClick(final View view)
    {
        // Each click posts its own callback and none are cancelled, so two taps produce two calls.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                onDelayedClick(view);
            }
        }, 150);
    }

    public abstract void onDelayedClick(View view);
}

/*
 * Gives ViewPager pages a parallax effect by shifting the child with targetViewId against the
 * page's movement, scaled by parallaxFactor, and scales any off-centre page by (width - inset) /
 * width.
 */
package com.lanrovia.utils;

import android.util.Log;
import android.view.View;

public class ParallaxPageTransformer implements android.support.v4.view.ViewPager.PageTransformer {

    private int targetViewId;
    private int inset = 0;
    private float parallaxFactor = 0.5f;

    public ParallaxPageTransformer(int targetViewId) {
        this.targetViewId = targetViewId;
    }

    @Override
    public void transformPage(View view, float position) {
        final View viewToAnimate = view.findViewById(targetViewId);

        if (view == null) {
            Log.w("ParallaxPager", "There is no view");
        }

        // Positions between -1 and 1 are pages at least partly on screen; e.g. position 0.5 with a
        // 1000 px wide child gives translationX -250.
        if (viewToAnimate != null && position > -1 && position < 1 /*view is visible*/ ) {
            viewToAnimate.setTranslationX(-(viewToAnimate.getWidth() * position * parallaxFactor));

            // inset is 0 in this class, so the ratio is 1, e.g. (1080 - 0) / 1080.
            final float scale = ((float) view.getWidth() - inset) / (float) view.getWidth();

            if (position == 0.0f) {
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            } else {
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }
}

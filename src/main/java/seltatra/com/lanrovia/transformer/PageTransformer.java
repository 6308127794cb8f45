/*
 * Sets each page's alpha, translation and scale from its offset in the pager. Offsets from -1 to
 * 0, and those at or beyond ±1, leave the page plain; only offsets strictly between 0 and 1 are
 * transformed.
 */
package seltatra.com.lanrovia.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page animation of the full-screen pager when parallax is off: a depth stack. The page leaving to
 * the left slides normally; the page coming from the right stays in place, fading in and growing
 * from 75% as it is uncovered. The pager draws pages in reverse order, so the sliding page is on
 * top.
 */
public class PageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // Pages out of view are reset, so values set while a page was partly shown don't remain
        // when it scrolls back in.
        if (position <= -1 || position >= 1) {
            // Off screen: left as a plain page
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else if (position <= 0) {
            // The current page, or the one sliding out to the left
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page underneath on the right: held in place while it fades and grows in
            page.setAlpha(1 - position);
            // Moving the page left by its offset times its width cancels the pager's scroll, so
            // the page holds still: at 0.5, a 1000 px page shifts by -500.
            page.setTranslationX(page.getWidth() * -position);
            // Example: at 0.5, alpha is 0.5 and scale is 0.75 + 0.25*0.5 = 0.875; as the offset
            // nears 0, both near 1.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}

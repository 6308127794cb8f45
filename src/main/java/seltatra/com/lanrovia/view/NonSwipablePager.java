/*
 * A ViewPager that ignores all touch input while swipeEnabled is false, so pages change only from
 * code. Nothing in this class sets the flag.
 */
package seltatra.com.lanrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.support.v4.view.ViewPager;

public class NonSwipablePager extends ViewPager {

    private boolean swipeEnabled = false;

    public NonSwipablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false declines to intercept, so child views still get their touches.
        return (swipeEnabled)? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (swipeEnabled)? super.onTouchEvent(event) : false;
    }
}

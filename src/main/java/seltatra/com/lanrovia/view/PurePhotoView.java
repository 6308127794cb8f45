/*
 * A PhotoView that animates zooms over 350 milliseconds and turns a confirmed single tap into a
 * call on the stored click listener. A double tap toggles between the medium zoom level and no
 * zoom, centred on the tapped point.
 */
package seltatra.com.lanrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import uk.co.senab.photoview.PhotoView;

import com.lanrovia.utils.AppLog;

public class PurePhotoView extends PhotoView {
    private OnClickListener clickListener;

    public PurePhotoView(Context context) {
        super(context);
        initGestures();
    }

    public PurePhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        initGestures();
    }

    public PurePhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initGestures();
    }

    // Need to override to store for firing in singleTapClick of OnDoubleTapListener below
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        clickListener = listener;
    }

    public void initGestures() {

        setZoomTransitionDuration(350);
        setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // fire clickListener from onClick
                if (clickListener != null) {
                    // The listener is passed null rather than this view.
                    clickListener.onClick(null);
                }

                // Returning false leaves the single tap unconsumed.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                try {
                    float scale = getScale();
                    float x = e.getX();
                    float y = e.getY();

                    // Below medium scale, for example at 1.0, this zooms to medium around the tap.
                    // At medium or above, including maximum, it returns to 1.0.
                    if (scale < getMediumScale()) {
                        setScale(getMediumScale(), x, y, true);
                    } else {
                        setScale(1.0f, x, y, true);
                    }
                } catch (ArrayIndexOutOfBoundsException e1) {
                    // Can sometimes happen when getX() and getY() is called
                    AppLog.errorWithCause("PurePhotoView", e1, "doubleTap");
                }
                // True consumes the double tap, even when the zoom was skipped after the caught
                // exception.
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }
}

/*
 * Turns touch events into Path strokes and redraws all of them on each onDraw with one shared
 * Paint. A down starts a new path and adds it to the list, each move extends it with a quadratic
 * curve, and an up ends it with a straight segment to the point where the finger lifts. lastX and
 * lastY carry the previous touch sample from one event to the next.
 */
package seltatra.com.lanrovia.imageeditor.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's drawing layer over the image: every finger stroke becomes a red line, 6dp wide with
 * round ends, kept until the view goes. Drawing this view onto another canvas draws the strokes
 * there too.
 */
public class BrushDrawingView extends View
{
    /**
     * Every stroke started, in drawing order; nothing removes them, so later strokes paint over
     * earlier ones.
     */
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The path the current gesture adds to; it is already in strokes, so each addition shows on
     * the next draw.
     */
    private Path stroke;
    private float lastX;
    private float lastY;

    public BrushDrawingView(Context context) {
        super(context);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 6dp is turned into pixels for this screen, so the line looks the same width on any
        // screen density.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : strokes) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new Path();
                stroke.moveTo(x, y);
                strokes.add(stroke);
                break;
            // Example: the previous sample (0,0) and the current one (10,4) give the control point
            // (0,0) and the end point (5,2), halfway between the samples.
            case MotionEvent.ACTION_MOVE:
                // A curve through the midpoints smooths the line between touch samples.
                stroke.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                // The final segment reaches the exact lift point, which the midpoint curves alone
                // stop short of.
                stroke.lineTo(x, y);
                break;
            default:
                // Other actions are consumed, but they neither change the path nor move the last
                // sample.
                return true;
        }
        // Saved after each action that draws, so the next move curves from this sample.
        lastX = x;
        lastY = y;
        // Asks for a redraw, so onDraw repaints every stroke.
        invalidate();
        return true;
    }
}

/*
 * Draws a freehand stroke as a chain of cubic Bezier curves over the stored points. Each curve
 * uses four consecutive points, and the next curve starts at the last of them; mCurrentPos tracks
 * this, so touch moves draw only newly completed curves. On release, the list is padded with
 * copies of the last point to finish the final curve, and draw restarts from the first point to
 * repaint the whole stroke.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.melvoza.nowsoku.utils.DLog;

public final class PencilElement extends DrawElement {
    private static final int MIN_NUM_POINTS = 4;
    private static final String TAG = PencilElement.class.getSimpleName();
    private int mCurrentPos;


    public PencilElement(float size, int color, PointF start) {
        super(size, color, start);
    }

    @Override
    public void draw(Canvas canvas) {
        mCurrentPos = 0;
        drawFromCurrentPos(canvas);
    }


    @Override
    public void onTouchMove(Canvas canvas, PointF point) {
        drawFromCurrentPos(canvas);
    }


    @Override
    public void onTouchUp(Canvas canvas, PointF point) {
        final CopyOnWriteArrayList<PointF> points = getPoints();
        // mod counts the points past the last complete curve's end, modulo 3; e.g. 9 points from
        // position 0 give 8 % 3 = 2, so one copy is added, making 10 points and three full curves.
        final int mod = (points.size() - mCurrentPos - 1) % 3;
        if (mod != 0) {
            final PointF lastPoint = points.get(points.size() - 1);
            for (int i = 0; i < MIN_NUM_POINTS - mod - 1; ++i) {
                points.add(lastPoint);
            }
        }
        drawFromCurrentPos(canvas);
    }


    private void drawFromCurrentPos(Canvas canvas) {
        final CopyOnWriteArrayList<PointF> points = getPoints();
        // Needs four pending points. Each segment consumes points pos..pos+3 and
        // advances by 3, so a segment's end point is the next one's start.
        while ((points.size() - mCurrentPos) >= MIN_NUM_POINTS) {
            final PointF pointA = points.get(mCurrentPos);
            final PointF pointB = points.get(mCurrentPos + 1);
            final PointF pointC = points.get(mCurrentPos + 2);
            final PointF pointD = points.get(mCurrentPos + 3);
            if(bezier(canvas, pointA, pointB, pointC, pointD)) {
                mCurrentPos += 3;
            }
        }
    }


    private boolean bezier(Canvas canvas, PointF A, PointF B, PointF C, PointF D){
        try {
            final Path path = new Path();
            path.moveTo(A.x, A.y);
            path.cubicTo(B.x, B.y, C.x, C.y, D.x, D.y);
            canvas.drawPath(path, getPaint());
            path.close();
            // The end circles at A and D round off the joins between consecutive curves.
            drawEdge(canvas, A);
            drawEdge(canvas, D);
            return true;
        } catch (Exception e) {
            DLog.critical(TAG, e.getMessage());
        }
        return false;
    }
}

/*
 * Base for drawable elements: holds the stroke paint, a derived fill paint for round end dots, and
 * the touch points that subclasses add and draw. Subclasses implement draw for a full redraw, and
 * onTouchMove and onTouchUp for drawing while a touch is in progress.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("UnusedDeclaration")
public abstract class DrawElement {
    private static final float MIN_LINE_SIZE = 3f;
    private final Paint                     mPaint = new Paint();
    /**
     * A copy-on-write list, so iterating it while points are being added sees a snapshot and does
     * not throw.
     */
    private final CopyOnWriteArrayList<PointF> mPoints = new CopyOnWriteArrayList<PointF>();
    private final float                     mEdgeRadius;
    private final Paint                     mPaintEdge;


    public DrawElement(float size, int color, PointF point) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);
        // Widths are clamped to at least 3; e.g. size 1 gives a 3-pixel stroke and an edge radius
        // of 1.5.
        if (size > MIN_LINE_SIZE) {
            mPaint.setStrokeWidth(size);
        } else {
            mPaint.setStrokeWidth(MIN_LINE_SIZE);
        }
        mPaintEdge = new Paint(mPaint);
        mPaintEdge.setStrokeWidth(1f);
        mPaintEdge.setStyle(Paint.Style.FILL);
        mEdgeRadius = mPaint.getStrokeWidth() / 2;
        // add can be overridden, so a subclass's add runs here before that subclass's own fields
        // are set.
        add(point);
    }


    public abstract void draw(Canvas canvas);
    public abstract void onTouchMove(Canvas canvas, PointF point);
    public abstract void onTouchUp(Canvas canvas, PointF point);


    protected final Paint getPaint() {
        return mPaint;
    }


    protected final CopyOnWriteArrayList<PointF> getPoints() {
        return mPoints;
    }


    protected final PointF getLastPoint() {
        return mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
    }


    public void add(PointF point) {
        if (point != null) {
            mPoints.add(point);
        }
    }


    protected final void drawEdge(Canvas canvas, PointF point) {
        canvas.drawCircle(point.x, point.y, mEdgeRadius, mPaintEdge);
    }
}

/*
 * Shapes defined by two points: the first stored point is the start, and onTouchUp stores the
 * release point as the second. During a move, the shape is drawn to the current point without
 * storing that point.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.PointF;

public abstract class FigureElement extends DrawElement {
    public FigureElement(float size, int color, PointF start) {
        super(size, color, start);
    }


    protected abstract void drawFigure(Canvas canvas, PointF start, PointF stop);


    @Override
    public void draw(Canvas canvas) {
        // Needs the start point plus the one added by onTouchUp.
        final PointF start = getPoints().get(0);
        final PointF stop = getPoints().get(1);
        drawFigure(canvas, start, stop);
    }

    @Override
    public void onTouchMove(Canvas canvas, PointF point) {
        final PointF start = getPoints().get(0);
        drawFigure(canvas, start, point);
    }

    @Override
    public void onTouchUp(Canvas canvas, PointF point) {
        add(point);
        draw(canvas);
    }
}

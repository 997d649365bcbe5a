/*
 * Draws the outline of the oval that fits inside the rectangle spanned by the start and stop
 * points.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public class OvalElement extends FigureElement {
    public OvalElement(float size, int color, PointF start) {
        super(size, color, start);
    }


    @Override
    protected void drawFigure(Canvas canvas, PointF start, PointF stop) {
        // The points are passed as given, without the ordering that RectElement applies.
        canvas.drawOval(new RectF(start.x, start.y, stop.x, stop.y), getPaint());
    }
}

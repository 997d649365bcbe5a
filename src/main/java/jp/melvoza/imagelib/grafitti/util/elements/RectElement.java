/*
 * Draws a rectangle outline between the start and stop points, with corners rounded by a radius
 * equal to the stroke width.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class RectElement extends FigureElement {
    public RectElement(float size, int color, PointF start) {
        super(size, color, start);
    }


    @Override
    protected void drawFigure(Canvas canvas, PointF start, PointF stop) {
        // Orders the coordinates so a drag in any direction gives a valid rectangle; e.g. start
        // (50, 80) and stop (10, 20) give left 10, top 20, right 50, bottom 80.
        final float left = Math.min(start.x, stop.x);
        final float top = Math.min(start.y, stop.y);
        final float right = Math.max(start.x, stop.x);
        final float bottom = Math.max(start.y, stop.y);

        final Paint paint = getPaint();
        canvas.drawRoundRect(new RectF(left, top, right, bottom),
                paint.getStrokeWidth(),
                paint.getStrokeWidth(),
                paint);
    }
}

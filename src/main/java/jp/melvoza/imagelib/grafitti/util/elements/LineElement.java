/*
 * Draws a straight stroke between the two figure points, with filled circles at both ends so the
 * line ends look rounded.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.PointF;

public class LineElement extends FigureElement {
    public LineElement(float size, int color, PointF start) {
        super(size, color, start);
    }


    @Override
    protected void drawFigure(Canvas canvas, PointF start, PointF stop) {
        canvas.drawLine(start.x, start.y, stop.x, stop.y, getPaint());
        drawEdge(canvas, start);
        drawEdge(canvas, stop);
    }
}

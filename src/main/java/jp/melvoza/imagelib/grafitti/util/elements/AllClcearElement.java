/*
 * An element that draws nothing and ignores every touch; it holds no points, because the null
 * point passed to the base constructor is not stored.
 */
package jp.melvoza.imagelib.grafitti.util.elements;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

public class AllClcearElement extends DrawElement {
    public AllClcearElement() {
        super(1.0f, Color.BLACK, null);
    }

    @Override
    public void draw(Canvas canvas) {
        //NOP
    }

    @Override
    public void onTouchMove(Canvas canvas, PointF point) {
        //NOP
    }

    @Override
    public void onTouchUp(Canvas canvas, PointF point) {
        //NOP
    }
}

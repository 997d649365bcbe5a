/*
 * Draws a bitmap stamp centred on each kept point of a stroke. The constructor fixes the size,
 * angle, mirroring and minimum spacing, and add drops points too close to the last kept one.
 * onTouchMove and onTouchUp draw only points not drawn yet, using mCurrentPos, while draw repaints
 * every point. The stamp bitmap is built on first use and recycled after draw and onTouchUp, so
 * each later pass decodes it again.
 */
package jp.melvoza.imagelib.grafitti.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.List;

import jp.melvoza.imagelib.grafitti.R;
import jp.melvoza.imagelib.grafitti.util.elements.DrawElement;

public class StampElement extends DrawElement {
    private final Application mApp;
    private final int mStampIndex;
    private final int mSize;
    private final int mDegrees;
    private final boolean mMirror;
    private final float mDistance;
    /**
     * Null until createStamp builds it, and null again after destroyStamp recycles it.
     */
    private Bitmap mStamp;
    /**
     * Index of the first point the touch handlers have not drawn yet; draw leaves it unchanged.
     */
    private int mCurrentPos;


    public StampElement(Context context, int index, int size, float sizeWeight, int degrees, boolean mirror, PointF point) {
        super(1f, Color.BLACK, point);
        // Holding the application context for createStamp does not keep any one Activity alive.
        mApp = (Application) context.getApplicationContext();
        mStampIndex = index;
        mDegrees    = degrees;
        mMirror     = mirror;
        // Only multiples of 90 degrees get the weight scaling. For other angles, size is used as
        // is in pixels. Example: size 20 at weight 2 gives 40 px at 0 or 90 degrees, but 20 px at
        // 45 degrees.
        if (degrees % 90 == 0) {
            final float scaledSize = (size * sizeWeight);
            // Scaled sizes under one pixel are clamped to 1; e.g. size 1 at weight 0.5 gives 0.5,
            // which is stored as 1.
            if (scaledSize < 1f) {
                mSize = 1;
            } else {
                mSize = (int)scaledSize;
            }
        } else {
            mSize = size;
        }
        // Minimum spacing between stamps, in the same units as size. Example: mSize 40 at weight
        // 2 gives 20; mSize 20 gives 10.
        mDistance = (mSize / sizeWeight);
    }


    @Override
    public void add(PointF point) {
        final PointF last = getLastPoint();
        if (last == null) {
            super.add(point);
        } else {
            final float x = Math.abs(last.x - point.x);
            final float y = Math.abs(last.y - point.y);
            // A point is kept when it is at least mDistance from the last kept point on either
            // axis; with mDistance 10, a move of (3, 12) is kept and a move of (9, 9) is dropped.
            if ( !(x < mDistance && y < mDistance) ) {
                super.add(point);
            }
        }
    }


    @Override
    public void draw(Canvas canvas) {
        for (PointF p : getPoints()) {
            drawStamp(canvas, p);
        }
        destroyStamp();
    }


    @Override
    public void onTouchMove(Canvas canvas, PointF point) {
        drawStampFromCurrentPosition(canvas);
    }


    @Override
    public void onTouchUp(Canvas canvas, PointF point) {
        drawStampFromCurrentPosition(canvas);
        destroyStamp();
    }


    private void drawStampFromCurrentPosition(Canvas canvas) {
        final List<PointF> points = getPoints();
        // Advances mCurrentPos past each drawn point, so repeated moves never paint the same point
        // twice.
        while (points.size() > mCurrentPos) {
            final PointF point = points.get(mCurrentPos);
            drawStamp(canvas, point);
            ++mCurrentPos;
        }
    }


    private void drawStamp(Canvas canvas, PointF point) {
        createStamp();
        // Subtracting half the bitmap size puts the stamp's centre on the point; the int division
        // drops half a pixel for odd sizes.
        final float x = point.x - (mStamp.getWidth() / 2);
        final float y = point.y - (mStamp.getHeight() / 2);
        canvas.drawBitmap(mStamp, x, y, getPaint());
    }


    private void createStamp() {
        if (mStamp == null) {
            // The drawable id is the first stamp's id plus the index, so the stamp resources need
            // consecutive ids.
            Bitmap source = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.grafitti_stamp_001 + mStampIndex);
            if (mMirror) {
                // 左右反転してから回転する(選択ダイアログのプレビューと同じ順)
                final Matrix matrix = new Matrix();
                matrix.setScale(-1, 1);
                final Bitmap mirrored = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                source.recycle();
                source = mirrored;
            }
            Bitmap rotated = BitmapUtil.rotate(source, mDegrees);
            // Rotation comes before resizing to a square bitmap of mSize by mSize.
            mStamp = BitmapUtil.resize(rotated, mSize, mSize);
            source.recycle();
            rotated.recycle();
        }
    }


    private void destroyStamp() {
        if (mStamp != null) {
            mStamp.recycle();
            mStamp= null;
        }
    }
}

/*
 * Recursive walk over a view tree. The public entry starts at the activity's content root, and the
 * private overload visits each view depth-first, unhooking its image and background drawables
 * before descending into its children.
 */
package jp.melvoza.framework.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ActivityUtil {

    /**
     * Releases the drawables and their callbacks in the activity's view tree, so that its bitmaps
     * can be collected.
     */
    public static void cleanupView(Activity activity) {
        cleanupView(activity.findViewById(android.R.id.content));
    }

    private static void cleanupView(View view) {
        // findViewById gives null when no content view exists, and then the walk simply ends.
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            releaseDrawable(imageView.getDrawable());
            imageView.setImageDrawable(null);
        }
        releaseDrawable(view.getBackground());
        // Runs for every view, ImageView or not, since any view may carry a background drawable.
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }

    private static void releaseDrawable(Drawable drawable) {
        if (drawable != null) {
            // Clearing the callback breaks the drawable's reference back to its view. A drawable
            // cached or shared elsewhere then no longer keeps the view and its activity alive.
            drawable.setCallback(null);
        }
    }
}

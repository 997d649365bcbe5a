/*
 * Lets registered listeners veto touch interception. If any listener returns false for an event,
 * the touch stays with the child and is not taken for scrolling. Only when every listener agrees
 * does ScrollView's own logic decide. Listeners are asked in the order they were added and are
 * never removed.
 */
package jp.melvoza.nowsoku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 子Viewがタッチを使う場合にスクロールしないScrollViewです。
 */
public class PostScrollView extends ScrollView {

    /**
     * タッチを横取りしてよい場合にtrueを返すリスナーです。
     */
    public interface OnIntereceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    private final List<OnIntereceptTouchEventListener> mListeners = new ArrayList<OnIntereceptTouchEventListener>();

    public PostScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnIntereceptTouchEventListener(OnIntereceptTouchEventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A listener that keeps the touch for its own view leaves it to the child.
        for (OnIntereceptTouchEventListener listener : mListeners) {
            if (!listener.onInterceptTouchEvent(ev)) {
                // Stops at the first veto; later listeners are not asked about this event.
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}

/*
 * Small working replacement for the pull-to-refresh library (com.handmark.pulltorefresh), which
 * no registry serves: a vertical layout with a header over the refreshable view. Pulling down
 * past the header's height while the view is ready for it calls onRefresh; onRefreshComplete
 * hides the header again.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float PULL_DISTANCE_DP = 60;

    private final Mode mMode;
    private final T mRefreshableView;
    private final TextView mHeader;
    private final int mTouchSlop;
    private final float mPullDistance;
    private OnRefreshListener<T> mOnRefreshListener;
    private float mDownY;
    private boolean mPulling;
    private boolean mRefreshing;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_DOWN_TO_REFRESH);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
        super(context, attrs);
        mMode = mode;
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setVisibility(GONE);
        addView(mHeader, LayoutParams.MATCH_PARENT, (int) mPullDistance);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mPulling = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mPulling = canPull(event);
        }
        return mPulling;
    }

    /** Takes over a gesture that its view left, or one taken from the view by a pull. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distance = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                return !mRefreshing && isReadyForPullDown();
            case MotionEvent.ACTION_MOVE:
                mPulling = mPulling || canPull(event);
                if (mPulling) {
                    mHeader.setVisibility(VISIBLE);
                    mHeader.setText(distance >= mPullDistance ? "離して更新" : "引っ張って更新");
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPulling && distance >= mPullDistance) {
                    mRefreshing = true;
                    mHeader.setText("更新中…");
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh(this);
                    }
                } else {
                    mHeader.setVisibility(GONE);
                }
                mPulling = false;
                return true;
            default:
                mPulling = false;
                mHeader.setVisibility(GONE);
                return true;
        }
    }

    /**
     * Only downward pulls are ever detected: PULL_UP_TO_REFRESH never pulls, BOTH acts as
     * pull-down and isReadyForPullUp is never called, unlike the library, which in those modes
     * also refreshes when the view is pulled up from its end.
     */
    private boolean canPull(MotionEvent event) {
        return !mRefreshing && mMode != Mode.PULL_UP_TO_REFRESH && isReadyForPullDown()
                && event.getY() - mDownY > mTouchSlop;
    }
}

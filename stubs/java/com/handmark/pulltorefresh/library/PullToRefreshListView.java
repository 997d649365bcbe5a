/*
 * Small working replacement for the pull-to-refresh library's list (see PullToRefreshBase): a
 * ListView that is ready for a pull while its first row is at the top.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= 0);
    }

    @Override
    protected boolean isReadyForPullUp() {
        // Always false here, whereas the library checks that the list's end is shown.
        return false;
    }

    /** The stand-in shows no indicator, so this has nothing to switch. */
    public void setShowIndicator(boolean showIndicator) {
    }
}

/*
 * Horizontal tab bar whose children are inflated tab views of equal width. addTab fixes each tab's
 * index when it is created. Clicking a tab selects it and reports that index with clicked true to
 * the single listener. focusCurrentTab only updates selected states, so code can switch tabs
 * without a callback. Tabs must not be removed or reordered, because the stored indexes would then
 * differ from child positions.
 */
package jp.melvoza.nowsoku.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.melvoza.nowsoku.R;

/**
 * タブを横に並べるレイアウト. i番目の子Viewがi番目のタブ.
 */
public class TabLayout extends LinearLayout {

	/**
	 * タブがクリックされた時に呼ばれるリスナー.
	 */
	public static interface OnTabSelectionChanged {
		void onTabSelectionChanged(int tabIndex, boolean clicked);
	}

	private OnTabSelectionChanged mListener;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabSelectionListener(OnTabSelectionChanged listener) {
		mListener = listener;
	}

	/**
	 * タブを追加する.
	 */
	public void addTab(int iconResId, int backgroundResId) {
		// Read before addView, so it equals the new tab's position.
		final int index = getChildCount();
		View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_home, this, false);
		((ImageView) tab.findViewById(R.id.tab_home_img_tab)).setImageResource(iconResId);
		tab.setBackgroundResource(backgroundResId);
		// The count badge starts hidden.
		tab.findViewById(R.id.tab_home_txt_number).setVisibility(View.GONE);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is updated before the listener runs, so the listener sees the new
				// state.
				focusCurrentTab(index);
				if (mListener != null) {
					mListener.onTabSelectionChanged(index, true);
				}
			}
		});
		// Zero width with weight 1 splits the bar evenly among the tabs.
		addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * 指定のタブを選択状態にする. リスナーは呼ばない.
	 */
	public void focusCurrentTab(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}
}

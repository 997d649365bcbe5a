/*
 * Base activity that gives each of five tabs its own back stack of fragment tags, so that every
 * tab keeps and unwinds its own navigation. A push adds a fragment to the layout set by
 * setFragmentLayoutId and hides the one below it. A pop removes the top fragment and shows the one
 * below; the back key pops the current tab until nothing lies below the top, and then falls
 * through to default handling. Reselecting the active tab, or opening a tab with an empty stack,
 * rebuilds that tab from createRootFragment, which subclasses supply. A handler defers tab
 * reselection after a restore and runs a pass that hides each visible fragment other than the
 * current one.
 */
package jp.melvoza.nowsoku.tab;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import jp.melvoza.nowsoku.activity.AbstractFragmentActivity;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.FragmentUtil;
import jp.melvoza.nowsoku.utils.SoftInputUtil;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;

/**
 * TabStack (サブFragmentを持ち、ＴＡＢ毎に戻れる） Activity.
 * 派生クラスのActivityで用いる。
 * 
 */
public abstract class TabStackActivity extends AbstractFragmentActivity implements TabLayout.OnTabSelectionChanged {
	/** コンポーネントタブ（フラグメント）の数 */
	private static final int TAB_COUNT = 5;
	/** ログタグ */
	private static final String TAG = TabStackActivity.class.getSimpleName();
	/** デバッグログ */
	public static final boolean DEBUG = false;

	/** ＴＡＢ選択 (渡されるargument1 : ＴＡＢ位置) */
	private static final int MSG_SELECT_TAB = 1;
	/** Fragmentの可視性をチェックする. */
	private static final int MSG_CHECK_FRAGMENT_VISIBILITY = 2;

	/** ハンドラ */
	private TabStackActivityHandler mHandler;
	/** 現在どのTAB(Fragment)が選択表示されているか  */
	private int mCurrentTab;
	/** Fragmentを表示する親レイアウトID */
	private int mFragmentLayoutId;
	/** タブレイアウト */
	private TabLayout mTabView;
	/** TAB（Fragment)毎にスタックを作って管理する */
	private final List<Stack<String>> mTagStack = new ArrayList<Stack<String>>(TAB_COUNT);
	/** 最初のリソース作成か否か(TABの初期状態を設定するためのフラグ) */
	private boolean mIsFirst = true;
	/** 現在表示されているFragmentのタグ */
	private String mCurrentFragmentTag;

	/**
	 * The five stacks must exist before onRestoreInstanceState fills them, and Android calls that
	 * method after onCreate.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new TabStackActivityHandler(this);
		for (int i = 0; i < TAB_COUNT; i++) {
			mTagStack.add(new Stack<String>());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 初回のみ先頭タブにフォーカスする
		if (mIsFirst) {
			mTabView.focusCurrentTab(0);
			mIsFirst = false;
		}

	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DLog.d(TAG, "onRestoreInstanceState");

		// Keys tag_stack0 to tag_stack4 match onSaveInstanceState; the saved tags are appended to
		// the empty stacks made in onCreate.
		for (int i = 0; i < TAB_COUNT; i++) {
			@SuppressWarnings("unchecked")
			Collection<String> stack = (Collection<String>)savedInstanceState.getSerializable("tag_stack" + i);
			mTagStack.get(i).addAll(stack);
		}
		mCurrentFragmentTag = savedInstanceState.getString("current_fragment_tag");
		int currentTab = savedInstanceState.getInt("current_tab");
		// The saved tab is reselected through the handler without a reset to root, so its stack
		// top is shown again on a later message-loop pass.
		final Message msg = mHandler.obtainMessage(MSG_SELECT_TAB, currentTab, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		for (int i = 0; i < TAB_COUNT; i++) {
			// Stack is a Vector and therefore Serializable, which lets each stack go into the
			// Bundle whole.
			outState.putSerializable("tag_stack" + i,  mTagStack.get(i));
		}
		outState.putInt("current_tab", mCurrentTab);
		outState.putString("current_fragment_tag", mCurrentFragmentTag);
		super.onSaveInstanceState(outState);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// バックキーの時にポップ処理が行えたならばそのTab毎のPopを実行する
			if (keyCode == KeyEvent.KEYCODE_BACK && popTab()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTabSelectionChanged(int tabIndex, boolean clicked) {
		// 現在のタブと同じタブがクリックされた場合は一番根元のFragmentまでPopして戻す
		if (mCurrentTab == tabIndex && clicked) {
			// Tapping the active tab unwinds it to a fresh root, and changeTab below then shows
			// that root and calls its onTabSelected. Example: with tab 2 current, a tap on 2 runs
			// allPopTab(2) and then changeTab(2) on a stack of size 1.
			allPopTab(tabIndex);
		}

		mCurrentTab = tabIndex;

		// A change that is not a click, as from focusTab, only records the index and leaves the
		// fragments as they are.
		if (clicked) {
			changeTab(mCurrentTab);
		}
	}

	/**
	 * コンテントを表示するFragmentの親レイアウトIDを設定する
	 * 
	 * @param resourceId コンテントを表示するFragmentの親レイアウトID
	 */
	protected void setFragmentLayoutId(final int resourceId) {
		mFragmentLayoutId = resourceId;
	}

	/**
	 * タブレイアウトの設定
	 *
	 * @param id 設定したいタブレイアウトのID
	 */
	protected void setTabLayoutId(final int id) {
		mTabView = (TabLayout)findViewById(id);
		mTabView.setTabSelectionListener(this);
	}

	// タブ操作

	/**
	 * Fragmentの切り替え
	 * 
	 * @param position Tabの位置
	 */
	protected void changeTab(final int position) {
		DLog.d(TAG, "changeTab");

		// タブにFragmentが無い場合はルートFragmentを追加する
		if (size(position) < 1) {
			// allPopTab both clears the stack and adds the root, so an empty stack ends up holding
			// exactly one tag.
			allPopTab(position);
		}
		else {
			final FragmentManager manager = getSupportFragmentManager();
			final FragmentTransaction ft = manager.beginTransaction();
			final String tag = peek(position);
			final Fragment fragment = manager.findFragmentByTag(tag);
			// mCurrentFragmentTag is kept only when FragmentUtil.show reports success; otherwise
			// it is cleared, and the visibility pass then hides nothing.
			if (FragmentUtil.show(ft, fragment, tag)) {
				mCurrentFragmentTag = tag;
			}
			else {
				mCurrentFragmentTag = null;
			}

			if (fragment instanceof TabFragmentInterface) {
				TabFragmentInterface fg = (TabFragmentInterface) fragment;
				fg.onTabSelected();
			}
			// commitAllowingStateLoss lets the switch run even after onSaveInstanceState without
			// throwing.
			ft.commitAllowingStateLoss();
			checkFragmentVisibility();
			SoftInputUtil.hideSoftInput(mTabView);
		}

	}

	/**
	 * 現在表示されているTABにFragmentを追加
	 *
	 * @param fg 表示Fragment
	 * @param isAnimation trueの場合アニメーションありで遷移する / falseの場合アニメーションなしで遷移する
	 */
	public void pushTab(final Fragment fg, boolean isAnimation) {
		pushTab(mCurrentTab, fg, isAnimation);
	}

	public boolean popTab() {
	    return popTab(mCurrentTab);
	}

	/**
	 * 指定したタブにFragment追加 and Fragment切り替え
	 * 
	 * @param position ＴＡＢの位置
	 * @param fragment 新しく管理するFragment
	 */
	protected final void addTab(int position, Fragment fragment) {
		// The fragment's toString serves as its tag, both in the FragmentManager and on the tab
		// stack.
		final String tag = fragment.toString();
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();
		ft.add(mFragmentLayoutId, fragment, tag);
		push(position, tag);
		ft.commitAllowingStateLoss();

		mCurrentFragmentTag = tag;

		checkFragmentVisibility();
	}

	/**
	 * Fragmentの切り替え
	 * 
	 * @param position Tabの位置
	 * @param fragment 新しく管理するFragment
	 * @param isAnimation Animationの有無
	 */
	protected void pushTab(int position, Fragment fragment, boolean isAnimation) {
		pushTab(position, fragment, fragment.toString(), isAnimation);
	}

	/**
	 * Fragmentの切り替え
	 * 
	 * @param position Tabの位置
	 * @param fragment 新しく管理するFragment
	 * @param tag Fragmentタグ
	 * @param isAnimation Animationの有無
	 */
	protected void pushTab(int position, Fragment fragment, String tag, boolean isAnimation) {
		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();
		// Fade animations are set only below KitKat; on newer versions the switch has no custom
		// animation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		// The current top must be read before push, since afterwards peek would return the new
		// tag.
		final String currentTag = peek(position);
		push(position, tag);
		if (currentTag != null) {
			Fragment current = manager.findFragmentByTag(currentTag);
			FragmentUtil.hide(ft, current, currentTag);
		}
		ft.add(mFragmentLayoutId, fragment, tag);

		mCurrentFragmentTag = tag;
		// Unlike addTab and popTab, this method posts no visibility check.
		ft.commitAllowingStateLoss();
	}

	protected boolean popTab(int position) {
		DLog.d(TAG, "popTab");
		// 現在のスタックをpopする
		final String currentTag = pop(position);
		// 一つ前のスタックを取得(popした後に行う必要がある)
		final String nextTag = peek(position);

		if (nextTag == null) {
			//次に遷移する管理しているフラグメントが無かった場合はバックキーを直接実行する
			return false;
		}
		else {
			final FragmentManager manager = getSupportFragmentManager();
			final FragmentTransaction ft = manager.beginTransaction();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			final Fragment fragment = manager.findFragmentByTag(nextTag);
			final Fragment current = manager.findFragmentByTag(currentTag);
			// Show and remove go into one transaction, so the previous fragment appears in the
			// same commit that removes the top.
			FragmentUtil.show(ft, fragment, nextTag);
			FragmentUtil.remove(ft, current, currentTag);
			ft.commitAllowingStateLoss();

			mCurrentFragmentTag = nextTag;

			if (fragment instanceof TabFragmentInterface) {
			    ((TabFragmentInterface) fragment).onTabSelected();
			}

			checkFragmentVisibility();
			SoftInputUtil.hideSoftInput(mTabView);
		}

		return true;
	}

	protected void callTabSelected() {
		callTabSelected(mCurrentTab);
	}

	/**
	 * Notifies only the top fragment of the given tab, and only if that fragment implements
	 * TabFragmentInterface.
	 */
	protected void callTabSelected(final int position) {
		final FragmentManager manager = getSupportFragmentManager();
		final String currentTag = peek(position);
		final Fragment fragment = manager.findFragmentByTag(currentTag);
		if (fragment instanceof TabFragmentInterface) {
		    ((TabFragmentInterface) fragment).onTabSelected();
		}
	}

	protected Fragment getCurrentTabFragment() {
		final FragmentManager manager = getSupportFragmentManager();
		final String currentTag = peek(mCurrentTab);
		return manager.findFragmentByTag(currentTag);
	}

	/**
	 * TABのスタックを全てPOPし、ルートFragmentを追加する。
	 * 
	 * @param position ＴＡＢのインデックス
	 * @return 常にtrue
	 */
	protected final boolean allPopTab(final int position) {
		DLog.d(TAG,"allPopTab");

		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();

		// All tags are popped and their fragments removed in one transaction, which is committed
		// before addTab adds the root in a second transaction.
		while (size(position) > 0) {
			String currentTag = pop(position);
			Fragment current = manager.findFragmentByTag(currentTag);
			FragmentUtil.remove(ft, current, currentTag);
		}
		ft.commitAllowingStateLoss();
		final Fragment fragment = createRootFragment(position);
		addTab(position, fragment);

		mCurrentFragmentTag = fragment.getTag();

		checkFragmentVisibility();
		return true;
	}

	/**
	 * スタックに積まれているFragmentを全て削除する。
	 */
	protected void removeAll() {
		// Focus moves to tab 0 first; no roots are added, so each emptied tab gets its root when
		// changeTab next finds its stack empty.
		mTabView.focusCurrentTab(0);

		final FragmentManager manager = getSupportFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();
		for (int i = 0; i < TAB_COUNT; i++) {
			while (size(i) > 0) {
				String currentTag = pop(i);
				Fragment current = manager.findFragmentByTag(currentTag);
				FragmentUtil.remove(ft, current, currentTag);
			}
		}
		ft.commitAllowingStateLoss();

		mCurrentFragmentTag = null;
	}

	/**
	 * パラメータで渡された位置のＴＡＢスタックに新しくタグをプッシュする。
	 * 
	 * @param position ＴＡＢスタック位置
	 * @param tag       タグ
	 */
	protected void push(int position, String tag) {
		mTagStack.get(position).push(tag);
	}

	/**
	 * 
	 * @param position ＴＡＢスタック位置
	 * @return stackの先頭タグ(値を返すと同時に削除する)
	 */
	protected String pop(int position) {
		// Returns null instead of throwing on an empty stack; popTab relies on the null from peek
		// to detect the bottom.
		return (mTagStack.get(position).isEmpty()) ? null : mTagStack.get(position).pop();
	}

	/**
	 * 
	 * @param position ＴＡＢスタック位置
	 * @return stackの先頭タグ(値を返す、削除は行われない)
	 */
	protected String peek(int position) {
		return (mTagStack.get(position).isEmpty()) ? null : mTagStack.get(position).peek();
	}

	/**
	 * 
	 * @param position ＴＡＢスタック位置
	 * @return 指定Tabに紐づくスタックのサイズ
	 */
	protected int size(int position) {
		return mTagStack.get(position).size();
	}

	/**
	 * TABを設定
	 * @param tabIconId ＴＡＢアイコンID
	 * @param tabBackgroundId TABの背景ID
	 */
	protected void addTabView(int tabIconId, int tabBackgroundId) {
		mTabView.addTab(tabIconId, tabBackgroundId);
	}

	/**
	 * 
	 * @param index ＴＡＢ位置
	 * @return TabViewに紐づくＴＡＢ(View)
	 */
	protected View getTab(int index) {
		return mTabView.getChildAt(index);
	}

	/**
	 * 指定タブのルートFragmentを生成する。
	 * 
	 * @param position ＴＡＢのポジション
	 * @return Fragment 初回表示のRootFragment
	 */
	protected abstract Fragment createRootFragment(int position);
	
	/**
	 * 指定したTABを選択して表示する。
	 *
	 * @param position ＴＡＢのポジション
	 * @param doCallback trueの場合、選択したTABのスタックをルートまで戻す
	 */
	public final void selectTab(final int position, boolean doCallback) {
		// With doCallback true, mCurrentTab is set first, so onTabSelectionChanged sees the same
		// tab clicked and unwinds it to root. Example: selectTab(3, true) resets tab 3 and shows
		// its root, while selectTab(3, false) shows tab 3's current top.
		if (doCallback) {
			mCurrentTab = position;
		}

		mTabView.focusCurrentTab(position);
		if (doCallback) {
			onTabSelectionChanged(position, true);
		} else {
			mCurrentTab = position;
			changeTab(position);
		}
	}

	public final void focusTab(int position) {
		mTabView.focusCurrentTab(position);
		// clicked is false, so only mCurrentTab changes and no fragment is shown or hidden.
		onTabSelectionChanged(position, false);
	}

	public final int getTabIndex(final String tag) {
		// Returns the first tab whose stack holds the tag, or -1 if no stack does.
		for (int i = 0; i < TAB_COUNT; i++) {
			if (mTagStack.get(i).contains(tag)) {
				return i;
			}
		}
		return -1;
	}

	protected final void checkFragmentVisibility() {
		// Posted to the handler rather than run inline, so the check happens on a later
		// message-loop pass after the caller returns.
		mHandler.sendEmptyMessage(MSG_CHECK_FRAGMENT_VISIBILITY);
	}

	/**
	 * Activity内の全タブのFragmentの表示状態を確認し、現在のFragment以外で
	 * 表示されているFragmentを非表示にする。
	 */
	private void onMsgCheckFragmentVisibility() {

	    final FragmentManager fm = getSupportFragmentManager();
	    final FragmentTransaction ft = fm.beginTransaction();

		for (int i = 0; i < TAB_COUNT; i++) {
			final Stack<String> stack = mTagStack.get(i);

			for (String tag : stack) {
				final Fragment frag = fm.findFragmentByTag(tag);
				if (frag == null) {
					continue;
				}

				// 現在のFragment以外が表示されている場合は非表示にする
				if (frag.isVisible()
				        && mCurrentFragmentTag != null
				        && ! mCurrentFragmentTag.equals(frag.getTag())) {
				    FragmentUtil.hide(ft, frag, tag);
				    DLog.d(TAG, "fragment (%s) is visible.", tag);
				}
			}
		}

		ft.commitAllowingStateLoss();
	}

	public final void dumpTagStack() {
	}

	/**
	 * ハンドラ
	 * TAB選択とFragmentの可視性チェックのメッセージを処理する。
	 */
	private static final class TabStackActivityHandler extends WeakReferenceHandler<TabStackActivity> {

	    public TabStackActivityHandler(TabStackActivity ref) {
	        super(ref);
	    }

        @Override
        protected void handleMessage(final TabStackActivity ref, final Message msg) {
            // MSG_SELECT_TAB carries the position in arg1 and selects the tab without a reset to
            // root; unknown codes are only logged.
            switch (msg.what) {
            case MSG_SELECT_TAB:
                ref.selectTab(msg.arg1, false);
                break;
            case MSG_CHECK_FRAGMENT_VISIBILITY:
                ref.onMsgCheckFragmentVisibility();
                break;
            default:
                DLog.critical(TAG, "illegal message : %d", msg.what);
                break;
            }
        }
	}
}

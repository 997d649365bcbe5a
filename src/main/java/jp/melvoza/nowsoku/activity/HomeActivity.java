/*
 * Home screen built on TabStackActivity, with five tabs whose root fragments come from
 * createRootFragment, mostly web pages. onCreate builds the tab bar, syncs the cookie, selects the
 * first tab on a fresh start, checks the app version and registers for push. While the screen is
 * resumed, a Handler runnable reloads the notice counts and reschedules itself at the interval
 * stored in SharedPreferences. Login and logout callbacks rebuild the tabs, register push again
 * and refresh the comment badge. Tab switches can also come from WebActivity results or nowsokuApi
 * changeTab links, both mapped through NowsokuApiLogic.tabIdToIndex.
 */
package jp.melvoza.nowsoku.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.db.SharedPreferencesHelper;
import jp.melvoza.nowsoku.dialog.AlertDialogFragment;
import jp.melvoza.nowsoku.dialog.LoginDialogFragment;
import jp.melvoza.nowsoku.dialog.NoticeDialogFragment;
import jp.melvoza.nowsoku.dialog.OnDismissListener;
import jp.melvoza.nowsoku.dto.UserDto;
import jp.melvoza.nowsoku.fragment.NetaListFragment;
import jp.melvoza.nowsoku.fragment.web.TabWebFragment;
import jp.melvoza.nowsoku.logic.ConfigLogic;
import jp.melvoza.nowsoku.logic.GooglePlayLogic;
import jp.melvoza.nowsoku.logic.MelvozaGcmLogic;
import jp.melvoza.nowsoku.logic.MelvozaNowApi;
import jp.melvoza.nowsoku.logic.NowsokuApiLogic;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.logic.UrlParser;
import jp.melvoza.nowsoku.logic.UrlType;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tab.TabStackActivity;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * ホーム画面. 5つのタブ(マイナウ, コメント, ネタ一覧, お気に入り, プロフィール)を持つ.
 */
public class HomeActivity extends TabStackActivity implements OnDismissListener {

	private static final String TAG = HomeActivity.class.getSimpleName();

	/** WebActivity のリクエストコード */
	private static final int REQUEST_WEB = 1001;

	/** WebActivity の結果: ログイン後の再読み込み */
	private static final int RESULT_WEB_RELOAD = 2;

	/** WebActivity の結果に入る切り替え先タブのID */
	private static final String EXTRA_CHANGE_TAB = "jp.melvoza.nowsoku.changetab";

	/**
	 * Tag under which the update dialog is shown. onPositiveClicked matches it to tell that
	 * dialog's button from the others handled by the parent.
	 */
	private static final String TAG_DIALOG_UPDATE = "dialog_update";

	/**
	 * Five entries in tab order, matching positions 0 to 4 in createRootFragment, so adding a tab
	 * here needs a case there too.
	 */
	private static final int[] TAB_ICONS = {
		R.drawable.tab_ic_01_normal, R.drawable.tab_ic_02_normal, R.drawable.tab_ic_03_normal,
		R.drawable.tab_ic_04_normal, R.drawable.tab_ic_05_normal,
	};

	/**
	 * Created with the activity on the main thread, so the polling runnable runs on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set by showUpdateDialog. When true, confirming the update dialog also finishes this
	 * activity.
	 */
	private boolean mForceUpdate;

	/** お知らせを取得間隔ごとに取得する. */
	private final Runnable mNoticePolling = new Runnable() {
		@Override
		public void run() {
			refreshNotice();
			// The runnable reschedules itself and reads the interval again each time, in seconds.
			// A stored 60 gives 60 * 1000L = 60000 ms, and the long literal keeps the product from
			// overflowing int.
			mHandler.postDelayed(this, new SharedPreferencesHelper(HomeActivity.this).getNoticePollingTime() * 1000L);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setFragmentLayoutId(R.id.home_fragment);
		setTabLayoutId(R.id.home_tab_layout);
		for (int icon : TAB_ICONS) {
			addTabView(icon, R.drawable.tab_bg);
		}
		initStatusbar();
		// The site's session from an earlier run goes to the API client, for the notice polling.
		MelvozaNowApi.getInstance(this).syncCookie();

		if (savedInstanceState == null) {
			changeTab(0);
		}

		// The version check answers through a callback. showUpdateDialog returns early on
		// TYPE_NONE, so a dialog appears only when an update is needed.
		ConfigLogic.getInstance(this).getConfig(new ConfigLogic.OnCheckVersionListener() {
			@Override
			public void onResult(int result) {
				showUpdateDialog(result);
			}
		});
		// Runs on every creation, and again on login and logout, so the push registration follows
		// the current login state.
		registGcm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing first keeps a single polling chain even if a run is still queued. Posting
		// without delay runs the first refresh right away.
		mHandler.removeCallbacks(mNoticePolling);
		mHandler.post(mNoticePolling);
	}

	@Override
	protected void onPause() {
		// No polling while paused; onResume starts it again at once.
		mHandler.removeCallbacks(mNoticePolling);
		super.onPause();
	}

	@Override
	protected Fragment createRootFragment(int position) {
		// Position 0 and any unknown position get the My Now page. Position 2 is the only native
		// list, and the rest are web pages at fixed URLs.
		switch (position) {
		case 1:
			return TabWebFragment.newInstance(Urls.URL_COMMENT);
		case 2:
			return NetaListFragment.newInstance();
		case 3:
			return TabWebFragment.newInstance(Urls.URL_FAVORITE);
		case 4:
			return TabWebFragment.newInstance(Urls.URL_PROFILE);
		default:
			return TabWebFragment.newInstance(Urls.URL_MY_NOW);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A page with history goes back within its web view before the tab stack is popped.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			final Fragment fragment = getCurrentTabFragment();
			if (fragment instanceof TabWebFragment && ((TabWebFragment) fragment).canGoBack()) {
				((TabWebFragment) fragment).stopLoading();
				((TabWebFragment) fragment).goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or result does nothing here.
		if (requestCode == REQUEST_WEB) {
			if (resultCode == RESULT_WEB_RELOAD) {
				refreshTabs();
			} else if (resultCode == RESULT_OK && data != null && data.hasExtra(EXTRA_CHANGE_TAB)) {
				changeTabById(data.getStringExtra(EXTRA_CHANGE_TAB));
			}
		}
	}

	@Override
	protected void onLoginSuccess() {
		super.onLoginSuccess();
		// The login dialog is looked up by tag and may already be gone. dismissAllowingStateLoss
		// still works if this callback arrives after the state was saved.
		final Fragment dialog = getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
		if (dialog instanceof DialogFragment) {
			((DialogFragment) dialog).dismissAllowingStateLoss();
		}
		// Tabs are rebuilt because their pages depend on login state. Push is then registered with
		// the user ID, and the notice counts are fetched.
		refreshTabs();
		registGcm();
		refreshNotice();
	}

	@Override
	protected void onLogoutSuccess() {
		super.onLogoutSuccess();
		// After logout, updateCommentBadge hides the badge because no user is logged in, so no
		// notice fetch is needed.
		refreshTabs();
		registGcm();
		updateCommentBadge();
	}

	@Override
	protected void onLoginPostSuccess() {
		super.onLoginPostSuccess();
		// The post that asked for the login goes again, as PostActivity does with its own.
		PostLogic.getInstance(this).repost();
	}

	@Override
	protected void onLoginPostFailure() {
		super.onLoginPostFailure();
		// A failed login drops the pending post instead of keeping it for a later repost.
		PostLogic.getInstance(this).destroy();
	}

	@Override
	public void onPositiveClicked(String tag) {
		if (TAG_DIALOG_UPDATE.equals(tag)) {
			// The store page opens in either case. A forced update also closes the home screen, so
			// it cannot be used without updating.
			GooglePlayLogic.show(this);
			if (mForceUpdate) {
				finish();
			}
		} else {
			super.onPositiveClicked(tag);
		}
	}

	@Override
	public void onDismiss(String tag) {
		// Notices read in the dialog change the counts.
		if (NoticeDialogFragment.TAG.equals(tag)) {
			refreshNotice();
		}
	}

	/**
	 * お知らせダイアログを表示する.
	 */
	public void showNoticeDialog() {
		NoticeDialogFragment.newInstance().show(getSupportFragmentManager(), NoticeDialogFragment.TAG);
	}

	/**
	 * ログインダイアログを表示する.
	 */
	public void showLoginDialog() {
		LoginDialogFragment.newInstance().show(getSupportFragmentManager(), LoginDialogFragment.TAG);
	}

	/**
	 * URLを現在のタブに新しいページとして開く. 別ドメインはWebActivityで開く.
	 */
	public void addNewFragment(String url) {
		// Only links to another domain leave the tab stack. Everything else is pushed onto the
		// current tab as a new TabWebFragment.
		if (UrlParser.parse(url) == UrlType.CODE_URL_OTHER_DOMAIN) {
			startWebActivity(url);
		} else {
			pushTab(TabWebFragment.newInstance(url, true), true);
		}
	}

	public void startWebActivity(String url) {
		WebActivity.start(this, url);
	}

	public void twitterAuthorize() {
		TwitterOauthActivity.start(this, true);
	}

	/**
	 * nowsokuApi://changeTab?id=ページID のタブに切り替える.
	 */
	public void nowsokuApiChangeTab(Uri uri, boolean hit) {
		// hit is only logged here.
		DLog.d(TAG, "nowsokuApiChangeTab(%s, %b)", uri, hit);
		changeTabById(uri.getQueryParameter("id"));
	}

	private void changeTabById(String pageId) {
		// A negative index leaves the current tab as it is.
		final int index = NowsokuApiLogic.tabIdToIndex(pageId);
		if (index >= 0) {
			selectTab(index, true);
		}
	}

	/**
	 * ログイン状態で表示が変わるため、全てのタブを作り直す.
	 */
	private void refreshTabs() {
		// removeAll followed by selectTab(0, true) leaves the user on the first tab, whose root is
		// the My Now page from createRootFragment.
		removeAll();
		selectTab(0, true);
	}

	private void showUpdateDialog(int result) {
		if (result == ConfigLogic.TYPE_NONE) {
			return;
		}
		// A forced update gets no cancel button and cannot be dismissed by back. That leaves only
		// the positive button, which then also finishes the activity.
		mForceUpdate = result == ConfigLogic.TYPE_FORCE;
		final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this)
				.setMessage(R.string.activity_config_update_message)
				.setPositiveButton(R.string.activity_config_update_ok);
		if (!mForceUpdate) {
			builder.setNegativeButton(R.string.activity_config_update_cancel);
		}
		final AlertDialogFragment dialog = builder.create();
		dialog.setCancelable(!mForceUpdate);
		dialog.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE);
	}

	private void registGcm() {
		final UserLogic userLogic = UserLogic.getInstance(this);
		if (userLogic.isLogin()) {
			MelvozaGcmLogic.getInstance(this).registDeviceAndUserId(userLogic.getLoginUserId());
		} else {
			MelvozaGcmLogic.getInstance(this).registDummy();
		}
	}

	/**
	 * ログイン中はお知らせ数を取得し、アクションバーとコメントタブのバッジを更新する.
	 */
	private void refreshNotice() {
		final UserLogic userLogic = UserLogic.getInstance(this);
		// While logged out there are no counts to fetch, so the badge is just hidden.
		if (!userLogic.isLogin()) {
			updateCommentBadge();
			return;
		}
		userLogic.getNotice(new UserLogic.OnResponseListener() {
			@Override
			public void onSuccess(UserDto dto) {
				// On success the tab-selected handling runs again and the badge is redrawn from
				// UserLogic's comment count. A failure is only logged, so the old badge stays.
				callTabSelected();
				updateCommentBadge();
			}

			@Override
			public void onFailure(String errmsg) {
				DLog.d(TAG, "getNotice failure : %s", errmsg);
			}
		});
	}

	private void updateCommentBadge() {
		final UserLogic userLogic = UserLogic.getInstance(this);
		// A null count, whether from being logged out or from UserLogic, hides the badge on tab 1,
		// the comment tab; any other value is shown as its text.
		final String count = userLogic.isLogin() ? userLogic.getCommentCountString() : null;
		final TextView badge = (TextView) getTab(1).findViewById(R.id.tab_home_txt_number);
		badge.setText(count);
		badge.setVisibility(count == null ? View.GONE : View.VISIBLE);
	}
}

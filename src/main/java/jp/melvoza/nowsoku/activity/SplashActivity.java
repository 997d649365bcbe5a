package jp.melvoza.nowsoku.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;

import bannerAdManager.BannerAdService;

import com.bugsense.trace.BugSenseHandler;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.framework.utils.ActivityUtil;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.FOX;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.neta.NetaObjectManager;

public class SplashActivity extends MelvozaOAuthClientActivity {

	public static final boolean DEBUG = false;
	public static final String TAG = SplashActivity.class.getSimpleName();
	private static final int TIME = 1000; // milli second
	private boolean mIsFinish = false;
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		setContentView(R.layout.activity_splash);

		// MelvozaOAuthManagerAndroidImpl経由でログインユーザを取得
		MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
		boolean isLogin = oauthManager.isAvailableOAuthToken();
		UserLogic logic = UserLogic.getInstance(this);
		// The stored user ID is filled in from the token only when the app does not already think
		// someone is logged in. An existing ID is left unchanged.
		if (isLogin && !logic.isLogin()) {
			logic.setLoginUserId(oauthManager.getLoginUserMelvozaId());
		}

		boolean isFinished = false;
		NetaObjectManager manager = null;
		// NetaObjectManager is opened and closed at once. It is closed only when construction
		// succeeded.
		try {
			manager = new NetaObjectManager(this);
			isFinished = true;
		} finally {
			if (isFinished && manager != null) {
				manager.close();
			}
		}

		// Waiting by handler
		// HomeActivity starts after a fixed 1000 ms delay. It does not wait for the setup above or
		// for the SDKs below.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				startHomeActivity(getIntent().getData());
			}
		}, TIME);

		// FOX Analysisリスナ登録
		FOX.registFoxSDK(this);
		registAsoSDK(this);
	}

	@Override
	protected void onDestroy() {
		// A splash destroyed during the delay (rotated, for one) leaves the start to its successor.
		mHandler.removeCallbacksAndMessages(null);
		ActivityUtil.cleanupView(this);
		ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
		viewGroup.destroyDrawingCache();
		viewGroup.removeAllViews();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// A back press during the delay stops HomeActivity from opening. The delayed task
				// does nothing if it runs before onDestroy removes it.
				mIsFinish = true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * FOXのURLスキームを設定し、セッション開始を送信する
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the FOX session start is sent each time the splash returns
		// to the foreground.
		FOX.setUrlScheme(this, getIntent());
		FOX.sendStartSession(this);
	}

	/**
	 * Start next activity
	 */
	private void startHomeActivity(Uri uri) {

		if (!mIsFinish) {
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP together with SINGLE_TOP reuses an existing HomeActivity instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			// Must follow startActivity and finish for the fade to apply to this transition.
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	}

	/**
	 * ASOに広告IDをセットする
	 */
	private void registAsoSDK(Context context) {
		BannerAdService svc = new BannerAdService(context);
		svc.process();
	}

}

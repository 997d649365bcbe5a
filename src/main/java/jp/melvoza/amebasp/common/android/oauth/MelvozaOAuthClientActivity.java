/*
 * Base activity that receives the results of the login and logout screens and starts a
 * notification service when the app declares one. onCreate sets up cookie syncing and keeps the
 * first instance in ServiceUtil.holdActivity. It then scans the package's declared services, using
 * a static flag that stops the scan after a match, and starts NotificationWatchService if it is
 * not already running. onActivityResult uses the "requestID" extra to take the pending request out
 * of MelvozaOAuthRequestInfoHolder. A successful login resends that request, a failed one clears
 * cookies, reports cancellation and reopens the login screen, and a successful logout reports
 * success.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import jp.melvoza.amebasp.common.android.notification.NotificationWatchService;
import jp.melvoza.amebasp.common.android.util.ServiceUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfoHolder;
import jp.melvoza.framework.utils.CookieUtil;

/**
 * MelvozaOAuthGrant連携用のActivity。<br>
 * 認証画面から戻ってきた時、ログアウト画面から戻ってきた時に呼ばれる。
 */
public abstract class MelvozaOAuthClientActivity extends Activity {
	/** ログ用TAG */
	private static final String TAG = MelvozaOAuthClientActivity.class.getSimpleName();

	/** サービス定義フラグ。サービスをマニフェストファイルで設定したら2回以後判定処理を動かさないようにする */
	private static boolean serviceSettingFlg = false;

	/** 通知サービス起動用インテント */
	private Intent intent;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// cookieの永続化用に作っておきトラッキングを再開しています
		CookieSyncManager.createInstance(this);
		// createInstance must run before getInstance. startSync starts periodic writes of cookies
		// to storage, which onPause later flushes with sync().
		CookieSyncManager.getInstance().startSync();
		// 各サービスからActivityを利用する為にフィールドに保持しておくようにします
		if (ServiceUtil.holdActivity == null) {
			// Only the first instance is stored, so later instances never replace the reference
			// held here.
			ServiceUtil.holdActivity = this;
		}
		try {
			// The flag is static, so once a match is found later onCreate calls in the same
			// process skip the package scan. If nothing matches, the scan runs again on every
			// creation.
			if (!serviceSettingFlg) {
				try {
					// マニフェストファイルにサービスを定義しているかどうかを取得する
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
							PackageManager.GET_SERVICES);
					ServiceInfo[] services = packageInfo.services;
					if (services != null) {
						for (ServiceInfo s : services) {
							// The match is a substring test on the simple class name, so any
							// declared service whose full name contains it sets the flag.
							if (s.name.indexOf(NotificationWatchService.class.getSimpleName()) != -1) {
								// 通知サービスが定義されていればフラグを立てる
								SpLog.d(TAG, "通知サービスが定義されていました。");
								serviceSettingFlg = true;
								break;
							}
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// 例外は発生しないのでなにもしない。
				}
			}
			// Any failure from here on is caught below and only logged, so creation of the
			// activity still completes.
			if (serviceSettingFlg) {
				// 各サービスが設定されている場合のみ
				if (!ServiceUtil.isServiceRunning(this, NotificationWatchService.class)) {
					intent = new Intent(this, NotificationWatchService.class);
					intent.setAction("start");
					intent.setAction("start");
					startService(intent);
					SpLog.d(TAG, "通知サービスを起動しました。");
				}
			}
		} catch (Exception e) {
			SpLog.d(TAG, "通知サービスの起動に失敗しました。", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request codes tell apart results from the login screen and from the logout screen.
		// Any other code is ignored.
		if (requestCode == MelvozaOAuthManagerAndroidImpl.AUTHORIZE_REQUEST_CODE) {
			SpLog.d(TAG, "認証画面から戻ってきました");
			if (data == null) {
				SpLog.d(TAG, "結果のインテントが取得できませんでした");
				return;
			}
			// intentの中に含めたリクエストインクリメントIDを取得する
			final long requestID = data.getLongExtra("requestID", -1);
			SpLog.d(TAG, "requestID=" + requestID);
			// 送出時に解析済みのリクエスト情報をHolderから取り出す
			final MelvozaOAuthRequestInfo requestInfo = MelvozaOAuthRequestInfoHolder.getInstance().getAndRemove(requestID);
			if (requestInfo == null) {
				SpLog.d(TAG, "認証画面から戻ってきましたが、リクエスト情報が取得できませんでした");
				return;
			}
			// 認証画面ダイアログの多重起動をしないためのフラグ設定
			MelvozaOAuthManagerAndroidImpl.setShowLogin(false);
			if (resultCode == Activity.RESULT_OK) {
				SpLog.d(TAG, "結果コードがOKなので、自動リトライします");
				// The original request is resent as it was parsed when first sent. The cancel flag
				// is reset only after the resend is issued.
				requestInfo.oauthManager.sendRequest(requestInfo);
				MelvozaOAuthManagerAndroidImpl.setLoginCancel(false);
			} else {
				SpLog.d(TAG, "結果コードがNGなので、イベントリスナーのリクエスト失敗時の処理を呼び出します");
				// Cookie情報の破棄
				CookieUtil.removeCookie(this, "http://melvoza.jp");
				// The listener gets an AuthorizedCancelByUserException, and the cancel flag is set
				// before the login screen is requested again below.
				requestInfo.oauthManager.callListenerOnFailure(requestInfo.listener, new AuthorizedCancelByUserException(
						"Authorized cancel by user operation."));
				MelvozaOAuthManagerAndroidImpl.setLoginCancel(true);
				// 切断された場合はログイン画面を新しく出すようにしてみる
				((MelvozaOAuthManagerAndroidImpl) requestInfo.oauthManager).runShowLoginRequest();
			}
		} else if (requestCode == MelvozaOAuthManagerAndroidImpl.LOGOUT_REQUEST_CODE) {
			SpLog.d(TAG, "ログアウト画面から戻ってきました");
			if (data == null) {
				SpLog.d(TAG, "結果のインテントが取得できませんでした");
				return;
			}
			// intentの中に含めたリクエストインクリメントIDを取得する
			final long requestID = data.getLongExtra("requestID", -1);
			SpLog.d(TAG, "requestID=" + requestID);
			// 送出時に解析済みのリクエスト情報をHolderから取り出す
			final MelvozaOAuthRequestInfo requestInfo = MelvozaOAuthRequestInfoHolder.getInstance().getAndRemove(requestID);
			if (requestInfo == null) {
				SpLog.d(TAG, "ログアウト画面から戻ってきましたが、リクエスト情報が取得できませんでした");
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				SpLog.d(TAG, "結果コードがOKなので、イベントリスナーのリクエスト成功時の処理を呼び出します");
				// A successful logout reports null as the result. A non-OK logout result notifies
				// nobody.
				requestInfo.oauthManager.callListenerOnSuccess(requestInfo.listener, null);
			}
		}
	}

}

/*
 * Queues OAuth requests that could not be sent, and later replays them one at a time for the
 * current logged-in user or visitor under a given client ID. registRequestInfo stores a request in
 * the database keyed by user and client. retryOfflineRequest loads that key's row IDs oldest first
 * and sends each one on a background thread, waiting on a latch until the listener reports back.
 * The listener deletes a row on success, or when retrying cannot change the outcome. isBusy,
 * updated under the instance monitor, stops retries from overlapping and lets waitForRetryComplete
 * block until the thread ends.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthOfflineManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

/**
 * オフライン処理の管理処理実装クラス.
 * 
 */
class MelvozaOAuthOfflineManagerAndroidImpl implements MelvozaOAuthOfflineManager {

	private static final String TAG = MelvozaOAuthOfflineManagerAndroidImpl.class.getSimpleName();

	/**
	 * Holds one instance per client ID for the life of the process, so the context from the first
	 * call is the one kept.
	 */
	private static final Map<String, MelvozaOAuthOfflineManagerAndroidImpl> instanceMap 
			= new HashMap<String, MelvozaOAuthOfflineManagerAndroidImpl>();
	
	private final Context context;

	private final String clientId;

	private final OfflineRequestInfoDao dao;

	/** ビジーフラグ */
	private volatile boolean isBusy = false;

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param clientId クライアントID
	 */
	private MelvozaOAuthOfflineManagerAndroidImpl(final Context context, final String clientId) {
		this.context = context;
		this.clientId = clientId;
		
		this.dao = new OfflineRequestInfoDao(context);
	}
	
	/**
	 * シングルトンインスタンスを取得します.
	 * @param context コンテキスト
	 * @param clientId クライアントID
	 * @return インスタンス
	 */
	public static synchronized MelvozaOAuthOfflineManagerAndroidImpl getInstance(
				final Context context, final String clientId) {
		// Being synchronized means two callers with the same client ID always get the same
		// instance; a context passed in later calls is ignored.
		MelvozaOAuthOfflineManagerAndroidImpl selfInstance = instanceMap.get(clientId);
		if (selfInstance == null) {
			selfInstance = new MelvozaOAuthOfflineManagerAndroidImpl(context, clientId);
			instanceMap.put(clientId, selfInstance);
		}
		return selfInstance;
	}
	
	@Override
	public void retryOfflineRequest(final MelvozaOAuthManager oauthManager) {
		// This check is made without the lock, and a call that returns here does not wait; callers
		// that need completion use waitForRetryComplete.
		if (isBusy == true) {
			// 既にリトライ処理中なので何もしない
			return;
		}

		final String melvozaId;
		// All visitors share one fixed key; a null visitor number means a regular user, whose ID
		// may still be null.
		if (oauthManager.getVisitorNo() == null) {
			// 正規ユーザー
			melvozaId = oauthManager.getLoginUserMelvozaId();
		} else {
			// ビジター
			melvozaId = "***visitor***";
		}
		if (melvozaId == null) {
			// ログイン中ユーザーが存在しないので、何もしない
			return;
		}
		// Holding the monitor orders the ID lookup and the setting of isBusy relative to
		// waitForRetryComplete and registRequestInfo.
		synchronized (this) {
			// DBから該当ユーザー分のオフライン処理のID一覧を取得
			final List<Integer> idList
					= this.dao.searchIdListByMelvozaIdAndClientId(melvozaId, this.clientId);

			if (idList == null || idList.isEmpty()) {
				// リクエスト情報がないので、何もしない
				return;
			}
			// 実行しているフラグを立てておく
			isBusy = true;
			// リトライ処理
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (final Integer id : idList) {
							// Each request gets a fresh latch, and both listener callbacks count
							// it down in finally, so await returns after one outcome for each row.
							final CountDownLatch latch = new CountDownLatch(1);
							// DBからリクエスト情報を取得
							final MelvozaOAuthRequestInfo dbRequestInfo = dao.selectById(id);
							// The stored row carries no manager or listener, so the current
							// manager and a listener bound to this row's ID are supplied here.
							final MelvozaOAuthRequestInfo requestInfo = new MelvozaOAuthRequestInfo(
									oauthManager,
									dbRequestInfo.url,
									dbRequestInfo.httpMethod,
									dbRequestInfo.parameterMap,
									dbRequestInfo.fileParameterMap,
									dbRequestInfo.inputDto,
									new RetryOfflineRequestListener(id, latch),
									null);
							// リクエスト送信
							oauthManager.sendRequest(requestInfo);

							// リスナーが呼び出されるまで次はない
							latch.await();
						}
					} catch (InterruptedException e) {
						// An interrupt ends the loop, and rows not yet sent stay in the database
						// for the next retry.
						SpLog.d(TAG,
								"イベントリスナーが呼び出されるまで待っている間に、割り込みが発生しました", e);
					} finally {
						// This runs even if sending throws, so isBusy is always cleared and
						// threads blocked in waitForRetryComplete are woken.
						synchronized (MelvozaOAuthOfflineManagerAndroidImpl.this) {
							isBusy = false;
							MelvozaOAuthOfflineManagerAndroidImpl.this.notifyAll();
						}
					}
				}
			}).start();
		}
	}

	@Override
	public synchronized void registRequestInfo(final MelvozaOAuthRequestInfo requestInfo) {
		SpLog.d(TAG, "オフライン用リクエスト情報を登録します");
		final String melvozaId;
		// The stored key is chosen as in retryOfflineRequest, which checks the visitor
		// number. A row is only retried under the key it was stored with.
		if (requestInfo.oauthManager.getVisitorNo() == null) {
			// 正規ユーザー
			melvozaId = requestInfo.oauthManager.getLoginUserMelvozaId();
		} else {
			// ビジター
			melvozaId = "***visitor***";
		}
		// With no user ID, the request is dropped instead of being stored.
		if (melvozaId != null) {
			this.dao.insert(melvozaId, requestInfo);
		}
	}

	@Override
	public void waitForRetryComplete() {
		synchronized (this) {
			// Looping re-checks the flag after each wakeup; an interrupt is only logged, and
			// waiting continues.
			while (this.isBusy == true) {
				try {
					// ロック解除＆待機
					this.wait();
				} catch (InterruptedException e) {
					SpLog.d(TAG, "処理が終了するまで待っている間に、割り込みが発生しました", e);
				}
			}
		}
	}
	
	/**
	 * オフラインのリトライ処理が完了した際のリスナ実装.
	 * 
	 */
	private class RetryOfflineRequestListener implements MelvozaOAuthRequestListener {

		private final int id;
		private final CountDownLatch latch;
		
		/**
		 * コンストラクタ.
		 * 
		 * @param id ID
		 * @param latch ラッチ
		 */
		public RetryOfflineRequestListener(final int id, final CountDownLatch latch) {
			this.id = id;
			this.latch = latch;
		}

		@Override
		public void onSuccess(final Object object) {
			// Deleting the row stops it from being sent again; countDown in finally releases the
			// retry thread even if the delete throws.
			try {
				// 成功した場合は、DBから削除
				dao.deleteById(id);
			} finally {
				latch.countDown();
			}
		}

		@Override
		public void onFailure(final Throwable ex) {
			try {
				if (ex instanceof BadResponseCodeException) {
					// APIからレスポンスエラーが返されている
					final BadResponseCodeException badResponseCodeException
							= (BadResponseCodeException) ex;
					final int responseCode = badResponseCodeException.getResponseCode();
					SpLog.d(TAG, "responseCode=" + responseCode);
					// For example, 201 or 204 deletes the row, while 200 falls to the else branch.
					if (responseCode > 200 && responseCode < 300) {
						// 2xx系のレスポンスコードは成功扱いとしてDBから削除
						SpLog.d(TAG, "レスポンス成功(" + responseCode + ")なので、DBから削除します");
						dao.deleteById(id);
						
					} else {
						SpLog.d(TAG, "オフライン処理のリトライに失敗しました", ex);
						// Only 400 and 405 are deleted here; any other code, such as 401 or 500,
						// keeps the row for a later retry.
						if (responseCode == 400 || responseCode == 405) {
							// 400と405は何度リトライしても駄目なパターン
							// なので、その場合はDBから削除
							SpLog.d(TAG, "何度リトライしても駄目なレスポンスコードなので、DBから削除します");
							dao.deleteById(id);
						}
					}
				} else {
					// Failures that are not response codes, such as connection errors, leave the
					// row in place.
					SpLog.d(TAG, "オフライン処理のリトライに失敗しました", ex);
				}
			} finally {
				latch.countDown();
			}
		}
	}
}

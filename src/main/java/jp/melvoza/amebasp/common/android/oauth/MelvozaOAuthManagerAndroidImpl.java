/*
 * Manages OAuth sign-in state for an Android app: it keeps the token, member id, visitor number
 * and account mode in private files, launches the login and logout screens with
 * startActivityForResult, and decides whether each request is sent, queued or failed.
 * checkOAuthAndSendRequestInternal checks connectivity and token, and registers the request and
 * opens the login screen when a token is needed but absent. The static showLogin flag, loginCancel
 * flag and queue list are shared by every instance: while showLogin is set, sendRequestInternal
 * queues requests, and runShowLoginRequest later replays them or fails them as cancelled. Listener
 * callbacks run on the UI thread unless the listener's class declares a CountDownLatch field.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.melvoza.amebasp.common.android.facebook.MelvozaSPFacebookClient;
import jp.melvoza.amebasp.common.android.mixi.MelvozaSPMixiClient;
import jp.melvoza.amebasp.common.android.tracking.GATrackerV2;
import jp.melvoza.amebasp.common.android.twitter.MelvozaSPTwitterClient;
import jp.melvoza.amebasp.common.android.util.ContextUtil;
import jp.melvoza.amebasp.common.android.util.Cryptor;
import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.android.util.UuidCreator;
import jp.melvoza.amebasp.common.exception.AuthorizedCancelByUserException;
import jp.melvoza.amebasp.common.exception.OfflineServerCallException;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.game.AccountMode;
import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityConst;
import jp.melvoza.amebasp.common.oauth.AbstractMelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthOfflineManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfoHolder;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;
import jp.melvoza.amebasp.common.oauth.rpc.RPCInputDto;
import jp.melvoza.amebasp.common.util.ClassUtil;
import jp.melvoza.framework.utils.VersionUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.IOUtils;

/**
 * ブラウザでのOAuth処理を行う、Androidアプリ用の {@link MelvozaOAuthManager} インターフェース実装クラスです。 <br />
 * ※このクラスはAndroidアプリで使用します。
 */
public class MelvozaOAuthManagerAndroidImpl extends AbstractMelvozaOAuthManager {

	private static final String TAG = MelvozaOAuthManagerAndroidImpl.class.getSimpleName();
	
	/** Activityインスタンス */
	protected final Activity activity;
	
	/** OAuthトークンファイルの名前プレフィックス */
	private static final String OAUTH_TOKEN_FILE_NAME_PREFIX = "MelvozaOAuthToken_"; 

	/** MelvozaIDのファイル名プレフィックス */
	private static final String MELVOZA_ID_FILE_NAME_PREFIX = "MelvozaId_";

	/** 非会員IDの保存ファイル名 */
	private static final String VISITOR_NO_FILE_NAME = "VisitorNo";

	/** アカウントステータスの保存ファイル名 */
	private static final String MODE_FILE_NAME = "Mode";
	
	/** 端末IDが存在しない場合の文言 */
	private static final String NO_IMEI_MESSAGE = "Not Found";
	
	/** 文字コード */
	private static final String CHAR_CODE = "UTF-8";
	
	
	/** ログイン画面を表示するActivityのリクエストコード値 */
	public static final int AUTHORIZE_REQUEST_CODE = 0xff97;

	/** ログイン画面を表示中 */
	protected static volatile boolean showLogin = false;
	
	/** ログイン画面でキャンセルされたか */
	protected static volatile boolean loginCancel = false;

	/** ログイン画面を表示するためなどで保持しているリクエスト */
	protected static List<Map<String, Object>>showLoginRequestInfoList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	
	/** インテントのアクションID */
	public static final String AUTHORIZE_INTENT_ACTION = "jp.melvoza.amebasp.common.android.OAUTH_LOGIN";
	
	/** 認証画面へ渡すリクエストID */
	public static final String AUTHORIZE_INTENT_EXTRA_REQUEST_ID = "requestID";
	
	/** 認証画面へ渡すクライアントID */
	public static final String AUTHORIZE_INTENT_EXTRA_CLIENT_ID = "clientId";

	/** 認証画面へ渡すクライアントシークレット */
	public static final String AUTHORIZE_INTENT_EXTRA_CLIENT_SECRET = "clientSecret";

	/** 認証画面へ渡すスコープ */
	public static final String AUTHORIZE_INTENT_EXTRA_SCOPE = "scope";

	/** 認証画面へ渡すアプリケーションスキーム */
	public static final String AUTHORIZE_INTENT_EXTRA_APPLICATION_SCHEME = "applicationScheme";

	/** 認証画面の終了を受け取るブロードキャストレシーバで受け取るリクエストID */
	public static final String AUTHORIZE_FINISH_INTENT_EXTRA_REQUEST_ID = "requestID";

	
	/** ログアウト画面を表示するActivityのリクエストコード値 */
	public static final int LOGOUT_REQUEST_CODE = 0xff98;
	
	/** インテントのアクションID */
	public static final String LOGOUT_INTENT_ACTION = "jp.melvoza.amebasp.common.android.OAUTH_LOGOUT";
	
	/** ログアウト画面へ渡すリクエストID */
	public static final String LOGOUT_INTENT_EXTRA_REQUEST_ID = "requestID";
	
	/** ログアウト画面の終了を受け取るブロードキャストレシーバで受け取るリクエストID */
	public static final String LOGOUT_FINISH_INTENT_EXTRA_REQUEST_ID = "requestID";

	/** ログアウト処理の結果通知を受け取るリスナー */
	protected MelvozaOAuthRequestListener<Void> logoutListener = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param activity ACTIVITY
	 */
	public MelvozaOAuthManagerAndroidImpl(Activity activity) {
		this.activity = activity;
		// Every construction starts a new tracker session with the given activity.
		GATrackerV2.startNewSession(activity);
	}

	@Override
	public void showOAuthAuthorizeDisplay(long requestID) {
		
		// When the flag is already set no second screen is started, so nothing is launched for
		// this requestID.
		if(isShowLogin()) {
			SpLog.d(TAG, "ログイン画面表示中なので処理を抜けます");
			
		} else {
		
			Intent intent;
			
			// The action-based intent needs an installed package that handles
			// AUTHORIZE_INTENT_ACTION; otherwise the login activity bundled with this app is
			// started directly.
			if (MelvozaOAuthConst.IS_MELVOZA) {
				// クライアントID・シークレットを渡すので、トークンファイルを持つホームアプリのパッケージにだけ送る
				intent = new Intent(AUTHORIZE_INTENT_ACTION).setPackage(getOAuthTokenFileAccessContext().getPackageName());
			} else {
				intent = new Intent(activity, MelvozaOAuthLoginActivity.class);
			}
			
			// The login screen receives the request id that checkOAuthAndSendRequestInternal
			// registered in MelvozaOAuthRequestInfoHolder, so it can find that request again,
			// along with the credentials and scope for the authorize call.
			intent.putExtra(AUTHORIZE_INTENT_EXTRA_REQUEST_ID, requestID);
			intent.putExtra(AUTHORIZE_INTENT_EXTRA_CLIENT_ID, getClientId());
			intent.putExtra(AUTHORIZE_INTENT_EXTRA_CLIENT_SECRET, getClientSecret());
			intent.putExtra(AUTHORIZE_INTENT_EXTRA_SCOPE, getScope());
			intent.putExtra(AUTHORIZE_INTENT_EXTRA_APPLICATION_SCHEME, MelvozaOAuthConst.APPLICATION_SCHEME);
			
			// The flag is set before the activity starts, so any request arriving while the screen
			// is open is queued by sendRequestInternal rather than sent without a token.
			setShowLogin(true);
			GATrackerV2.trackEventLogin("showOAuthAuthorizeDisplay", "startActivity");
			// The result comes back to the activity under AUTHORIZE_REQUEST_CODE.
			activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
		}
	}

	@Override
	public MelvozaOAuthToken getOAuthToken() {
		
		InputStream is = null;
		
		// A missing file raises FileNotFoundException, an IOException, so the method returns null,
		// the same as having no token.
		try {
			is = getOAuthTokenFileAccessContext().openFileInput(getOAuthTokenFileName());
			String jsonStr = IOUtils.toString(is, CHAR_CODE);
			
			// invalidateFileAndCookie truncates the token file to zero bytes, so an emptied file
			// reads as "no token" here.
			if (TextUtils.isEmpty(jsonStr)) {
				return null;
			}
			
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(jsonStr);
			
			String accessToken = ClassUtil.adjustObjectType(jsonMap.get("accessToken"), String.class);
			String refreshToken = ClassUtil.adjustObjectType(jsonMap.get("refreshToken"), String.class);
			// expire is in epoch milliseconds, as setOAuthTokenForCookie computes it.
			long expire = ClassUtil.adjustObjectType(jsonMap.get("expire"), Long.class);
			
			return new MelvozaOAuthToken(accessToken, refreshToken, expire);
			
		} catch (IOException e) {
			SpLog.d(TAG, "トークン情報の読み込みに失敗しました", e);
			
			// 権限エラーを通知しない
			
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return null;
	}
	
	@Override
	public void deleteOAuthToken() {

		// Only the current client id's token and id files are emptied; doLogout instead empties
		// the files for the fixed client ids. Both paths also clear the social accounts and open
		// the logout screen.
		List<String> fileNameList = new ArrayList<String>();
		fileNameList.add(getOAuthTokenFileName());
		fileNameList.add(getMelvozaIdFileName());

		invalidateFileAndCookie(fileNameList);
	}

	@Override
	public boolean isOnline() {
		return NetworkUtil.isConnected(activity.getApplicationContext());
	}

	@Override
	public String getLoginUserMelvozaId() {

		InputStream is = null;

		try {
			is = getOAuthTokenFileAccessContext().openFileInput(getMelvozaIdFileName());
			
			// The whole file content is the id; an empty file gives null, the same as a missing
			// one.
			String melvozaId = IOUtils.toString(is, CHAR_CODE);
			if (TextUtils.isEmpty(melvozaId)) {
				return null;
			}
			
			return melvozaId;
			
		} catch (IOException e) {
			SpLog.d(TAG, "アメーバIDの読み込みに失敗しました");
			
			// 権限エラーを通知しない
			
		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return null;
	}

	@Override
	public Long getVisitorNo() {
		
		Long visitorNo = null;
		InputStream is = null;

		try {
			is = activity.openFileInput(getVisitorNoFileName());
			String visitorNoStr = IOUtils.toString(is, CHAR_CODE);

			if (TextUtils.isEmpty(visitorNoStr)) {
				return visitorNo;
			}

			// The catch below also takes NumberFormatException. For example, "123" gives 123L,
			// while "abc" or a missing file gives null.
			return Long.parseLong(visitorNoStr);

		} catch (Exception e) {
			SpLog.d(TAG, "非会員IDの読み込みに失敗しました");

		} finally {
			IOUtils.closeQuietly(is);
		}

		return visitorNo;
	}

	@Override
	public AccountMode getMode() {
		// With visitors disabled no file is read, and every request goes through the token check
		// in checkOAuthAndSendRequestInternal.
		if (!MelvozaOAuthConst.VISITOR_ENABLE) return AccountMode.AMEBAMODE;
		
		InputStream is = null;
		try {
			is = activity.openFileInput(getModeFileName());
			String modeStr = IOUtils.toString(is, CHAR_CODE);
			
			// Only the exact strings that persistMode writes are recognised. An empty file or any
			// other content gives UNDECIDEDMODE, and a missing file reaches the catch and gives
			// null.
			if (TextUtils.equals("NONMEMBERMODE", modeStr)) {
				return AccountMode.NONMEMBERMODE;
			} else if (TextUtils.equals("AMEBAMODE", modeStr)) {
				return AccountMode.AMEBAMODE;
			} else {
				return AccountMode.UNDECIDEDMODE;
			}

		} catch (Exception e) {
			SpLog.d(TAG, "アカウントモードの読み込みに失敗しました");

		} finally {
			IOUtils.closeQuietly(is);
		}
		
		return null;
	}

	@Override
	protected void setOAuthToken(MelvozaOAuthToken token) {

		// openFileOutput with MODE_PRIVATE replaces any earlier file content, so only the latest
		// token is kept.
		String jsonStr = JSON.encode(token);
		
		OutputStream os = null;
		
		try {
			os = getOAuthTokenFileAccessContext().openFileOutput(getOAuthTokenFileName(), Context.MODE_PRIVATE);
			IOUtils.write(jsonStr, os, CHAR_CODE);
			// Saving a token also records AMEBAMODE, so later calls to getMode route requests
			// through the token check.
			persistMode(AccountMode.AMEBAMODE);
			
		} catch (IOException e) {
			SpLog.d(TAG, "トークン情報の書き込みに失敗しました", e);
			
			// 権限エラーを通知しない
			
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	@Override
	public void login(MelvozaOAuthRequestListener<Void> listener) {

		// Clearing the flag first lets the null-url request below open the login screen even if an
		// earlier flag was left set.
		setShowLogin(false);
		if (isAvailableOAuthToken()) {
			GATrackerV2.trackEventLogin("login", "alreadyLogin");
		}
		
		// A null url marks this as the login request. It skips the mode test and, without a token,
		// always opens the login screen instead of failing with UnauthorizedException.
		checkOAuthAndSendRequest(
				null, HTTP_METHOD_POST, null, null, null, false, listener, null);
	}

	@Override
	protected void checkOAuthAndSendRequestInternal(String url, int httpMethod,
			Map<String, String> parameterMap, Map<String, byte[]> fileParameterMap,
			RPCInputDto inputDto, boolean isOfflineRetry,
			MelvozaOAuthRequestListener listener, MelvozaOAuthReponseConverter responseConverter) {
	
		// The request is wrapped first so the same object can be queued offline, registered for
		// the login screen, or sent.
		MelvozaOAuthRequestInfo requestInfo = new MelvozaOAuthRequestInfo(
				this, url, httpMethod, parameterMap, fileParameterMap,
				inputDto, listener, responseConverter);

		try {
			if (!isOnline()) {
				// Offline requests are stored for retry only when isOfflineRetry is true. In both
				// cases the catch below reports OfflineServerCallException to the listener.
				if (isOfflineRetry) {
					getOfflineManager().registRequestInfo(requestInfo);
				}
				throw new OfflineServerCallException("offline server call");
			}
			
			// Requests in NONMEMBERMODE, UNDECIDEDMODE or a null mode skip the token check and are
			// sent as they are.
			if (url == null || getMode() == AccountMode.AMEBAMODE) {
				if (!isAvailableOAuthToken()) {
					// While the login screen is up, an ordinary request goes through sendRequest,
					// which reaches sendRequestInternal and is queued there. A second login
					// request is only logged.
					if(isShowLogin()) {
						if(url != null) {
							// ログイン画面表示中で、ログイン画面を表示するリクエスト以外は、保持して処理を抜ける
							sendRequest(requestInfo);
						} else {
							SpLog.d(TAG, "ログインしたいけど、フラグが立ってて表示出来ない");
						}
						return;
					} else {
						// Registration yields the id handed to the login screen. With
						// AUTH_DISPLAY_VISIBLE set, a request with a url is still registered but
						// fails with UnauthorizedException, and only a login request (null url)
						// opens the screen. With it unset, any tokenless request opens the screen.
						long requestID = MelvozaOAuthRequestInfoHolder.getInstance().regist(requestInfo);
						if(MelvozaOAuthConst.AUTH_DISPLAY_VISIBLE && url != null) {
							throw new UnauthorizedException("unauthorized");
						} else {
							showOAuthAuthorizeDisplay(requestID);
							return;
						}
					}
				}
			}
			
		} catch (Exception e) {
			// On failure, a request with a url clears the showLogin flag so later requests are not
			// queued for a screen that may not be showing. A failed login request leaves the flag
			// as it is.
			callListenerOnFailure(listener, e);
			
			// 障害が起きた場合は、表示中しているフラグを削除する
			if(isShowLogin() && url != null) setShowLogin(false);
			
			return;
		}
		
		// Reached when online and either a token exists or the mode needs none.
		sendRequest(requestInfo);
	}

	@Override
	protected void sendRequestInternal(MelvozaOAuthRequestInfo requestInfo, boolean isRetry, boolean isAuthority) {
		
		// Each queued entry is a map keyed "requestInfo", "isRetry" and "isAuthority".
		// runShowLoginRequest reads these same keys back, so the names must stay in step.
		if(isShowLogin()) {
	
			// GetLoginUserProfileのリクエストは保持しない
			if(requestInfo.listener instanceof AbstractMelvozaOAuthManager.GetLoginUserProfileListener) {
				super.sendRequestInternal(requestInfo, isRetry, isAuthority);
			} else {
				SpLog.d(TAG, "ログイン画面表示中なのでリクエストを保持します");
				
				// リストをロックする
				synchronized(showLoginRequestInfoList) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("requestInfo", requestInfo);
					map.put("isRetry", isRetry);
					map.put("isAuthority", isAuthority);
					showLoginRequestInfoList.add(map);
				}
			}
			
		} else {
			SpLog.d(TAG, "自分のリクエストを処理をします");
			
			super.sendRequestInternal(requestInfo, isRetry, isAuthority);

			// After its own request is sent, any requests queued while the screen was showing are
			// replayed or failed.
			runShowLoginRequest();
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getCredential() {

		// 認証情報用文字列
		String credential = null;

		// ゲーム情報があり and UUIDが生成済みの場合のみリクエスト可能
		if(MelvozaSPGameAuthorityConst.GAME_ID != null && UuidCreator.exists(activity)) {
			
			// 現在時刻からIVを作成する
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// The pattern yields 17 digits; keeping the first 16 drops the last millisecond digit
			// and gives a 16-byte IV of ASCII digits, the block size AES/CBC requires.
			String iv = format.format(new Date()).substring(0, 16);
			
			// ゲームのシークレットが16字を超える場合は先頭16字を鍵にする
			String secretKey = MelvozaSPGameAuthorityConst.GAME_SECRET.length() > 16
					 ? MelvozaSPGameAuthorityConst.GAME_SECRET.substring(0, 16)
					 : MelvozaSPGameAuthorityConst.GAME_SECRET;

			// 暗号化したUUIDの文字列を作成
			String uuid = "";
			try {
				// The key bytes come from the platform default charset. If the result is not a
				// valid AES key length, init throws and the catch leaves uuid as an empty string.
				SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	
				IvParameterSpec iv4Cipher = new IvParameterSpec(iv.getBytes());
				cipher.init(Cipher.ENCRYPT_MODE, key, iv4Cipher);
				
				byte[] encryptedId = cipher.doFinal(UuidCreator.getId(activity).getBytes());
				// The credential carries the encrypted UUID, not the plain id from UuidCreator.
				uuid = Base64.encodeToString(encryptedId, Base64.DEFAULT);
			} catch (Exception e) {
				SpLog.d(TAG, "暗号化で例外が発生しました。", e);
			}

			// 認証情報作成
			credential = MelvozaSPGameAuthorityConst.GAME_ID + ":" + uuid + ":"
					+ Base64.encodeToString(iv.getBytes(), Base64.DEFAULT);
		}
		
		// The result is GAME_ID, the Base64 encrypted UUID and the Base64 IV joined by colons, or
		// null when GAME_ID is null or no UUID exists yet.
		return credential;
	}
	
	/**
	 * 保持しているリクエストを実行します
	 */
	public synchronized void runShowLoginRequest() {
		// 保持するとき(sendRequestInternal)と同じくリストをロックする
		synchronized(showLoginRequestInfoList) {
			// With an empty queue nothing runs, and loginCancel keeps its value until a later
			// replay.
			if(showLoginRequestInfoList.size() > 0) {
				SpLog.d(TAG, "保持していたリクエストを実行します");
			
				for (int i = 0; i < showLoginRequestInfoList.size(); i++) {
					Map<String, Object>map = showLoginRequestInfoList.get(i);
					MelvozaOAuthRequestInfo melvozaOAuthRequestInfo = (MelvozaOAuthRequestInfo)map.get("requestInfo");
					if(melvozaOAuthRequestInfo != null) {
						// キャンセルされた時の処理
						if(isLoginCancel()){
								melvozaOAuthRequestInfo.oauthManager
										.callListenerOnFailure(melvozaOAuthRequestInfo.listener, new AuthorizedCancelByUserException(
												"Authorized cancel by user operation."));
						} else { 
							if ( melvozaOAuthRequestInfo.inputDto != null) {
								String methodName = melvozaOAuthRequestInfo.inputDto.methodName;
								SpLog.d(TAG, "methodName = " + methodName);
								// アクセストークンやリフレッシュトークンが必要な場合では、保持してるものを更新します
								if ("addFriend".equals(methodName)) {
									SpLog.d(TAG, "トークンを更新して実行します");
									if (melvozaOAuthRequestInfo.inputDto.args.length == 3) {
										MelvozaOAuthToken oAuthToken = getOAuthToken();
										// トークンが保存されていなければそのまま実行し、サーバの結果をリスナーに渡す
										if (oAuthToken != null) {
											melvozaOAuthRequestInfo.inputDto.args[1] = oAuthToken.getAccessToken();
											melvozaOAuthRequestInfo.inputDto.args[2] = oAuthToken.getRefreshToken();
										}
									}
								} else if ("amemberAccept".equals(methodName)) {
									SpLog.d(TAG, "トークンを更新して実行します");
									if (melvozaOAuthRequestInfo.inputDto.args.length == 2) {
										MelvozaOAuthToken oAuthToken = getOAuthToken();
										// トークンが保存されていなければそのまま実行し、サーバの結果をリスナーに渡す
										if (oAuthToken != null) {
											melvozaOAuthRequestInfo.inputDto.args[0] = oAuthToken.getAccessToken();
											melvozaOAuthRequestInfo.inputDto.args[1] = oAuthToken.getRefreshToken();
										}
									}
								} 
							}
							// Calling the superclass directly bypasses this class's override, so a
							// replayed request is never queued again, even if showLogin is set.
							// The Boolean values were stored autoboxed by sendRequestInternal.
							super.sendRequestInternal(melvozaOAuthRequestInfo, (Boolean)map.get("isRetry"), (Boolean)map.get("isAuthority"));
						}
					}
				}
				// リストクリア
				showLoginRequestInfoList.clear();
			
				// キャンセルされて所を通っていたらフラグをfalseにする
				setLoginCancel(false);
			}
		}
	}

	@Override
	public synchronized void logout(MelvozaOAuthRequestListener<Void> listener) {

		try {
			// The listener is held only during doLogout, so invalidateFileAndCookie can register
			// it for the logout screen; finally clears it so a later deleteOAuthToken does not
			// reuse it.
			this.logoutListener = listener;
			doLogout();

		} catch (Throwable e) {
			// ここでは権限エラーが発生しないはず
			callListenerOnFailure(listener, e);

		} finally {
			this.logoutListener = null;
		}
	}

	@Override
	public void callListenerOnSuccess(
			final MelvozaOAuthRequestListener listener, final Object result) {
		
		// リスナーがnullなので処理を抜ける
		if (listener == null) {
			return;
		}
		
		// Anonymous listener classes have an empty simple name, so they skip the reflection check
		// and are always called on the UI thread. A named class with a CountDownLatch field, such
		// as TakeOverListener, is handed to the superclass instead.
		String className = listener.getClass().getSimpleName();
		
		if (!TextUtils.isEmpty(className)) {
			boolean noUiThread = isNoUiThread(listener);
			
			if (noUiThread) {
				super.callListenerOnSuccess(listener, result);
				return;
			}
		}
			
		// runOnUiThread runs at once when already on the UI thread and otherwise posts to it;
		// listener and result are final so the Runnable can capture them.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onSuccess(result);
			}
		});
	}

	@Override
	public void callListenerOnFailure(
			final MelvozaOAuthRequestListener listener, final Throwable exception) {
		
		// リスナーがnullなので処理を抜ける
		if (listener == null) {
			return;
		}
		
		// This follows the same routing as callListenerOnSuccess: anonymous listeners always go to
		// the UI thread.
		String className = listener.getClass().getSimpleName();
		
		if (!TextUtils.isEmpty(className)) {
			boolean noUiThread = isNoUiThread(listener);
			
			if (noUiThread) {
				super.callListenerOnFailure(listener, exception);
				return;
			}
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onFailure(exception);
			}
		});
	}
	
	@Override
	public String getTerminalId() {
		
		TelephonyManager telephonyManager =
				(TelephonyManager)activity
				.getApplicationContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager is an error for the caller, while a null device id becomes
		// NO_IMEI_MESSAGE, so the method never returns null.
		if (telephonyManager == null) {
			throw new RuntimeException("IMEIを取得するためのTelephonyManagerが取得できませんでした。");
		}
		
		String imei = telephonyManager.getDeviceId();
		
		if (imei == null) {
			imei = NO_IMEI_MESSAGE;
		}
		
		return imei;
	}
	
	@Override
	public String getApplicationVersionName() {
		return VersionUtil.getVersionName(activity.getApplicationContext());
	}

	/**
	 * ログアウト処理の本体
	 */
	@Override
	protected void doLogout() {
		
		// OAuth資格情報を保持しているファイルをすべて保持する
		List<String> fileNameList = new ArrayList<String>();
		// Only files that exist in the token storage and match the fixed client-id names are
		// emptied. A file for the current getClientId is included only if that id equals one of
		// them. When AMEGOLD_CLIENT_ID is empty, just two names are checked.
		String[] fileNames = getOAuthTokenFileAccessContext().fileList();
		
		List<String> constFileNameList = new ArrayList<String>();
		constFileNameList.add(OAUTH_TOKEN_FILE_NAME_PREFIX + MelvozaOAuthConst.MELVOZA_CLIENT_ID);
		constFileNameList.add(MELVOZA_ID_FILE_NAME_PREFIX + MelvozaOAuthConst.MELVOZA_CLIENT_ID);
		
		if (!TextUtils.isEmpty(MelvozaOAuthConst.AMEGOLD_CLIENT_ID)) {
			constFileNameList.add(OAUTH_TOKEN_FILE_NAME_PREFIX + MelvozaOAuthConst.AMEGOLD_CLIENT_ID);
			constFileNameList.add(MELVOZA_ID_FILE_NAME_PREFIX + MelvozaOAuthConst.AMEGOLD_CLIENT_ID);
		}
		
		for (String fileName : fileNames) {
			if (constFileNameList.contains(fileName)) {
				fileNameList.add(fileName);
			}
		}
		
		invalidateFileAndCookie(fileNameList);
	}

	@Override
	protected MelvozaOAuthOfflineManager getOfflineManager() {
		// The offline queue is looked up per application context and client id, so each client
		// keeps its own retries.
		return MelvozaOAuthOfflineManagerAndroidImpl.getInstance(
				activity.getApplicationContext(), getClientId());
	}

	@Override
	protected void persistLoginUserMelvozaId(String melvozaId) {

		OutputStream os = null;

		try {
			// The id is written to the same storage as the token, which getLoginUserMelvozaId
			// reads.
			os = getOAuthTokenFileAccessContext().openFileOutput(
					getMelvozaIdFileName(), Context.MODE_PRIVATE);
			
			IOUtils.write(melvozaId, os, CHAR_CODE);
			
		} catch (IOException e) {
			SpLog.d(TAG, "アメーバIDの書き込みに失敗しました", e);

			// 権限エラーを通知しない

		} finally {
			IOUtils.closeQuietly(os);
		}
		
		UuidCreator.getId(activity);
	}

	@Override
	public void persistVisitorNo(Long visitorNo) {
		OutputStream os = null;

		try {
			os = activity.openFileOutput(getVisitorNoFileName(), Context.MODE_PRIVATE);
			
			// A null visitor number writes an empty file, which getVisitorNo reads back as null.
			if (visitorNo == null) {
				IOUtils.write("", os, CHAR_CODE);
			} else {
				IOUtils.write(visitorNo.toString(), os, CHAR_CODE);
			}

		} catch (IOException e) {
			SpLog.d(TAG, "非会員IDの書き込みに失敗しました", e);

			// 権限エラーを通知しない

		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	@Override
	public void persistMode(AccountMode accountMode) {
		OutputStream os = null;

		try {
			// Opening truncates the file. A null or UNDECIDEDMODE argument then writes nothing,
			// and the empty file reads back as UNDECIDEDMODE.
			os = activity.openFileOutput(getModeFileName(), Context.MODE_PRIVATE);

			if (accountMode != null) {
				if (AccountMode.NONMEMBERMODE == accountMode) {
					IOUtils.write("NONMEMBERMODE", os, CHAR_CODE);
				} else if (AccountMode.AMEBAMODE == accountMode) {
					IOUtils.write("AMEBAMODE", os, CHAR_CODE);
				}
			}
			
		} catch (IOException e) {
			SpLog.d(TAG, "アカウントモードの書き込みに失敗しました", e);

			// 権限エラーを通知しない

		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * OAuth認証のログイン画面を表示中かどうかを取得します
	 * <br /><br />
	 * http通信などの云々でログイン画面を表示している場合は <br />
	 * trueが返されます。
	 * 
	 * @return true(ログイン画面表示中) false(ログイン画面未表示中)
	 */
	public static boolean isShowLogin() {
		// The flag is static and volatile, so every manager instance and thread sees one shared
		// value.
		return showLogin;
	}

	/**
	 * OAuth認証のログイン画面を表示中のフラグを設定します
	 * <br /><br />
	 * <li>ログイン画面表示後</li>
	 * はtrue、<br />
	 * <li>ログイン画面でログインした後</li>
	 * はfalseにします。
	 * 
	 * @param showLogin true(ログイン画面表示中) false(ログイン画面未表示中)
	 */
	public static void setShowLogin(boolean showLogin) {
		MelvozaOAuthManagerAndroidImpl.showLogin = showLogin;
	}

	/**
	 * OAuth認証のログイン画面でキャンセルされたかを取得します
	 * <br /><br />
	 * ユーザーの操作でアプリ上に戻されたか<br />
	 * 判断する場合時に使用します。
	 * 
	 * @return true(ログイン画面でキャンセルされた) false(ログイン画面を通ってない、もしくはログインした)
	 */
	public static boolean isLoginCancel() {
		return loginCancel;
	}

	/**
	 * OAuth認証のログイン画面でキャンセルされたかを設定します
	 * <br /><br />
	 * ログイン画面からユーザーの操作でアプリ上に戻された場合は、<br />
	 * trueを入れます
	 * 
	 * @param loginCancel true(ログイン画面でキャンセルされた) false(ログイン画面を通ってない、もしくはログインした)
	 */
	public static void setLoginCancel(boolean loginCancel) {
		MelvozaOAuthManagerAndroidImpl.loginCancel = loginCancel;
	}
	
	/**
	 * 認証で取得したトークンをブラウザ側に保持したいとき、
	 * <br />
	 * クッキーからトークンを取得してアプリでも利用できるようにします。
	 * <br />
	 * クッキーのトークンは暗号化されているので、復号化して保存します。
	 * @param cookie_url CookieのURL
	 * @param cookie_key Cookieのキー
	 */
	@Override
	public void setOAuthTokenForCookie(String cookie_url, String cookie_key) {
		
		SpLog.d(TAG, "url : " + cookie_url + ", key : " + cookie_key);
		
		String cookie;
		
    	//Cookie同期処理
    	CookieSyncManager.createInstance(activity);
    	// The cookie store is synced first and given 100 ms, so cookies set by the login web view
    	// are visible to getCookie.
    	CookieManager cookieManager = CookieManager.getInstance();
        CookieSyncManager.getInstance().sync();
        
        // 同期待ち
        SystemClock.sleep(100);
        
        cookie = cookieManager.getCookie(cookie_url);
        
        if(cookie != null && cookie.length() != 0) {
        	SpLog.d(TAG, "クッキー : " + cookie);
        	
        	// Each "name=value" pair is trimmed before matching. The decrypted value must split on
        	// commas into exactly three parts: access token, refresh token, and lifetime in
        	// seconds.
        	String[] cookies = cookie.split(";");
        	
        	// クッキーの取得
        	for(String ckey : cookies) {
        		if(ckey.trim().startsWith(cookie_key + "=")) {
        			try {
        				
	    	    		// クッキーの解析(値は「キー=」の後ろすべてで、値の中の"="も含める)
	    	    		String value[] = Cryptor.decrypt(ckey.trim().substring(cookie_key.length() + 1)).split(",");
	    	        
	    	    		// 利用するアプリ側にクッキーの情報を渡す
	    	    		if(value.length == 3) {
	    	    			
	    	    			SpLog.d(TAG, "トークンを復号化しました");
	    	
	    	    			// 有効期限の計算
	    	    			long expire = System.currentTimeMillis() + Long.parseLong(value[2]) * 1000;
	    	    			// For example, a lifetime of "3600" gives expire = now + 3,600,000 ms.
	    	    			// setOAuthToken also records AMEBAMODE.
	    	    			MelvozaOAuthToken token = new MelvozaOAuthToken(value[0], value[1], expire);
	    	    			setOAuthToken(token);
	    	    			SpLog.d(TAG, "クッキーで保持しているトークンをファイルに保存しました。");
	    	    		}
        			} catch (Exception e) {
        				SpLog.d(TAG, "クッキーで保持しているトークン情報の設定に失敗しました。", e);
        			}
    	    		// Only the first cookie whose name matches is examined, and the method returns
    	    		// whether or not it could be decrypted and stored.
    	    		return;
        		}
        	}
        }
	}
	
	/**
	 * OAuthトークンファイルのファイル情報アクセスを行うContextを返します。<br />
	 * アプリ内ストレージにアクセスする場合は、アプリのContextを返します。<br />
	 * アメーバ内ストレージにアクセスする場合は、アメーバ内ストレージの
	 * Contextを返します。<br />
	 *
	 * @return OAuthトークンファイルのContext
	 */
	protected Context getOAuthTokenFileAccessContext() {

		// With IS_MELVOZA set, the files live in the home app's storage, so the apps that use that
		// context share one token and id.
		return MelvozaOAuthConst.IS_MELVOZA
				? ContextUtil.getMelvozaSPHomeContext(activity.getApplicationContext())
				: activity.getApplicationContext();
	}
	
	/**
	 * OAuthトークンファイルの名前を返します。
	 * @return OAuthトークンファイルの名前
	 */
	protected String getOAuthTokenFileName() {
		// Names are keyed by client id; for example, "MelvozaOAuthToken_" + clientId. Each client
		// therefore keeps a separate token file.
		return OAUTH_TOKEN_FILE_NAME_PREFIX + getClientId();
	}
	
	/**
	 * MelvozaID保存ファイルの名前を返します。
	 *
	 * @return MelvozaID保存ファイルの名前
	 */
	protected String getMelvozaIdFileName() {
		return MELVOZA_ID_FILE_NAME_PREFIX + getClientId();
	}

	/**
	 * 非会員IDの保存ファイル名を返します。
	 *
	 * @return 非会員IDファイル名
	 */
	protected String getVisitorNoFileName() {
		return VISITOR_NO_FILE_NAME;
	}

	/**
	 * アカウントモードの保存ファイル名を返します。
	 *
	 * @return アカウントモードファイル
	 */
	protected String getModeFileName() {
		return MODE_FILE_NAME;
	}

	/**
	 * ファイルとcookieを無効化します。
	 */
	protected void invalidateFileAndCookie(List<String> fileNameList) {
		
		// ファイルを無効化する
		Context context = getOAuthTokenFileAccessContext();
		
		// Opening with MODE_PRIVATE truncates each file to zero bytes rather than deleting it.
		// Readers treat an empty file as absent.
		for (String fileName : fileNameList) {
			OutputStream os = null;
			try {
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				os.flush();
				
			} catch (IOException e) {
				// すべてのファイルでエラーになる可能性があるので、エラーは出力のみにする
				SpLog.d(TAG, "ファイルの無効化に失敗しました", e);
				
			} finally {
				IOUtils.closeQuietly(os);
			}
		}
		
		// mixi情報の削除
		try {
			// Each social client is cleared inside its own try, so a failure in one does not stop
			// the others or the logout screen.
			MelvozaSPMixiClient mixiClient = new MelvozaSPMixiClient(activity);
			mixiClient.removeSavedMixiAccount();
		} catch (Exception e) {
			SpLog.d(TAG, "mixiのアカウント削除に失敗しました", e);
		}
	
		// Twitter情報の削除
		try {
			MelvozaSPTwitterClient twitterClient = new MelvozaSPTwitterClient();
			twitterClient.removeSavedTwitterAccount(activity);
		} catch (Exception e) {
			SpLog.d(TAG, "twitterのアカウント削除に失敗しました", e);
		}
	
		// Facebook情報の削除
		try {
			MelvozaSPFacebookClient facebookClient = new MelvozaSPFacebookClient(activity);
			facebookClient.removeSavedFacebookAccount();
		} catch (Exception e) {
			SpLog.d(TAG, "facebookのアカウント削除に失敗しました", e);
		}
		
		// ログイン画面を表示するためで保持しているデータを破棄
		showLoginRequestInfoList.clear();
		
		// ログアウト画面を表示する
		Intent intent;
		
		if (MelvozaOAuthConst.IS_MELVOZA) {
			intent = new Intent(LOGOUT_INTENT_ACTION).setPackage(getOAuthTokenFileAccessContext().getPackageName());
		} else {
			intent = new Intent(activity, MelvozaOAuthLogoutActivity.class);
		}

		// Only logout() sets logoutListener, so via deleteOAuthToken the logout screen gets no
		// request id and nobody is notified.
		if (this.logoutListener != null) {
			MelvozaOAuthRequestInfo requestInfo =
					new MelvozaOAuthRequestInfo(this, null, HTTP_METHOD_GET, null, null, null, this.logoutListener, null);
			long requestID = MelvozaOAuthRequestInfoHolder.getInstance().regist(requestInfo);
			intent.putExtra(LOGOUT_INTENT_EXTRA_REQUEST_ID, requestID);
		}
		
		// The result returns to the activity under LOGOUT_REQUEST_CODE.
		activity.startActivityForResult(intent, LOGOUT_REQUEST_CODE);
	}

	/**
	 * 指定した{@link MelvozaOAuthRequestListener}が持つフィールドを
	 * リフレクションで解析して、UIスレッドの処理を行わない
	 * {@link MelvozaOAuthRequestListener}かを判定します。
	 * 
	 * @param listener {@link MelvozaOAuthRequestListener}
	 * @return コールバック時にUIスレッドの処理を行わない場合はtrue 行う場合はfalse
	 */
	protected boolean isNoUiThread(MelvozaOAuthRequestListener listener) {
		boolean noUiThread = false;
		
		// getDeclaredFields covers only fields declared in the listener's own class, so a
		// CountDownLatch held in a superclass is not detected. Types are compared by class name.
		Field[] fields = listener.getClass().getDeclaredFields();
		for (Field field : fields) {
			if (CountDownLatch.class.getName().equals(field.getType().getName())) {
				noUiThread = true;
				break;
			}
		}
		
		return noUiThread;
	}

	/**
	 * 処理の完了を{@link CountDownLatch}で通知する{@link MelvozaOAuthRequestListener}の
	 * 実装クラスです。
	 */
	protected static class TakeOverListener implements MelvozaOAuthRequestListener<Void> {

		/** 別スレッドからの更新を受け取る同期処理オブジェクト */
		private final CountDownLatch latch;

		/** 処理中に発生した例外 */
		public Throwable exception = null;

		public TakeOverListener(CountDownLatch latch) {
			this.latch = latch;
		}

		@Override
		public void onSuccess(Void result) {
			// Success leaves exception null, so a waiting thread tells the two outcomes apart by
			// checking it after await.
			latch.countDown();
		}

		@Override
		public void onFailure(Throwable exception) {
			// The exception is stored before countDown, and countDown happens-before a return from
			// await, so the released thread sees this value.
			this.exception = exception;
			latch.countDown();
		}
	}

	@Override
	protected void debugLog(String log) {

		int level = SpLog.getLogLevel();

		// Tracing prints only when the level equals Log.DEBUG exactly; a VERBOSE setting prints
		// nothing here.
		if (level == Log.DEBUG) {
			SpLog.d("HTTP_TRACE", log);
		}
	}
}

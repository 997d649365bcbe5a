/*
 * Adapts the shared OAuth manager to Facebook: it builds the mobile dialog URI, exchanges an
 * authorization code for an access token by POST, and saves the token as UTF-8 JSON in a private
 * app file. setOAuthTokenByCode gives runAndWait a Callable that calls sendOAuthTokenGetRequest,
 * which parses the form-encoded reply and passes the token to setOAuthToken. isAvailableOAuthToken
 * reads the token through getOAuthToken and judges it by its expiry, or by a live profile request
 * when there is no expiry. invalidateFileAndCookie empties the listed files and removes the
 * facebook.com cookie.
 */
package jp.melvoza.amebasp.common.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;
import jp.melvoza.framework.utils.CookieUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;

public class FacebookOAuthManager extends MelvozaOAuthManagerAndroidImpl {

    /**
     * ログ出力向けTAG
     */
    private static final String TAG = FacebookOAuthManager.class.getSimpleName();

    /**
     * consumer secret
     */
    private static final String CONSUMER_SECRET = "YOUR_FACEBOOK_APP_SECRET";

    /**
     * Registers client id, secret and the publish_stream scope with the base class before any
     * other call on the manager.
     */
    public FacebookOAuthManager(final Activity activity) {
        super(activity);
        String FACEBOOK_KEY = "YOUR_FACEBOOK_APP_ID";
        setOAuthClientInfo(FACEBOOK_KEY, CONSUMER_SECRET, "publish_stream");
    }

    /**
     * 認証コードからOAuthトークンを取得します。
     *
     * @param strCode strCode
     */
    @Override
    public void setOAuthTokenByCode(final String strCode) {
        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("client_id", getClientId());
        parameterMap.put("client_secret", getClientSecret());
        parameterMap.put("code", strCode);
        // Same value as the redirect_uri sent in buildAuthorizeUri.
        parameterMap.put("redirect_uri", "fbconnect://success");
        // As in the base class, a failed exchange is thrown to the caller.
        runAndWait(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendOAuthTokenGetRequest(parameterMap);
                return null;
            }
        });
    }

    /**
     * Uri.Builder encodes each query value; the scope matches the one registered in the
     * constructor.
     */
    public Uri buildAuthorizeUri() {
        return Uri.parse("https://m.facebook.com/dialog/oauth").buildUpon()
                .appendQueryParameter("client_id", "YOUR_FACEBOOK_APP_ID")
                .appendQueryParameter("redirect_uri", "fbconnect://success").appendQueryParameter("display", "touch")
                .appendQueryParameter("scope", "publish_stream").build();
    }

    @Override
    protected void sendOAuthTokenGetRequest(final Map<String, String> parameterMap) throws Exception {
        String oAuthUrl = "https://graph.facebook.com/oauth/access_token";
        PostMethod postMethod = new PostMethod(oAuthUrl);
        try {
            SpLog.d(TAG, "OAuthTokenURL >> " + postMethod.getURI());

            HttpClient httpClient = createHttpClient();
            postMethod.addParameters(convertParameterMapToNameValuePairArray(parameterMap));
            httpClient.executeMethod(postMethod);
            int statusCode = postMethod.getStatusCode();
            // 401 maps to UnauthorizedException and any other non-200 to BadResponseCodeException,
            // so no token is saved on failure.
            if (statusCode != HttpStatus.SC_OK) {
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    throw new UnauthorizedException("unauthorized");
                } else {
                    throw new BadResponseCodeException(statusCode);
                }
            }
            String responseStr = postMethod.getResponseBodyAsString();
            // The body is split into form fields by position, e.g.
            // access_token=XYZ&expires=5183999 gives a token part and an expiry part.
            String[] responses = responseStr.split("&");
            if (responses.length >= 2) {
                String strAccessToken = responses[0];
                // Keeps the text after the first =, so access_token=XYZ yields XYZ; a part with no
                // = is kept whole because indexOf returns -1.
                strAccessToken = strAccessToken.substring(strAccessToken.indexOf("=") + 1, strAccessToken.length());
                String strExpire = responses[1];
                // A non-numeric expiry throws NumberFormatException to the caller before any token
                // is saved.
                long intExpire = Long.parseLong(strExpire.substring(strExpire.indexOf("=") + 1, strExpire.length()));

                // アクセスTokenの期限
                long expire = System.currentTimeMillis() + (1000 * intExpire);
                SpLog.d(TAG, "expires_in:" + expire);
                MelvozaOAuthToken authToken = new MelvozaOAuthToken(strAccessToken, null, expire);
                setOAuthToken(authToken);
            } else if (responses.length == 1) {
                // An empty body also lands here as one empty part, which gives an empty access
                // token.
                String strAccessToken = responses[0];
                strAccessToken = strAccessToken.substring(strAccessToken.indexOf("=") + 1, strAccessToken.length());
                // -1 marks a token without expiry, which isAvailableOAuthToken checks against
                // Facebook instead of the clock.
                MelvozaOAuthToken authToken = new MelvozaOAuthToken(strAccessToken, null, -1);// アクセストークンに対し、有効期限なし
                setOAuthToken(authToken);
            }
        } finally {
            // Releases the connection whether parsing succeeded or threw.
            postMethod.releaseConnection();
        }
    }

    @Override
    protected void setOAuthToken(final MelvozaOAuthToken token) {
        String jsonStr = JSON.encode(token);
        OutputStream os = null;
        try {
            // MODE_PRIVATE replaces the file's contents, so each save overwrites the previous
            // token.
            os = getOAuthTokenFileAccessContext().openFileOutput(getOAuthTokenFileName(), Context.MODE_PRIVATE);
            IOUtils.write(jsonStr, os, "UTF-8");
        } catch (IOException e) {
            // A write failure is only logged, and callers are not told the token was not saved.
            SpLog.d(TAG, "トークン情報の書き込みに失敗しました", e);
            // ignore
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    @Override
    protected void invalidateFileAndCookie(final List<String> fileNameList) {
        Context context = getOAuthTokenFileAccessContext();
        for (String fileName : fileNameList) {
            OutputStream os = null;
            try {
                // Opening in MODE_PRIVATE truncates the file to zero bytes, which is how each
                // token file is invalidated; nothing is written.
                os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                os.flush();
            } catch (IOException e) {
                SpLog.d(TAG, "ファイルの無効化に失敗しました", e);
                // ignore
            } finally {
                IOUtils.closeQuietly(os);
            }
        }
        // Runs after every listed file has been handled, even when some of them failed to open.
        CookieUtil.removeCookie(activity, "http://facebook.com");
    }

    /**
     * アクセストークンが有効かチェックします。
     * まずはローカルに保存しているトークン情報をチェックします。
     * 有効期限が無い場合は、実際にFacebookにアクセスしてトークンが有効かチェックします。
     *
     * @return 利用可能状態か否か
     */
    @Override
    public boolean isAvailableOAuthToken() {
        // トークン情報を取得
        boolean availableOAuthToken = false;
        MelvozaOAuthToken token = getOAuthToken();
        if (token == null) {
            // トークン情報の取得に失敗します。
            SpLog.d(TAG, "トークン情報が取得できませんでした。");
        } else {
            // 有効期限無しの場合
            if (token.getExpire() == -1L) {
                SpLog.d(TAG, "実際にFacebookにアクセスしてトークンが正しいかチェックします。");
                // Blocking HTTP call; the token counts as usable only if Facebook answers 200.
                availableOAuthToken = checkProfile();
            } else {
                // 有効期限ありの場合
                if (token.getExpire() < System.currentTimeMillis()) {
                    // 有効期限切れです。
                    SpLog.d(TAG, "トークンの有効期限が切れています。");
                } else {
                    availableOAuthToken = true;
                }
            }
        }
        return availableOAuthToken;
    }

    /**
     * APIを呼んでステータスコード200が返ってくるかどうかを判断します。
     *
     * @return APIの結果
     */
    private boolean checkProfile() {
        String apiUrl = "https://graph.facebook.com/me";
        boolean result = false;
        GetMethod getMethod = new GetMethod(apiUrl);
        getMethod.getParams().setContentCharset("UTF-8");
        try {
            HttpClient httpClient = createHttpClient();

            // 必要最小限のプロフィール情報にしぼる
            Map<String, String> paramMap = new HashMap<String, String>();
            // Asking for id alone keeps the reply small; only the status code is used.
            paramMap.put("fields", "id");

            getMethod.setQueryString(convertParameterMapToNameValuePairArray(paramMap));
            MelvozaOAuthToken authToken = getOAuthToken();
            if (authToken != null) {
                // With no token read, the request is sent without an Authorization header.
                getMethod.addRequestHeader("Authorization", "OAuth " + authToken.getAccessToken());
            }
            // Any exception from here on is swallowed by the empty catch, leaving result false.
            httpClient.executeMethod(getMethod);
            int statusCode = getMethod.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                result = true;
            } else {
                SpLog.d(TAG, "応答ステータス" + statusCode);
                SpLog.d(TAG, "応答内容" + getMethod.getResponseBodyAsString());
            }
        } catch (Exception e) {
        } finally {
            getMethod.releaseConnection();
        }
        return result;
    }
}

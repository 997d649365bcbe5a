/*
 * Gives screens a small Facebook API: turn an authorization code into an account, read or remove
 * the saved account, check the token, and post a message to the user's feed. Each token operation
 * builds a new FacebookOAuthManager from the held Activity, so this object caches no token itself.
 * wallPost builds its own HttpClient with the shared timeouts and sends the access token in an
 * OAuth Authorization header.
 */
package jp.melvoza.amebasp.common.android.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Facebookへアクセスするクラスです。
 */
public class MelvozaSPFacebookClient {
    /**
     * ログ出力用TAG
     */
    private final String TAG = MelvozaSPFacebookClient.class.getSimpleName();

    /**
     * Activity
     */
    protected Activity activity = null;

    /**
     * The activity is passed to a new manager in each call below; no manager is shared.
     */
    public MelvozaSPFacebookClient(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Facebook OAuth 2.0用のトークンを取得します。
     *
     * @param strAuthToken strAuthToken
     * @return アクセストークン
     */
    public FacebookAccount getAccessTokenByOAuth(final String strAuthToken) throws Exception {
        FacebookOAuthManager oauthManager = new FacebookOAuthManager(activity);
        // Exchanges the code and stores the token; a failed exchange throws.
        oauthManager.setOAuthTokenByCode(strAuthToken);
        // Expiry is epoch ms, or -1 when the reply carried no expiry.
        MelvozaOAuthToken oauthToken = oauthManager.getOAuthToken();
        return new FacebookAccount(oauthToken.getAccessToken(), oauthToken.getExpire());
    }

    /**
     * 保存しているユーザ情報を取得
     *
     * @return FacebookAccount
     */
    public FacebookAccount getSavedFacebookAccount() {
        // Stays null when getOAuthToken gives no token; wallPost does nothing for a null account.
        FacebookAccount account = null;
        FacebookOAuthManager oauthManager = new FacebookOAuthManager(activity);
        MelvozaOAuthToken authToken = oauthManager.getOAuthToken();
        if (authToken != null) {
            account = new FacebookAccount(authToken.getAccessToken(), authToken.getExpire());
        }
        return account;
    }


    /**
     * ウォールにポスト
     *
     * @param message テキスト
     * @throws Exception 通信に失敗した場合
     */
    public void wallPost(final String message, final FacebookAccount fbAccount) throws Exception {
        // A null account returns quietly without any request.
        if (fbAccount != null) {
            String accessToken = fbAccount.getAccessToken();
            String apiUrl = "https://graph.facebook.com/me/feed";
            PostMethod postMethod = new PostMethod(apiUrl);
            Map<String, String> parameterMap = new HashMap<String, String>();
            // A null message is dropped by the conversion below, so the POST carries no message
            // field.
            parameterMap.put("message", message);
            try {
                HttpClient httpClient = createHttpClient();
                // The pairs are sent form-encoded as the POST body.
                postMethod.setRequestBody(convertParameterMapToNameValuePairArray(parameterMap));
                postMethod.getParams().setContentCharset("UTF-8");
                if (accessToken != null) {
                    postMethod.addRequestHeader("Authorization", "OAuth " + accessToken);
                }
                httpClient.executeMethod(postMethod);
                int statusCode = postMethod.getStatusCode();
                // Only 200 counts as success; 401 raises UnauthorizedException so callers can tell
                // a rejected token from other failures.
                if (statusCode != HttpStatus.SC_OK) {
                    if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        throw new UnauthorizedException("unauthorized");
                    } else {
                        throw new BadResponseCodeException(statusCode);
                    }
                }
            } finally {
                // Released in finally so the connection is freed on success and on error.
                postMethod.releaseConnection();
            }
        }
    }

    /**
     * 保存していたFacebook情報を破棄します。
     */
    public void removeSavedFacebookAccount() {
        FacebookOAuthManager oauthManager = new FacebookOAuthManager(activity);
        // Forwards to the base class's delete; this client keeps nothing to clear.
        oauthManager.deleteOAuthToken();
    }

    /**
     * 保存しているFacebookのトークンが利用可能か確認します。
     *
     * @return 利用可能状態か否か
     */
    public boolean isAvailableOAuthToken() {
        FacebookOAuthManager oauthManager = new FacebookOAuthManager(activity);
        return oauthManager.isAvailableOAuthToken();
    }

    /**
     * HttpClientを生成します。
     *
     * @return HttpClient
     */
    private HttpClient createHttpClient() {
        // A new SimpleHttpConnectionManager per client gives each request its own connection, with
        // connect and read timeouts from MelvozaOAuthConst.
        HttpConnectionManagerParams hcmParams = new HttpConnectionManagerParams();
        hcmParams.setConnectionTimeout(MelvozaOAuthConst.CONNECTION_TIMEOUT);
        hcmParams.setSoTimeout(MelvozaOAuthConst.SOCKET_TIMEOUT);
        HttpConnectionManager hcm = new SimpleHttpConnectionManager();
        hcm.setParams(hcmParams);
        HttpClient httpClient = new HttpClient(hcm);
        httpClient.getParams().setHttpElementCharset("UTF-8");
        return httpClient;
    }

    /**
     * Mapをクエリパラメータ文字列に変換します。
     *
     * @param parameterMap parameterMap
     * @return クエリパラメータ文字列
     */
    private String convertParameterMapToString(final Map<String, String> parameterMap) {
        // Skips null values and joins the rest with & without URL-encoding, e.g. {a=1, b=null}
        // gives a=1; order follows the map's iteration.
        StringBuilder sb = new StringBuilder();
        for (Entry<String, String> parameter : parameterMap.entrySet()) {
            if (parameter.getValue() != null) {
                if (sb.length() != 0) {
                    sb.append("&");
                }
                sb.append(parameter.getKey());
                sb.append("=");
                sb.append(parameter.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * MapをNameValuePairの配列に変換します。
     *
     * @param parameterMap parameterMap
     * @return NameValuePairの配列
     */
    private NameValuePair[] convertParameterMapToNameValuePairArray(
            final Map<String, String> parameterMap) {
        // Null-valued entries are left out, so the array can be shorter than the map; the list
        // capacity is only a size hint.
        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(parameterMap.size());
        for (Entry<String, String> parameter : parameterMap.entrySet()) {
            if (parameter.getValue() != null) {
                nameValuePairList.add(new NameValuePair(parameter.getKey(), parameter.getValue()));
            }
        }
        return nameValuePairList.toArray(new NameValuePair[0]);
    }

}

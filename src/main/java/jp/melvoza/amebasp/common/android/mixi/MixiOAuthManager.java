/*
 * Specialises the shared OAuth manager for mixi. Its constructor swaps in mixi's client
 * credentials and scope, and buildAuthorizeUri produces the login page URI. setOAuthTokenByCode
 * posts the code to mixi's token endpoint on a pool thread while the caller waits. The received
 * token is written as UTF-8 JSON to the app-private token file. invalidateFileAndCookie empties
 * the listed files and drops the mixi cookies. Unlike the parent flow, no profile request follows
 * the token exchange.
 */
package jp.melvoza.amebasp.common.android.mixi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;
import jp.melvoza.framework.utils.CookieUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.IOUtils;

/**
 * mixi Graph API の OAuth 2.0 (認可コード) でトークンを取得・保存するマネージャー
 */
public class MixiOAuthManager extends MelvozaOAuthManagerAndroidImpl {

        private static final String TAG = MixiOAuthManager.class.getSimpleName();

        private static final String CONSUMER_KEY = "YOUR_MIXI_CONSUMER_KEY";

        private static final String CONSUMER_SECRET = "YOUR_MIXI_CONSUMER_SECRET";

        private static final String SCOPE = "r_profile";

        /** 認証成功の戻り先(MixiAuthorizeActivity が見るURL) */
        private static final String REDIRECT_URI = "https://mixi.jp/connect_authorize_success.html";

        private static final String TOKEN_URL = "https://secure.mixi-platform.com/2/token";

        public MixiOAuthManager(Activity activity) {
                super(activity);
                // This runs after the parent constructor, so the parent's default client ID,
                // secret and scope are replaced for every request made through this instance.
                setOAuthClientInfo(CONSUMER_KEY, CONSUMER_SECRET, SCOPE);
        }

        /**
         * The URI carries the client ID, the code response type, the scope and the touch display.
         * No redirect_uri is sent here, although the later token request sends REDIRECT_URI.
         */
        public Uri buildAuthorizeUri() {
                return Uri.parse("https://mixi.jp/connect_authorize.pl").buildUpon()
                                .appendQueryParameter("client_id", getClientId())
                                .appendQueryParameter("response_type", "code")
                                .appendQueryParameter("scope", getScope())
                                .appendQueryParameter("display", "touch").build();
        }

        @Override
        protected String getOAuthTokenURL() {
                return TOKEN_URL;
        }

        /**
         * 認証コードでトークンを取得して保存します(Melvozaのプロフィールは取得しません)。
         */
        @Override
        public void setOAuthTokenByCode(String code) {
                final Map<String, String> parameterMap = new LinkedHashMap<String, String>();
                parameterMap.put("grant_type", "authorization_code");
                parameterMap.put("client_id", getClientId());
                parameterMap.put("client_secret", getClientSecret());
                parameterMap.put("code", code);
                parameterMap.put("redirect_uri", REDIRECT_URI);
                // Blocks until the token request finishes. Any failure, such as a non-2xx reply,
                // comes back from runAndWait as IllegalStateException.
                runAndWait(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                                sendOAuthTokenGetRequest(parameterMap);
                                return null;
                        }
                });
        }

        @Override
        protected void setOAuthToken(MelvozaOAuthToken token) {
                OutputStream os = null;
                try {
                        // MODE_PRIVATE overwrites any earlier content, so only the latest token is
                        // kept. The file name and the context come from the parent class.
                        os = getOAuthTokenFileAccessContext().openFileOutput(getOAuthTokenFileName(), Context.MODE_PRIVATE);
                        IOUtils.write(JSON.encode(token), os, "UTF-8");
                } catch (IOException e) {
                        // A write failure is only logged, so setOAuthTokenByCode still returns
                        // normally.
                        SpLog.d(TAG, "トークン情報の書き込みに失敗しました", e);
                } finally {
                        IOUtils.closeQuietly(os);
                }
        }

        /**
         * mixiのトークンファイルとクッキーだけを無効化します。親クラスの処理は mixi の削除を
         * 呼ぶので、ここで上書きしないと互いに呼び合って終わりません。
         */
        @Override
        protected void invalidateFileAndCookie(List<String> fileNameList) {
                Context context = getOAuthTokenFileAccessContext();
                for (String fileName : fileNameList) {
                        OutputStream os = null;
                        try {
                                // Opening with MODE_PRIVATE truncates the file and nothing is
                                // written, so each listed file ends up empty rather than removed.
                                // A failure on one file is logged and the loop moves on to the
                                // next.
                                os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                                os.flush();
                        } catch (IOException e) {
                                SpLog.d(TAG, "ファイルの無効化に失敗しました", e);
                        } finally {
                                IOUtils.closeQuietly(os);
                        }
                }
                // The mixi.jp cookies are removed once, after all files, using the activity held
                // by the parent class.
                CookieUtil.removeCookie(activity, "http://mixi.jp");
        }
}

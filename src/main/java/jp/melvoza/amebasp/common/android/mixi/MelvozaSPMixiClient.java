/*
 * Wraps MixiOAuthManager for one Activity. It exchanges an authorization code for a mixi token,
 * which the manager saves, and returns that token as a MixiAccount. It also deletes the saved
 * token on request.
 */
package jp.melvoza.amebasp.common.android.mixi;

import android.app.Activity;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;

/**
 * mixiのトークンの取得・破棄を行うクラス
 */
public class MelvozaSPMixiClient {

        private final Activity activity;

        public MelvozaSPMixiClient(Activity activity) {
                this.activity = activity;
        }

        /**
         * 認証コードからトークンを取得して保存します。
         *
         * @param code 認証コード
         * @return mixiのアカウント
         * @throws Exception 取得に失敗した場合
         */
        public MixiAccount getAccessTokenByOAuth(String code) throws Exception {
                // A new manager is built on each call and keeps nothing between calls.
                // getOAuthToken is read only after setOAuthTokenByCode returns, because that call
                // blocks until the token request ends and throws if it fails.
                MixiOAuthManager oauthManager = new MixiOAuthManager(activity);
                oauthManager.setOAuthTokenByCode(code);
                MelvozaOAuthToken token = oauthManager.getOAuthToken();
                return new MixiAccount(token.getAccessToken(), token.getRefreshToken(), token.getExpire());
        }

        /**
         * 保存していたmixiのトークンを破棄します。
         */
        public void removeSavedMixiAccount() {
                new MixiOAuthManager(activity).deleteOAuthToken();
        }
}

/*
 * Mixi subtype of MelvozaOAuthToken that adds no fields and passes the access token, refresh token
 * and expiry straight to its parent.
 */
package jp.melvoza.amebasp.common.android.mixi;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;

/**
 * mixiのアカウント(トークンとその期限)
 */
public class MixiAccount extends MelvozaOAuthToken {

        public MixiAccount(String accessToken, String refreshToken, long expire) {
                super(accessToken, refreshToken, expire);
        }
}

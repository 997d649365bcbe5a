/*
 * Immutable pair of an access token and its expiry time in milliseconds. Both values are set only
 * by the constructor, and getAccessToken returns the token.
 */
package jp.melvoza.amebasp.common.android.facebook;

/**
 * Facebookのアカウント(アクセストークンとその期限)
 */
public class FacebookAccount {

    private final String accessToken;

    /** 期限(ミリ秒、-1は期限なし) */
    private final long expire;

    public FacebookAccount(final String accessToken, final long expire) {
        this.accessToken = accessToken;
        this.expire = expire;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

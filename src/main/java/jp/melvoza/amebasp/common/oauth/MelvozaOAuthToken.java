/*
 * Immutable value object for an access token, refresh token and expiry; it only stores them, so
 * callers must check expiry and handle the -1 case themselves.
 */
package jp.melvoza.amebasp.common.oauth;

/**
 * OAuthトークン
 */
public class MelvozaOAuthToken {

	/** アクセストークン */
	private final String accessToken;

	/** リフレッシュトークン */
	private final String refreshToken;

	/** 有効期限(ミリ秒、-1は期限なし) */
	private final long expire;

	public MelvozaOAuthToken(String accessToken, String refreshToken, long expire) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expire = expire;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpire() {
		return expire;
	}
}

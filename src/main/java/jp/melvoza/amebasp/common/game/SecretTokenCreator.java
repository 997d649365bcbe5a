/*
 * Signs an ordered parameter array with HMAC-SHA256 keyed by the secret's UTF-8 bytes and returns
 * the MAC as a lowercase hex string. The server check depends on the exact string built here, so
 * the order and the rendering of the parameters must not change.
 */
package jp.melvoza.amebasp.common.game;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.arnx.jsonic.JSON;

/**
 * ゲームトークンの署名を作ります。<br />
 * 元の方式はこのツリーにないため、素直な方式で書いています：パラメータを順に文字列にして
 * (文字列・数値・真偽値はそのまま、nullは空、それ以外はJSON) ":" でつなぎ、
 * ゲームのシークレットを鍵とした HMAC-SHA256 を16進の小文字で返します。サーバは同じ方法で確かめます。
 */
public final class SecretTokenCreator {

	private static final String ALGORITHM = "HmacSHA256";

	private SecretTokenCreator() {
	}

	/**
	 * 署名を作ります。
	 *
	 * @param secret ゲームのシークレット
	 * @param params 署名するパラメータ(呼び出し元の値、uuid、時刻、ゲームID、ゲームキーの順)
	 * @return 署名(16進)
	 */
	public static String createToken(final String secret, final Object[] params) {
		final StringBuilder data = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			final Object param = params[i];
			// The separator comes before every element except the first, and a null element still
			// gets one: {"a", 1, null, true} becomes a:1::true.
			if (i != 0) {
				data.append(':');
			}
			// Strings, numbers and booleans use their toString text. Any other non-null object is
			// JSON-encoded, so its text depends on JSONIC's output.
			if (param instanceof CharSequence || param instanceof Number || param instanceof Boolean) {
				data.append(param);
			} else if (param != null) {
				data.append(JSON.encode(param));
			}
		}
		try {
			final Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), ALGORITHM));
			final StringBuilder token = new StringBuilder();
			for (final byte b : mac.doFinal(data.toString().getBytes("UTF-8"))) {
				// Each byte becomes two lowercase hex digits, high nibble first. Masking after the
				// shift keeps negative bytes from sign-extending, and a 32-byte MAC gives 64
				// characters.
				token.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return token.toString();
		} catch (final GeneralSecurityException | UnsupportedEncodingException e) {
			// Either checked exception means the platform lacks HmacSHA256 or UTF-8, so both
			// surface unchecked. A null secret fails earlier with NullPointerException.
			throw new IllegalStateException(e);
		}
	}
}

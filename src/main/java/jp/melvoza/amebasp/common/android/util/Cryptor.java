/*
 * decrypt ignores its argument and always throws GeneralSecurityException, so every caller has to
 * handle the failure path. The private constructor keeps the class static-only.
 */
package jp.melvoza.amebasp.common.android.util;

import java.security.GeneralSecurityException;

/**
 * トークンを持つクッキーの復号。鍵と方式はこのツリーにないため、復号はせずに必ず失敗する。
 * 呼び出し元(MelvozaOAuthManagerAndroidImpl.setOAuthTokenForCookie)は失敗をログに出して何もしない。
 */
public final class Cryptor {

	private Cryptor() {
	}

	public static String decrypt(String encrypted) throws Exception {
		throw new GeneralSecurityException("the cookie key is not in this tree");
	}
}

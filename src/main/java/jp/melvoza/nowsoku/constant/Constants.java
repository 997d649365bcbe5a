/*
 * Holds the Basic authentication ID and password; the private constructor prevents instances.
 */
package jp.melvoza.nowsoku.constant;

/**
 * 定数.
 */
public final class Constants {

    /** ステージング環境のBasic認証ID (Urls.BASIC_AUTHORIZE の時のみ使用). */
    public static final String BASIC_AUTH_ID = "YOUR_BASIC_AUTH_ID";

    /** ステージング環境のBasic認証パスワード. */
    public static final String BASIC_AUTH_PASS = "YOUR_BASIC_AUTH_PASS";

    private Constants() {
    }
}

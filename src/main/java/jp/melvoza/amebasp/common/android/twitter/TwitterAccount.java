/*
 * Mutable holder of a user name, token and token secret in public fields. The constructor sets all
 * three together and callers may change them afterward.
 */
package jp.melvoza.amebasp.common.android.twitter;

/**
 * Twitterのアカウント。JSONのキー userName, token, tokenSecret で保存される。
 */
public class TwitterAccount {

    public String userName;

    public String token;

    public String tokenSecret;

    public TwitterAccount(String userName, String token, String tokenSecret) {
        this.userName = userName;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }
}

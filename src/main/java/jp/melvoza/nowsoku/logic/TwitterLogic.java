/*
 * Holds the Twitter session and posts to it. The OAuth token and secret live in the shared
 * preferences from ShareUtil. setToken writes them, logout blanks them, and isLogin reads them
 * back. postToTwitter sends a status and maps errors to an int code. postToTwitpic uploads an
 * image file and stores the returned URL.
 */
package jp.melvoza.nowsoku.logic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import jp.melvoza.nowsoku.db.SharedPreferencesHelper;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.util.ShareUtil;
import jp.melvoza.nowsoku.utils.DLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * Twitter投稿用ロジック
 */
public final class TwitterLogic {

    private static final String TAG = TwitterLogic.class.getSimpleName();

    /**
     * Preference keys shared by all methods here; setToken writes them and the rest read them.
     */
    private static final String PREF_TOKEN        = "token";
    private static final String PREF_TOKEN_SECRET = "tokenSecret";

    private final Application mApp;

    public TwitterLogic(Context context) {
        // Keeping only the application context means this object does not hold an Activity that
        // passes in its own context.
        mApp = (Application) context.getApplicationContext();
    }

    /**
     * 画像を投稿する
     * @param photo 投稿画像
     * @return TwitPic画像URLレスポンス
     */
    public String postToTwitpic(Uri photo) {

        DLog.d(TAG, "(ENTER)postToTwitpic(%s)", photo);
        String response;

        try {
            // The content URI is resolved to a file path because the upload call takes a File.
            String fullPath = ContentImageUtility.getFilePath(mApp, photo);
            File imagefile = new File(fullPath);

            SharedPreferences pref = ShareUtil.getSharedPreferences(mApp);
            // Empty defaults mean that with no saved session the upload still runs, with blank
            // credentials.
            String token = pref.getString(PREF_TOKEN, ""); //$NON-NLS-1$
            String tokenSecret = pref.getString(PREF_TOKEN_SECRET, ""); //$NON-NLS-1$

            MediaProvider mediaProvider = MediaProvider.TWITPIC;

            ConfigurationBuilder conf = new ConfigurationBuilder()
                .setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY")
                .setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET")
                .setOAuthAccessToken(token)
                .setOAuthAccessTokenSecret(tokenSecret)
                .setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY") //$NON-NLS-1$
            ;

            // The same configuration carries both the user's OAuth credentials and the media
            // provider API key used by the upload.
            ImageUploadFactory factory = new ImageUploadFactory(conf.build());
            response = factory.getInstance(mediaProvider).upload(imagefile, "");
            SharedPreferencesHelper preference = new SharedPreferencesHelper(mApp);
            // Only reached after a successful upload; the previous URL is left as it was when the
            // upload throws.
            preference.setTwitpicPreviousUrl(response);

        } catch (TwitterException e) {

            // Only TwitterException is caught, and it yields an empty string. Any other exception,
            // such as from a bad path, propagates to the caller.
            response = ""; //$NON-NLS-1$
            e.printStackTrace();
        }

        return response;
    }

    /**
     * つぶやく
     * @param status つぶやき文字列
     * @return 0:成功(重複投稿を含む), 900:ネット接続エラー, 2:その他のエラー
     */
    public int postToTwitter(final String status) {

        String token;
        String tokenSecret;

        // Stays 0 unless a non-duplicate TwitterException is caught.
        int code = 0;

        SharedPreferences pref = ShareUtil.getSharedPreferences(mApp);
        token = pref.getString(PREF_TOKEN, "");
        tokenSecret = pref.getString(PREF_TOKEN_SECRET, "");

        Twitter twitter = ShareUtil.getTwitter(token, tokenSecret);
        try {
            twitter.updateStatus(status);
        } catch (TwitterException e) {
            // Error 187 (duplicate status) is treated as success, so the method returns 0 just as
            // on a normal post.
            if (e.getErrorCode() == 187) {
                DLog.d(TAG, "twitter : duplicate");
            } else {
                DLog.w(TAG, "%s", e);
                // A message of "offline server call" maps to 900 and anything else to 2; for
                // example, an authentication error returns 2.
                code = e.getMessage().equals("offline server call") ? 900 : 2; //$NON-NLS-1$
            }
        }

        return code;
    }

    /**
     * twitterからログアウトする。token,tokenSecretを初期化する。
     */
    public void logout() {

        SharedPreferences pref = ShareUtil.getSharedPreferences(mApp);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_TOKEN,        "");
        editor.putString(PREF_TOKEN_SECRET, "");
        // commit writes synchronously, so isLogin returns false right after this returns.
        editor.commit();
    }

    /**
     * twitterのログインを判定する
     * @return ログイン状態の場合はtrue
     */
    public boolean isLogin() {

        SharedPreferences pref = ShareUtil.getSharedPreferences(mApp);
        String token = pref.getString(PREF_TOKEN, "");
        String tokenSecret = pref.getString(PREF_TOKEN_SECRET, "");

        // Both values must be non-empty; a stored token with an empty secret counts as logged out.
        if (!(TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenSecret))) {
            return true;
        }
        return false;
    }

    /**
     * OAuth認証後に取得したアクセストークンを保存する
     * @param accessToken アクセストークン
     * @param accessTokenSecret アクセストークンシークレット
     */
    public void setToken(String accessToken, String accessTokenSecret) {
        SharedPreferences pref = ShareUtil.getSharedPreferences(mApp);
        // Both values are written in one commit, so the token and secret are saved together.
        pref.edit()
            .putString(PREF_TOKEN,        accessToken)
            .putString(PREF_TOKEN_SECRET, accessTokenSecret)
            .commit();
    }
}

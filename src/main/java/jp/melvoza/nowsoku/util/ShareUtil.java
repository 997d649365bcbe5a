/*
 * Holds sharing constants, a lazily cached SharedPreferences, intent-data storage and a factory
 * for twitter4j clients. None of the methods depend on each other.
 */
package jp.melvoza.nowsoku.util;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * 共有に関する定数・ユーティリティクラス。
 */
public final class ShareUtil {

    /** キャッシュした{@link SharedPreferences} */
    private static volatile SharedPreferences sPref;

    /** {@link SharedPreferences}のファイル名 */
    private static final String SHARED_PREFERENCES_FILE_NAME = "jp.melvoza.nowsoku";

    /** 投稿の種類：いまそくモード */
    public static final String POST_NOW = "postnow";

    /** 投稿の種類：Melvoza ID選択時 */
    public static final String POST_AMRBAID = "amebaid";

    /** 投稿の種類：Twitter選択時 */
    public static final String POST_TWITTER = "posttwiter";

    /** CLIENT_ID */
    public static final String CLIENT_ID = "1004";

    private static final String PREFERENCE_COMMON_SETTINGS = "jp.melvoza.gg_commonsetting";
    private static final String PREFERENCE_COMMON_SETTINGS_EFFECT_ON = "effecton";
    private static final String PREFERENCE_COMMON_SETTINGS_IMAGE_URI = "imageurl";

    /**
     * private コンストラクタ。
     */
    private ShareUtil() {
    }

    /**
     * {@link SharedPreferences}を取得します。
     *
     * @param context コンテキスト
     * @return {@link SharedPreferences}
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // The first caller's context decides the cached instance, and later calls reuse it
        // whatever context they pass. volatile makes a published instance visible to other
        // threads.
        if (null == sPref) {
            sPref = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        }
        return sPref;
    }

    /**
     * 画像URLとフィルタエフェクトの状態を保存。
     *
     * @param context コンテキスト
     * @param url url文字列
     * @param flg フラグ
     */
    public static void saveIntentData(Context context, String url, boolean flg) {
        // Writes to a different file, with different keys, from
        // ContentImageUtility.saveIntentData, so values saved through one are not read back
        // through the other.
        SharedPreferences pref =
                context.getSharedPreferences(PREFERENCE_COMMON_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_COMMON_SETTINGS_IMAGE_URI, url);
        editor.putBoolean(PREFERENCE_COMMON_SETTINGS_EFFECT_ON, flg);
        editor.commit();
    }

    /**
     * Twitterに投稿するのに必要なオブジェクト
     *
     * @param token　トークン
     * @param token_secret　シークレット
     * @return Twitterに投稿するのに必要なオブジェクト
     */
    public static Twitter getTwitter(String token, String token_secret) {
        // A fresh configuration and client are built on each call. The consumer key and secret are
        // fixed in code, and only the access token pair comes from the caller.
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey("YOUR_CONSUMER_KEY");
        confbuilder.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
        confbuilder.setOAuthAccessToken(token);
        confbuilder.setOAuthAccessTokenSecret(token_secret);
        // Asks twitter4j to include retweets in timeline results.
        confbuilder.setIncludeRTsEnabled(true);

        TwitterFactory factory = new TwitterFactory(confbuilder.build());
        Twitter twitter = factory.getInstance();
        return twitter;
    }
}

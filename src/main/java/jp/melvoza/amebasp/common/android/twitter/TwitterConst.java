/*
 * Static string constants for the Twitter consumer key and secret, plus one API key for each of
 * several image-posting services. These are compile-time constants, so Java copies their values
 * into the classes that use them, and those classes must be recompiled after a change. The private
 * constructor blocks instantiation.
 */
package jp.melvoza.amebasp.common.android.twitter;

/**
 * Twitterと画像投稿サービスのキー(アプリ毎に差し替える値)
 */
public class TwitterConst {

    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public static final String IMG_LY_API_KEY = "YOUR_IMG_LY_API_KEY";
    public static final String MOBYPICTURE_API_KEY = "YOUR_MOBYPICTURE_API_KEY";
    public static final String PLIXI_API_KEY = "YOUR_PLIXI_API_KEY";
    public static final String POSTEROUS_API_KEY = "YOUR_POSTEROUS_API_KEY";
    public static final String TWIPL_API_KEY = "YOUR_TWIPL_API_KEY";
    public static final String TWIPPLE_API_KEY = "YOUR_TWIPPLE_API_KEY";
    public static final String TWITGOO_API_KEY = "YOUR_TWITGOO_API_KEY";
    public static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
    public static final String YFROG_API_KEY = "YOUR_YFROG_API_KEY";
    public static final String LOCKERZ_API_KEY = "YOUR_LOCKERZ_API_KEY";

    private TwitterConst() {
    }
}

/*
 * Wraps twitter4j for one Twitter account: getting an access token by xAuth or by an OAuth request
 * token plus PIN, posting a status, uploading an image through a chosen media provider, and
 * keeping the account in a private file. Every Twitter instance is built from createTwitterFactory
 * with the app consumer key and secret; tweet adds the stored user token and secret, and
 * uploadFile builds its own configuration with the same four values. The account is stored as JSON
 * in a private file named TwitterAuthToken, and save, read and remove all switch to the same other
 * context when IS_MELVOZA is set. The class keeps no state between calls besides its log tag.
 */
package jp.melvoza.amebasp.common.android.twitter;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jp.melvoza.amebasp.common.android.util.ContextUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.util.ClassUtil;
import jp.melvoza.amebasp.common.util.StringUtil;
import jp.melvoza.framework.utils.CookieUtil;

import net.arnx.jsonic.JSON;

import org.apache.commons.io.IOUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class MelvozaSPTwitterClient {

    private final String TAG = MelvozaSPTwitterClient.class.getSimpleName();

    public TwitterAccount getAccessTokenByXAuth(String userId, String password) throws Exception {
        TwitterFactory twitterFactory = createTwitterFactory();
        Twitter twitter = twitterFactory.getInstance();
        // xAuth exchange: user id and password go straight to getOAuthAccessToken, and the
        // returned account takes the given user id as its name.
        AccessToken accessToken = twitter.getOAuthAccessToken(userId, password);
        return new TwitterAccount(userId, accessToken.getToken(), accessToken.getTokenSecret());
    }

    public TwitterAccount getAccessTokenByOAuth(RequestToken rt, String pinCode) throws Exception {
        TwitterFactory twitterFactory = createTwitterFactory();
        Twitter twitter = twitterFactory.getInstance();
        AccessToken accessToken = twitter.getOAuthAccessToken(rt, pinCode);
        // Unlike the xAuth path, the account name is the screen name reported by Twitter after the
        // exchange, not an input.
        String userId = twitter.getScreenName();
        return new TwitterAccount(userId, accessToken.getToken(), accessToken.getTokenSecret());
    }

    public void tweet(String tweetStr, TwitterAccount twitterAccount) throws Exception {
        TwitterFactory twitterFactory = createTwitterFactory();
        // No token request is made here; the stored token pair is wrapped and the factory builds
        // an authorized instance from it.
        AccessToken accessToken = new AccessToken(twitterAccount.token, twitterAccount.tokenSecret);
        Twitter twitter = twitterFactory.getInstance(accessToken);
        twitter.updateStatus(tweetStr);
    }
    
    public String uploadFile(String filePath, MediaProvider mediaProvider, TwitterAccount twitterAccount) throws TwitterException {
        // A null message makes the other overload upload the file without text.
        return uploadFile(filePath, null, mediaProvider, twitterAccount);
    }

    public String uploadFile(String filePath, String message, MediaProvider mediaProvider, TwitterAccount twitterAccount) throws TwitterException {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(true);

        MediaProvider mediaProv = null;

        cb.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
        cb.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
        cb.setOAuthAccessToken(twitterAccount.token);
        cb.setOAuthAccessTokenSecret(twitterAccount.tokenSecret);

        // Each branch copies the matching provider and its API key from TwitterConst into the
        // configuration; a provider not listed here leaves mediaProv null.
        if (mediaProvider.equals(MediaProvider.IMG_LY)) {
            cb.setMediaProviderAPIKey(TwitterConst.IMG_LY_API_KEY);
            mediaProv = MediaProvider.IMG_LY;
        } else if (mediaProvider.equals(MediaProvider.MOBYPICTURE)) {
            cb.setMediaProviderAPIKey(TwitterConst.MOBYPICTURE_API_KEY);
            mediaProv = MediaProvider.MOBYPICTURE;
        } else if (mediaProvider.equals(MediaProvider.PLIXI)) {
            cb.setMediaProviderAPIKey(TwitterConst.PLIXI_API_KEY);
            mediaProv = MediaProvider.PLIXI;
        } else if (mediaProvider.equals(MediaProvider.POSTEROUS)) {
            cb.setMediaProviderAPIKey(TwitterConst.POSTEROUS_API_KEY);
            mediaProv = MediaProvider.POSTEROUS;
        } else if (mediaProvider.equals(MediaProvider.TWIPL)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWIPL_API_KEY);
            mediaProv = MediaProvider.TWIPL;
        } else if (mediaProvider.equals(MediaProvider.TWIPPLE)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWIPPLE_API_KEY);
            mediaProv = MediaProvider.TWIPPLE;
        } else if (mediaProvider.equals(MediaProvider.TWITGOO)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWITGOO_API_KEY);
            mediaProv = MediaProvider.TWITGOO;
        } else if (mediaProvider.equals(MediaProvider.TWITPIC)) {
            cb.setMediaProviderAPIKey(TwitterConst.TWITPIC_API_KEY);
            mediaProv = MediaProvider.TWITPIC;
        } else if (mediaProvider.equals(MediaProvider.YFROG) || mediaProvider == null) {
            cb.setMediaProviderAPIKey(TwitterConst.YFROG_API_KEY);
            mediaProv = MediaProvider.YFROG;
        } else if (mediaProvider.equals(MediaProvider.LOCKERZ) || mediaProvider == null) {
            cb.setMediaProviderAPIKey(TwitterConst.LOCKERZ_API_KEY);
            mediaProv = MediaProvider.LOCKERZ;
        }
        // The factory is built from this configuration alone, so the upload is signed with the
        // account's token pair and the provider key picked above.
        ImageUpload upload = new ImageUploadFactory(cb.build()).getInstance(mediaProv);
        File file = new File(filePath);
        String fileUrl;
        // Blank messages, as StringUtil.isBlank judges them, upload the file alone; otherwise the
        // message goes with it, and the string returned by the upload is handed back as the file
        // URL.
        if (StringUtil.isBlank(message)){
            fileUrl = upload.upload(file);
        } else {
            fileUrl = upload.upload(file,message);
        }

        return fileUrl;
    }

    public void saveTwitterAccount(Context context, TwitterAccount act) {

        // Rejects a null account and a missing or empty token or secret before anything is
        // written; the user name is not checked.
        if (act == null || act.token == null || act.tokenSecret == null || act.token.length() == 0
                || act.tokenSecret.length() == 0) {
            throw new IllegalArgumentException("アカウント情報がnullです。");
        }

        if (MelvozaOAuthConst.IS_MELVOZA) {
            // With IS_MELVOZA the file is written under another context, so read, save and delete
            // must all switch the same way to hit one file.
            context = ContextUtil.getMelvozaSPHomeContext(context);
        }
        // getSavedTwitterAccount reads back the keys userName, token and tokenSecret, so the
        // encoded form must use those names.
        String jsonStr = JSON.encode(act);

        OutputStream os = null;
        try {
            // MODE_PRIVATE replaces any earlier file, so only one account is kept; a write error
            // is only logged and the method returns normally.
            os = context.openFileOutput("TwitterAuthToken", Context.MODE_PRIVATE);
            IOUtils.write(jsonStr, os, "UTF-8");
        } catch (IOException e) {
            SpLog.d(TAG, "トークン情報の書き込みに失敗しました", e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    public TwitterAccount getSavedTwitterAccount(Context context) {

        TwitterAccount token = null;
        if (MelvozaOAuthConst.IS_MELVOZA) {
            context = ContextUtil.getMelvozaSPHomeContext(context);
        }
        InputStream is = null;
        try {
            is = context.openFileInput("TwitterAuthToken");
            String jsonStr = IOUtils.toString(is, "UTF-8");
            // An empty file yields null, the same as a missing file, whose IOException from
            // openFileInput is logged below.
            if (TextUtils.isEmpty(jsonStr)) {
                return token;
            }
            Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(jsonStr);
            // Values are looked up by the same keys the saved JSON uses and passed through
            // ClassUtil.adjustObjectType to get Strings.
            String userId = ClassUtil.adjustObjectType(jsonMap.get("userName"), String.class);
            String keyStr = ClassUtil.adjustObjectType(jsonMap.get("token"), String.class);
            String secretKeyStr = ClassUtil.adjustObjectType(jsonMap.get("tokenSecret"), String.class);
            token = new TwitterAccount(userId, keyStr, secretKeyStr);
        } catch (IOException e) {
            SpLog.d(TAG, "トークン情報の読み込みに失敗しました", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return token;
    }

    

    public void removeSavedTwitterAccount(Context context){
        if (MelvozaOAuthConst.IS_MELVOZA) {
            context = ContextUtil.getMelvozaSPHomeContext(context);
        }
        // After deletion getSavedTwitterAccount returns null; the Twitter host cookies are cleared
        // as well through CookieUtil.
        context.deleteFile("TwitterAuthToken");
        
        String TWITTER_HOST = "http://twitter.com";
        CookieUtil.removeCookie(context, TWITTER_HOST);
    }
    
    /**
     * Builds factories with only the consumer key and secret; callers add the user token through
     * getInstance, as tweet does, or obtain one through the access-token methods.
     */
    public TwitterFactory createTwitterFactory() {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
        configurationBuilder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
        return new TwitterFactory(configurationBuilder.build());
    }
}

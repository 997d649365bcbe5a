/*
 * Posts a message to the Now service, to Twitter, or to both, on a background thread. Latches
 * block that thread until the asynchronous callbacks finish, and a single error code is reported
 * to PostLogic.onPostFinish at the end. In POST_TWITTER mode only postTwitter runs. Otherwise any
 * image is uploaded first, then postNow sends a post or reply and waits on a latch released by
 * PostNowResultListener; in POST_NOW_AND_TWITTER mode that listener chains into postTwitter. The
 * error code and the share latch are static, so they are shared by all instances and reset by each
 * constructor.
 */
package jp.melvoza.nowsoku.task;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.core.platform.image.RegistImageResult;
import jp.melvoza.amebasp.core.platform.now.MelvozaPlatformNowClient;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ShareUtil;
import jp.melvoza.nowsoku.utils.CountDownLatchUtil;
import jp.melvoza.nowsoku.utils.DLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Now投稿のタスク実装
 */
public class PostNowAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = PostNowAsyncTask.class.getSimpleName();

    /**
     * Values of mMode. POST_NOW and POST_NOW_AND_TWITTER both go through postNow; the combined
     * mode reaches Twitter from the listener.
     */
    public static final int POST_NOW = 0;
    public static final int POST_TWITTER = 1;
    public static final int POST_NOW_AND_TWITTER = 2;

    /**
     * Zero means success. Codes set here are 1 for a shortener failure, 3 for a Now failure, 4 for
     * unauthorized and 900 for an offline server call. Nonzero codes returned by the image upload
     * or by postToTwitter are stored as they are, and the last write wins.
     */
    private static int sErrCode; // エラーコード

    /**
     * A one-count latch passed to CountDownLatchUtil.countDownAndAwait at the end of the Twitter
     * path, in makeBitlyUrl's failure paths and in several listener paths.
     */
    private static CountDownLatch sShareLatch;         // ついったーとの同期をとるためのラッチ

    private final String mNowMessage;

    private final String mTwitterMessage;

    private final String mKijiUrl;

    private final Uri mImageUri;

    private final MelvozaOAuthManager mOAuthManager;

    private final TwitterLogic mTwitterLogic;

    private final Application mApp;

    private final int mMode;

    private final String mReplyId;
    private final String mReplyKijiId;

    public PostNowAsyncTask(Context context, PostLogic.PostParameter postParam) {
        mTwitterLogic = new TwitterLogic(context);
        mApp = (Application) context.getApplicationContext();
        mNowMessage = postParam.getNowMessage();
        mImageUri = postParam.getImageUri();
        mOAuthManager = postParam.getOAuthManager();
        mMode = postParam.getMode();
        mTwitterMessage = postParam.getTwitterMessage();
        mKijiUrl = postParam.getKijiUrl();
        mReplyId = postParam.getReplyId();
        mReplyKijiId = postParam.getKijiId();
        // Each new task replaces the shared latch and clears the shared error code, so a previous
        // task's values do not carry over.
        setShareLatch(new CountDownLatch(1));
        clearErrorCode();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (mMode == POST_TWITTER) {
                postTwitter();
            } else {
                if (mImageUri != null) {
                    postNowWithImage(mApp);
                } else {
                    postNow(null);
                }
            }
        } finally {
            // Placed in finally so that onPostFinish receives sErrCode even when a runtime
            // exception escapes the posting calls.
            PostLogic.getInstance(mApp)
                     .onPostFinish(sErrCode);
        }
        return null;
    }

    private static void clearErrorCode() {
        sErrCode = 0;
    }

    private static void setShareLatch(CountDownLatch shareLatch) {
        sShareLatch = shareLatch;
    }

    private void postTwitter() {
        // Twitterへ投稿
        String imageurl = "";
        // Without an image, imageurl stays "" and is still passed below as the replacement for the
        // image marker.
        if (mImageUri != null) {
            imageurl = mTwitterLogic.postToTwitpic(mImageUri);
        }
        String message = "";
        if (!TextUtils.isEmpty(mKijiUrl)) {
            // makeBitlyUrl returns "" on failure, and that empty string then replaces the article
            // marker.
            String shortUrl = makeBitlyUrl(mKijiUrl);
            message = PostLogic.replaceWord(
                    "<kij src=\"http://stadf",
                    mTwitterMessage,
                    shortUrl);
        }
        // If message is still empty (no article URL, or the replacement gave ""), the image marker
        // is replaced in the original Twitter text; otherwise the URL-substituted text is used.
        if ("".equals(message)) {
            message = PostLogic.replaceWord(
                    "<oek src=\"http://stadt",
                    mTwitterMessage,
                    imageurl);
        } else {
            message = PostLogic.replaceWord(
                    "<oek src=\"http://stadt",
                    message,
                    imageurl);
        }
        int result = mTwitterLogic.postToTwitter(message);
        if (result != 0) { // Twitterの投稿失敗時はエラーコードを上書きし、Now投稿の成否を無視
            sErrCode = result;
        }
        // Runs after the Twitter post whether it succeeded or not.
        CountDownLatchUtil.countDownAndAwait(sShareLatch);
    }

    /**
     * Now投稿
     *
     * @param imageId
     *            イメージID
     */
    private void postNow(String imageId) {

        MelvozaPlatformNowClient clientNow = new MelvozaPlatformNowClient(mOAuthManager);
        // A per-call latch released by the listener. The await at the end keeps the background
        // thread blocked until the Now request reports back.
        CountDownLatch latch = new CountDownLatch(1);
        // The third argument makes the listener chain into postTwitter once the Now result
        // arrives.
        PostNowResultListener postNowResultListener = new PostNowResultListener(
                this, latch, mMode == POST_NOW_AND_TWITTER);

        // Both markers are replaced with "" in the Now text, so only the Twitter text gets the
        // short URL and the image URL.
        String message = PostLogic.replaceWord(
                "<kij src=\"http://stadf",
                mNowMessage,
                "");
        message = PostLogic.replaceWord(
                "<oek src=\"http://stadt",
                message,
                "");

        // The call is a reply only when both the reply ID and the article ID are non-empty;
        // otherwise it is a plain post, tracked with whether an image ID was given.
        if (TextUtils.isEmpty(mReplyId) || TextUtils.isEmpty(mReplyKijiId)) {
            clientNow.postNow(message, imageId, ShareUtil.CLIENT_ID, postNowResultListener);
            MelvozaPatriotTracker.trackPost(imageId != null);
        } else {
            clientNow.postReply(message, imageId, mReplyId, mReplyKijiId,
                    ShareUtil.CLIENT_ID, postNowResultListener);
            MelvozaPatriotTracker.trackComment(false, mReplyId, mReplyKijiId);
        }

        CountDownLatchUtil.await(latch);
    }

    /**
     * 画像つきNow投稿
     *
     * @param context Context
     */
    private void postNowWithImage(Context context) {
        PostLogic logic = PostLogic.getInstance(context);
        // The pair holds the upload result first and an error code second.
        Pair<RegistImageResult, Integer> result = logic.postImage(mOAuthManager, mImageUri);

        // A non-zero code from the image upload skips the Now post. A null result or a null image
        // ID also skips it, as a Now failure (3).
        if (result.second != null && result.second != 0) {
            // イメージの投稿でエラーが起きているので、Now投稿をせずに終了させる。
            sErrCode = result.second;
        } else if (result.first == null) {
            DLog.critical(TAG, "result is null");
            sErrCode = 3;
        } else {
            String imageId = result.first.getImageId();
            if (imageId == null) {
                DLog.critical(TAG, "Image ID is null");
                sErrCode = 3;
            } else {
                postNow(imageId);
            }
        }
    }

    /**
     * Receives the Now request result. On every path it counts down the postNow latch, and
     * depending on the path it also calls postTwitter or countDownAndAwait on the share latch.
     */
    protected static class PostNowResultListener implements MelvozaOAuthRequestListener<Void> {

        /**
         * Weak reference, so a collected task skips the Twitter post while the latch below is
         * still counted down.
         */
        private final WeakReference<PostNowAsyncTask> mTask;

        private final CountDownLatch mCountDown;
        private final boolean mTwitterEnabled;

        public PostNowResultListener(PostNowAsyncTask task, CountDownLatch latch, boolean twitterEnabled) {
            mTask = new WeakReference<PostNowAsyncTask>(task);
            mCountDown = latch;
            mTwitterEnabled = twitterEnabled;
        }

        @Override
        public void onSuccess(Void result) {
            postTwitterOrFinish();
            // CountDownLatch#countDownはpostTwitterOrFinish()内でカウントします。
        }

        @Override
        public void onFailure(Throwable exception) {
            DLog.d(TAG, "onFailure(%s)", exception);

            // エラー処理
            if ("offline server call".equals(exception.getMessage())) {
                sErrCode = 900;
                mCountDown.countDown();
                CountDownLatchUtil.countDownAndAwait(sShareLatch);
            } else if (exception instanceof UnauthorizedException) {
                sErrCode = 4;
                mCountDown.countDown();
                CountDownLatchUtil.countDownAndAwait(sShareLatch);
            } else {
                // Any other failure records 3 but still tries Twitter in combined mode.
                // postTwitter overwrites the code if Twitter also fails, so a result of 3 means
                // only Now failed.
                sErrCode = 3;
                postTwitterOrFinish();
            }
        }

        /**
         * In Twitter mode, postTwitter runs on the callback's thread before the postNow latch is
         * released. postNow's await therefore covers the Twitter post, and postTwitter handles the
         * share latch itself.
         */
        private void postTwitterOrFinish() {
            if (mTwitterEnabled) {
                PostNowAsyncTask task = mTask.get();
                if (task != null) {
                    task.postTwitter();
                }
                mCountDown.countDown();
            } else {
                mCountDown.countDown();
                CountDownLatchUtil.countDownAndAwait(sShareLatch);
            }
        }
    }

    /**
     * Shortens longUrl with the bit.ly v3 shorten API and returns data.url from the JSON reply. On
     * an HTTP, I/O or JSON failure it sets sErrCode to 1 (or 900 when offline), calls
     * countDownAndAwait on the share latch and returns "".
     */
    private static String makeBitlyUrl(String longUrl) {

        DLog.d(TAG, "(ENTER)makeBitlyUrl(%s)", longUrl);

        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // Both the connect and the read timeouts are 20000 ms, that is 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);

        Uri.Builder uriBuilder = Uri.parse("http://api.bit.ly/v3/shorten")
                                    .buildUpon()
                                    .appendQueryParameter("login", "YOUR_BITLY_LOGIN")
                                    .appendQueryParameter("apiKey", "YOUR_BITLY_API_KEY")
                                    .appendQueryParameter("longUrl", longUrl)
                                    .appendQueryParameter("format", "json");
        String url = uriBuilder.build().toString();

        HttpGet httpRequest = new HttpGet(url);

        String jsonResponse = "";

        try {
            HttpResponse response = client.execute(httpRequest);
            // A null response or any status other than 200 counts as a failure, with the body not
            // read.
            if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                sErrCode = 1;
                CountDownLatchUtil.countDownAndAwait(sShareLatch);
                return "";
            }

            HttpEntity messageEntity = response.getEntity();
            jsonResponse = EntityUtils.toString(messageEntity);
        } catch (ClientProtocolException e) {
            if ("offline server call".equals(e.getMessage())) {
                sErrCode = 900;
            } else {
                sErrCode = 1;
            }
            CountDownLatchUtil.countDownAndAwait(sShareLatch);
            return "";
        } catch (IOException e) {
            sErrCode = 1;
            CountDownLatchUtil.countDownAndAwait(sShareLatch);
            return "";
        } finally {
            // Runs on every exit, including the early returns, so the client's connections are
            // always shut down.
            client.getConnectionManager().shutdown();
        }

        String returnUrl = "";
        try {
            JSONObject jsonObj = new JSONObject(jsonResponse);
            // A reply without a data object, or without a url, yields "" with no error code set.
            JSONObject jsonResults = jsonObj.optJSONObject("data");
            if (jsonResults != null) {
                returnUrl = jsonResults.optString("url");
            }
        } catch (JSONException e) {
            sErrCode = 1;
            CountDownLatchUtil.countDownAndAwait(sShareLatch);
        }

        return returnUrl;
    }

}

/*
 * Runs posts for the whole app through one instance. post stores the parameters, stamps the start
 * time and launches a PostNowAsyncTask; onPostFinish later schedules, through a Handler, a
 * callback that clears the running task and gives the status to the weakly held listener.
 * Parameters stay stored after a non-zero status so repost can resend them; status 0 clears them.
 * mLock guards the state these calls share. Other helpers rewrite emoji tags, estimate message
 * length, count posts, save images to the media store and upload an image while blocking on a
 * latch.
 */
package jp.melvoza.nowsoku.logic;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.core.platform.image.MelvozaPlatformImageClient;
import jp.melvoza.amebasp.core.platform.image.RegistImageResult;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.db.KeyValueDao;
import jp.melvoza.nowsoku.db.SharedPreferencesHelper;
import jp.melvoza.nowsoku.task.PostNowAsyncTask;
import jp.melvoza.nowsoku.utils.BitmapUtil;
import jp.melvoza.nowsoku.utils.CountDownLatchUtil;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;

/**
 * 投稿に関するロジック.
 */
public final class PostLogic {

    private static final String TAG = PostLogic.class.getSimpleName();

    /**
     * 3 × 60 × 1000 = 180000 ms. After this long, isPosting reports false even if no finish
     * callback has cleared the task.
     */
    private static final long TIMEOUT = 3 * 60 * 1000;
    private static final int MSG_FIRE_ON_POST_FINISH = 1;

    // 絵文字置換用コードのパターン．
    private static final Pattern EMOJI_TAG_PATTERN = Pattern.compile(
            "<img[^<>]*?src=\"http://stat.ameba.jp/blog/ucs/img/char/char2/(\\d{3}).gif\".*?alt=\"(.*?)\".*?/>",
            Pattern.CASE_INSENSITIVE);

    private static PostLogic sInstance;
    /**
     * Guards lazy creation of sInstance; mLock below is separate and belongs to each instance.
     */
    private static Object sLock = new Object();

    /**
     * Guards mPostParam, mTask and mPostTime, which are touched from post, repost, isPosting and
     * the handler callback.
     */
    private final Object    mLock = new Object();
    private final Application mApp;
    private final PostHandler mHandler;

    private PostParameter mPostParam;
    private PostNowAsyncTask mTask;
    private long mPostTime;
    /**
     * Held weakly so that registering a listener does not keep it alive; once it is collected,
     * finish callbacks are dropped.
     */
    private WeakReference<OnPostListener> mListener;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    private PostLogic(Context context) {
        mApp = (Application) context.getApplicationContext();
        mHandler = new PostHandler(this);
    }

    /**
     * インスタンス取得.
     * @param context コンテキスト
     * @return PostLogicインスタンス
     */
    public static PostLogic getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new PostLogic(context);
            }
            return sInstance;
        }
    }

    /**
     * Clears the saved parameters, so a later repost returns false until post is called again.
     */
    public void destroy() {
        setPostParam(null);
    }

    private void setPostParam(PostParameter param) {
        synchronized (mLock) {
            mPostParam = param;
        }
    }

    private PostParameter getPostParam() {
        synchronized (mLock) {
            return mPostParam;
        }
    }

    /**
     * 絵文字タグをテキスト文字列に置換する
     * @param message タグを含む文字列
     * @return テキスト文字列
     */
    public String replaceEmoji(String message) {
        // For each tag, group 1 (the three digits of the image name) and group 2 (the alt text)
        // are fed to the format resource. Text outside the tags is copied by appendReplacement and
        // appendTail.
        Matcher m = EMOJI_TAG_PATTERN.matcher(message);

        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The replacement comes from a resource and the tag's alt text; it is quoted so that a
            // "$" or "\" in it is kept as it is.
            String replacement = mApp.getString(R.string.activity_post_emoji_tag_format, m.group(1), m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);

        String replaced = sb.toString();
        return replaced;
    }

    /**
     * Twitpicの画像URLを含めたメッセージとなった際の文字列長を取得
     * @param message メッセージ
     * @return Twitpicの画像URLを含めたメッセージとなった際の文字列長
     */
    public int expectMessageLengthWithTwitpicImageUrl(String message) {
        // Each case-insensitive match of the tag's opening text is replaced by a space plus the
        // previously stored URL, and the length of the result is returned; with no match, "abc"
        // gives 3.
        SharedPreferencesHelper pref = new SharedPreferencesHelper(mApp);
        String previousUrl=pref.getTwitpicPreviousUrl();
        String pattern = "<oek src=\"http://stadt";
        String dest = replaceWord(pattern,message,previousUrl);
        return dest.length();
    }

    //指定文字列の前または後ろに文字列を追加する
    public static String replaceWord(String pattern, String src, String replace) {
        // The pattern is compiled as a regular expression, so characters such as "." in it match
        // any character.
        Pattern pat = Pattern.compile(pattern,Pattern.CASE_INSENSITIVE);
        Matcher m = pat.matcher(src);
        StringBuffer buf = new StringBuffer();

        while (m.find()) {
            // Each match is replaced by a space plus replace, taken as it is ("%" and "$" too).
            m.appendReplacement(buf, Matcher.quoteReplacement(" "+replace));
        }

        m.appendTail(buf);

        return buf.toString();
    }

    /**
     * 投稿数をインクリメントする
     */
    public int incrementPostCount(){
        KeyValueDao keyValueDb = new KeyValueDao(mApp);

        // The read and the write are separate DAO calls: a stored 4 becomes 5, and 5 is both saved
        // and returned.
        int prev = keyValueDb.getPostCount();
        int current = prev + 1;

        keyValueDb.setPostCount(current);
        DLog.d(TAG, "post count = %d",current);
        return current;
    }

    /**
     * 投稿した画像を保存し、ギャラリアプリに表示します。
     * @param context　アプリコンテキスト
     * @param dstImage 保存するイメージ
     * @return 保存し保存先URI。
     */
    public static Uri saveImageAndAddToGalary(Context context, Bitmap dstImage) {
        Uri uri = null;
        try {
            // If BitmapUtil.saveImage returns null, registration is skipped and the method returns
            // null.
            File path = BitmapUtil.saveImage(dstImage);
            if (path != null) {
                // Capacity 7 matches the seven columns put below.
                ContentValues values = new ContentValues(7);

                values.put(MediaStore.Images.Media.TITLE, path.getName());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, path.getName());
                values.put(MediaStore.Images.Media.DATE_TAKEN,
                        System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.ORIENTATION, 0);
                values.put(MediaStore.Images.Media.DATA, path.getPath());
                values.put(MediaStore.Images.Media.SIZE, path.length());

                // The insert yields the content URI returned to the caller; the scan below also
                // makes the file known to the media scanner.
                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // ギャラリースキャン
                final String[] pathList = new String[] {
                        path.getPath()
                };
                final String[] mimeTypes = new String[] {
                        "image/jpeg"
                };
                MediaScannerConnection.scanFile(context, pathList, mimeTypes,
                        null);
            }
        } catch (Exception e) {
            // Any exception while saving, inserting or scanning is reported to GATrackerV2 and
            // yields null.
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
            uri = null;
        }
        return uri;
    }
    /**
     * 画像投稿をします
     * @param oAuthManager　認証Manager
     * @param imageUri 画像パス
     * @return 登録結果とエラーコード
     */
    public Pair<RegistImageResult, Integer> postImage(
            MelvozaOAuthManager oAuthManager,
            Uri imageUri) {

        MelvozaPlatformImageClient client = new MelvozaPlatformImageClient(oAuthManager);
        // The client reports asynchronously through the listener; the latch with count 1 lets this
        // method wait until either callback has fired.
        CountDownLatch latch = new CountDownLatch(1);

        PostLogic.RegistImageListener listener = new RegistImageListener(latch);


        String packageName = "";
        // The file path is read from the DATA column of the first row for imageUri, and the file
        // name is the part after the last '/', so "/sdcard/a/b.jpg" gives "b.jpg".
        Cursor mediaCursor = mApp.getContentResolver().query(imageUri,null,null, null, null);
        mediaCursor.moveToFirst();
        int columnIndex = mediaCursor.getColumnIndex( MediaStore.Images.Media.DATA);
        String filePath = mediaCursor.getString( columnIndex );
        String fileName = filePath.substring(filePath.lastIndexOf('/')+1, filePath.length());
        mediaCursor.close();
        client.registImage(packageName, fileName,filePath, listener );

        // The listener's fields are read only after this wait, and CountDownLatch makes the
        // callback's writes visible to this thread.
        CountDownLatchUtil.await(latch);

        // On success the pair is (result, 0), because mErrCode keeps its default; on failure it is
        // (null, 900 or 3).
        return Pair.create(listener.mResult ,listener.mErrCode );
    }

    /**
     * 投稿をします
     * @param param 投稿パラメータ
     * @return true 成功
     */
    public boolean post(PostParameter param) {
        synchronized (mLock) {
            // A post while another task is still recorded is only reported as an event. The new
            // task still starts and replaces mTask.
            if (mTask != null) {
                GATrackerV2.trackEventEtc("post", "Illegal Status : multi-post");
            }

            // setPostParam re-enters mLock, which Java monitors allow.
            setPostParam(param);
            // Start time used by the isPosting timeout.
            mPostTime = System.currentTimeMillis();

            PostNowAsyncTask task = new PostNowAsyncTask(mApp, param);
            mTask = task;
            task.execute((Void) null);
        }

        // Always true; the outcome arrives later through onPostFinish.
        return true;
    }

    /**
     * 再投稿をします
     * @return trueなら成功
     */
    public boolean repost() {
        return repost(false);
    }

    /**
     * 再投稿をします
     * @param doAuth 認証
     * @return trueなら成功
     */
    public boolean repost(boolean doAuth) {
        // With doAuth the recorded task is forgotten first, so the repost is not reported as a
        // multi-post.
        if (doAuth) {
            synchronized (mLock) {
                mTask = null;
            }
        }

        PostParameter param = getPostParam();
        // No saved parameters, after a successful post or destroy, means there is nothing to
        // resend.
        if (param == null) {
            return false;
        }

        return post(param);
    }

    /**
     * 投稿が終わったことをBusinessLogicに通知します
     * @param statusCode ステータスコード
     */
    public void onPostFinish(int statusCode) {
        long delayMillis;
        // Status 0 clears the parameters, so repost returns false, and the listener hears after
        // 5000 ms. Any other status keeps them for a repost and notifies after 200 ms.
        if (statusCode == 0) {
            setPostParam(null);
            delayMillis = 5000L;
        } else {
            delayMillis = 200L;
        }

        // statusCode travels in arg1 so that PostHandler can pass it to fireOnPostFinish.
        Message msg = mHandler.obtainMessage(MSG_FIRE_ON_POST_FINISH, statusCode, 0);
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * 投稿リスナーを設定します
     * @param listener リスナー
     */
    public void setOnPostListener(OnPostListener listener) {
        // Replaces any earlier listener; passing null leaves a reference that always yields null,
        // so no callback is made.
        mListener = new WeakReference<OnPostListener>(listener);
    }

    private void fireOnPostFinish(int statusCode) {
        // mTask is cleared before notifying, so isPosting is already false and a post started from
        // the listener is not flagged as a multi-post.
        synchronized (mLock) {
            mTask = null;
        }

        if (mListener != null) {
            OnPostListener listener = mListener.get();
            if (listener != null) {
                listener.onPostFinish(statusCode);
            }
        }
    }

    /**
     * 投稿しています
     * @return true:投稿中
     */
    public boolean isPosting() {
        synchronized (mLock) {
            boolean isPosting = mTask != null;

            // For example, a task started 200000 ms ago exceeds 180000 ms and is reported as not
            // posting, though mTask itself stays set.
            if (isPosting && (System.currentTimeMillis() - mPostTime) > TIMEOUT) {
                GATrackerV2.trackEventEtc("post timeout", "");
                isPosting = false;
            }

            return isPosting;
        }
    }

    /**
     * 投稿パラメータ.
     */
    public static final class PostParameter {
        /**
         * Plain holder passed to PostNowAsyncTask and kept by PostLogic for reposts; fields start
         * as null or 0, and the setters store values without checks.
         */
        private String mNowMessage;
        private Uri mImageUri;
        private MelvozaOAuthManager mOAuthManager;
        private int mMode;
        private String mTwitterMessage;
        private String mKijiUrl;
        private String mReplyId;
        private String mKijiId;

        /**
         * このインスタンスを生成する.
         */
        public PostParameter() {
        }

        /**
         * 投稿メッセージ.
         * @return メッセージ
         */
        public String getNowMessage() {
            return mNowMessage;
        }

        /**
         * 投稿メッセージをセットする.
         * @param nowMessage 投稿メッセージ
         */
        public void setNowMessage(String nowMessage) {
            mNowMessage = nowMessage;
        }

        /**
         * 画像パス.
         * @return 画像パス
         */
        public Uri getImageUri() {
            return mImageUri;
        }

        /**
         * 画像パスをセットする.
         * @param imageUri 画像パス
         */
        public void setImageUri(Uri imageUri) {
            mImageUri = imageUri;
        }

        /**
         * 認証
         * @return 認証
         */
        public MelvozaOAuthManager getOAuthManager() {
            return mOAuthManager;
        }

        /**
         * 認証をセットする
         * @param oAuthManager 認証
         */
        public void setOAuthManager(MelvozaOAuthManager oAuthManager) {
            mOAuthManager = oAuthManager;
        }

        /**
         * ポストモード.
         * @return ポストモード
         */
        public int getMode() {
            return mMode;
        }

        /**
         * ポストモードをセットする.
         * @param mode ポストモード
         */
        public void setMode(int mode) {
            mMode = mode;
        }

        /**
         * Twitter連携投稿のメッセージ
         * @return Twitter連携投稿のメッセージ
         */
        public String getTwitterMessage() {
            return mTwitterMessage;
        }

        /**
         * Twitter連携投稿のメッセージセットする．
         * @param twitterMessage Twitter連携投稿のメッセージ
         */
        public void setTwitterMessage(String twitterMessage) {
            mTwitterMessage = twitterMessage;
        }

        /**
         * シェアURL
         * @return シェアURL
         */
        public String getKijiUrl() {
            return mKijiUrl;
        }

        /**
         * シェアURLをセットする．
         * @param kijiUrl シェアURL
         */
        public void setKijiUrl(String kijiUrl) {
            mKijiUrl = kijiUrl;
        }

        /**
         * mv 向けコメントの reply_id
         * @return  mv 向けコメントの reply_id
         */
        public String getReplyId() {
            return mReplyId;
        }

        /**
         * mv向けコメントのreplay_idをセットする．
         * @param replyId  mv 向けコメントの reply_id
         */
        public void setReplyId(String replyId) {
            mReplyId = replyId;
        }

        /**
         * ameblo 向けコメント対象のameblo記事キーです
         * @return　ameblo 向けコメント対象のameblo記事キーです
         */
        public String getKijiId() {
            return mKijiId;
        }

        /**
         * ameblo 向けコメント対象のameblo記事キーをセットする．
         * @param kijiId ameblo 向けコメント対象のameblo記事キーです
         */
        public void setKijiId(String kijiId) {
            this.mKijiId = kijiId;
        }

    }
    /**
     * 投稿したことを通知するリスナー.
     */
    public interface OnPostListener {
        /**
         * 投稿完了時のコールバック.
         * @param statusCode ステータスコード
         */
        void onPostFinish(int statusCode);
    }

    /**
     * Bridges the client's callbacks to postImage: each callback stores its outcome and counts the
     * latch down once, releasing the waiting thread. On failure the code is 900 when the exception
     * message is exactly "offline server call", and 3 otherwise.
     */
    private static final class RegistImageListener implements MelvozaOAuthRequestListener<RegistImageResult>{
        public RegistImageListener(CountDownLatch latch) {
            mLatch = latch;
        }
        @Override
        public void onSuccess(RegistImageResult result) {
            mResult = result;
            mLatch.countDown();
        }

        @Override
        public void onFailure( Throwable exception) {
            // TextUtils.equals accepts a null message, which compares unequal here and gives 3.
            if(TextUtils.equals(exception.getMessage(), "offline server call")){
                mErrCode = 900;
            }else{
                mErrCode = 3;
            }
            mLatch.countDown();
        }

        private final CountDownLatch mLatch;
        private RegistImageResult mResult;
        private int mErrCode;
    }

    /**
     * Delivers the delayed finish message to the PostLogic it was built with, passing arg1 as the
     * status.
     */
    private static final class PostHandler extends WeakReferenceHandler<PostLogic> {
        public PostHandler(PostLogic ref) {
            super(ref);
        }


        @Override
        protected void handleMessage(PostLogic ref, Message msg) {
            if (msg.what == MSG_FIRE_ON_POST_FINISH) {
                ref.fireOnPostFinish(msg.arg1);
            }
        }
    }
}

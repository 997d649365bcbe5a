/*
 * Keeps the frame image list in the database, downloads each frame URL through a Volley
 * ImageLoader into a 4 MB PNG disk LRU cache, and composes thumbnails from the cached frames.
 * ConfigLogic replaces the list through insertToDb; needDownload and download then fill the cache.
 * generateThumnail and addFrame read frames back from the cache with the same "#W0#H0" plus URL
 * key, so all lookups hit the entry the loader stored. Frame indexes used by callers are 1-based
 * positions in the seq-ordered list, with 0 meaning no frame.
 */
package jp.melvoza.nowsoku.logic;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.List;

import jp.melvoza.framework.utils.SdCardUtil;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.db.FrameImageDao;
import jp.melvoza.nowsoku.dto.FrameImageDto;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.volley.DiskLruImageCache;

/**
 * 枠画像の取得、保持を行う.
 */
public final class FrameImageLogic {

    private static final String TAG = FrameImageLogic.class.getSimpleName();

    /**
     * Two minutes for the whole batch, counted from when FrameImageListener is constructed.
     */
    private static final int DOWNLOAD_TIMEOUT = 120 * 1000;

    private final Application mApp;

    private final RequestQueue mRequestQueue;

    private final DiskLruImageCache mCache;

    private final ImageLoader mImageLoader;

    private final FrameImageDao mFrameImageDao;

    /**
     * コンストラクタ.
     * 
     * @param context
     */
    public FrameImageLogic(Context context) {
        mApp = (Application) context.getApplicationContext();
        mFrameImageDao = new FrameImageDao(mApp);
        // Each instance owns its own request queue; destroy cancels and stops it.
        mRequestQueue = Volley.newRequestQueue(context);

        String cacheName = getImageCacheDir(mApp);
        // The cache lives in the directory chosen by getImageCacheDir and stores bitmaps as PNG up
        // to 4 MB.
        mCache = new DiskLruImageCache(cacheName, 4 * 1024 * 1024, Bitmap.CompressFormat.PNG, 0);

        mImageLoader = new ImageLoader(mRequestQueue, mCache);
    }

    /**
     * 終了時に呼出してください.
     */
    public void destroy() {
        // A filter that accepts every request cancels everything pending before the queue is
        // stopped.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        mRequestQueue.stop();
    }

    /**
     * DB に Frame Image のリストを保存する.
     * 
     * @param images FrameImageDto のリスト
     */
    /* package */void insertToDb(List<FrameImageDto> images) {
        // Delete then insert makes this a full replacement; an empty list leaves the table empty.
        mFrameImageDao.deleteAll();
        for (FrameImageDto fi : images) {
            mFrameImageDao.insert(fi);
        }
    }

    /**
     * キャッシュがない場合はダウンロード処理が必要.
     * 
     * @return true ならダウンロード処理を実行すると良い.
     */
    public boolean needDownload() {
        // Only the last frame in seq order is checked; if it is cached, earlier frames are assumed
        // cached as well. With three frames and the third not cached, this returns true.
        final List<FrameImageDto> list = mFrameImageDao.selectOrderBySeq();
        if (list.isEmpty()) {
            // list.size() == 0 の場合もダウンロード処理側でフレームなしとして完結させる
            return true;
        } else {
            final String lastFrameUrl = list.get(list.size() - 1).getUrl();
            if (!mCache.hasCacheFile("#W0#H0" + lastFrameUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 枠画像のダウンロードとキャッシュ. メインスレッドから呼出すこと. ImageLoader に依存してるのでメインスレッドから呼ぶ必要がある.
     * 
     * @param listener 完遂時に通知するリスナ
     */
    public void download(FrameImageDownloadListener listener) {
        DLog.d(TAG, "download");
        final List<FrameImageDto> frameImages = mFrameImageDao.selectOrderBySeq();
        // An empty list finishes at once as a success with no frames.
        if (frameImages.isEmpty()) {
            // DB 追加の間にフレームが未追加の場合はフレームなしで完結
            listener.onResponse(true);
        } else {
            // One listener is shared by all requests so it can count completions against the
            // total.
            final FrameImageListener imageListener = new FrameImageListener(frameImages.size(), listener);
            for (FrameImageDto image : frameImages) {
                final String frameUrl = image.getUrl();
                // URLをキーにしてキャッシュを利用する際、volleyの定義する文字列を取得してキーとする
                mImageLoader.get(frameUrl, imageListener);
            }
        }
    }

    /**
     * サムネイルに合成処理を行う. 枠画像とラベルを結合.
     * 
     * @param srcBitmap オリジナルBitmapデータ
     * @param frameUrl フレームイメージのURL
     * @param markId 付与するラベルの種類
     * @return 生成されたBitmapデータ. 枠画像がキャッシュにない場合は null
     */
    public Bitmap generateThumnail(Bitmap srcBitmap, String frameUrl, int markId) {
        // The source is copied as a mutable RGB_565 bitmap so a Canvas can draw onto the copy; the
        // frame goes on first and the label on top. Returns null when the frame is not in the
        // cache.
        final Bitmap frameBitmap = mCache.getBitmap("#W0#H0" + frameUrl);

        if (frameBitmap == null) {
            // 枠画像がキャッシュにない
            return null;
        } else {
            // 背景としてbitmapを結合
            Bitmap outBitmap = srcBitmap.copy(Bitmap.Config.RGB_565, true);
            outBitmap = addFrame(outBitmap, frameBitmap);
            outBitmap = addMark(outBitmap, markId);
            return outBitmap;
        }
    }

    /**
     * 画像へマークを追加する.
     * 
     * @param orgBitmap
     * @param markId マークの種類. 0: なし, 1: NEW, 2: SEASON
     * @return マークが追加された Bitmap
     */
    private Bitmap addMark(Bitmap orgBitmap, int markId) {
        // Out-of-memory and other exceptions are reported to analytics and the bitmap is returned
        // without the label.
        try {
            final Canvas canvas = new Canvas(orgBitmap);
            Bitmap addBitmap = null;
            switch (markId) {
                case 0:
                    // マークなし
                    break;
                case 1:
                    // NEW ロゴ
                    addBitmap = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.framelabel_new2x);
                    break;
                case 2:
                    // SEASON ロゴ
                    addBitmap = BitmapFactory.decodeResource(mApp.getResources(), R.drawable.framelabel_season2x);
                    break;
                default:
                    DLog.critical(TAG, "illegal mark : %d", markId);
                    break;
            }
            if (addBitmap != null) {
                // The label is placed flush with the bottom-right corner: for a 300x300 image and
                // a 60x40 label it is drawn at (240, 260).
                canvas.drawBitmap(addBitmap, orgBitmap.getWidth() - addBitmap.getWidth(), orgBitmap.getHeight()
                        - addBitmap.getHeight(), new Paint());
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        } catch (Exception e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }

        return orgBitmap;

    }

    /**
     * 枠画像を追加する.
     * 
     * @param src 元画像 Bitmap
     * @param frameIndex 枠画像DBのインデックス（0は枠なし）
     * @return src に枠画像を合成した Bitmap
     */
    public Bitmap addFrame(Bitmap src, int frameIndex) {

        // Index 0 means no frame and returns src unchanged; index n uses entry n-1 of the
        // seq-ordered list.
        if (frameIndex != 0) {
            // cacheからの取得処理
            final String frameUrl = getFrameUrl(frameIndex);
            Bitmap frameBitmap = mCache.getBitmap("#W0#H0" + frameUrl);
            src = addFrame(src, frameBitmap);
        }
        return src;
    }

    /**
     * 画像へ枠を追加する.
     * 
     * @param orgBitmap
     * @param frameBitmapData
     * @return frameBitmapData を枠として追加した orgBitmap.
     */
    private static Bitmap addFrame(Bitmap orgBitmap, Bitmap frameBitmapData) {

        Canvas canvas = new Canvas(orgBitmap);
        // 枠画像側のサイズチェック
        Bitmap frameBitmap;
        // Both branches scale the frame to a square whose side is the source width.
        if (frameBitmapData.getWidth() / (float) orgBitmap.getWidth() < 1.0f) {
            frameBitmap = Bitmap.createScaledBitmap(frameBitmapData, orgBitmap.getWidth(), orgBitmap.getWidth(), false);
            // 画像サイズより小さい場合は画像サイズまで拡大
        } else {
            // 画像サイズと同じにする
            frameBitmap = Bitmap.createScaledBitmap(frameBitmapData, orgBitmap.getWidth(), orgBitmap.getWidth(), false);
        }

        // 背景に結合
        Paint p = new Paint();
        Rect srcRect = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
        // The destination is the full source bounds, so for a 300x400 source the 300x300 frame is
        // stretched to 300x400.
        Rect dstRect = new Rect(0, 0, orgBitmap.getWidth(), orgBitmap.getHeight());
        canvas.drawBitmap(frameBitmap, srcRect, dstRect, p);
        // The scaled frame is drawn already, so its pixels are released here.
        frameBitmap.recycle();
        return orgBitmap;

    }

    /**
     * フレームのURLを取得する.
     * 
     * @param frameIndex
     * @return idに一致するフレームのURL
     */
    public String getFrameUrl(int frameIndex) {
        // Index 0 returns the "no frame" text; an index above the frame count makes the list
        // lookup throw.
        String frameUrl = "no frame";
        if (frameIndex == 0) {
            // 枠なしの時
            frameUrl = "no frame";
        } else {
            // フレーム取得
            final List<FrameImageDto> frameList = mFrameImageDao.selectOrderBySeq();
            FrameImageDto frameImg = frameList.get(frameIndex - 1);
            frameUrl = frameImg.getUrl();
        }
        return frameUrl;
    }

    /**
     * 枠画像数を取得する.
     * 
     * @return 枠画像数
     */
    public long getFrameCount() {
        return mFrameImageDao.selectCount();
    }

    /**
     * 枠画像のキャッシュディレクトリを取得する.
     * 
     * @param context
     * @return ディレクトリ
     */
    public static String getImageCacheDir(Context context) {
        final File cacheDir = context.getExternalCacheDir();

        final String cacheName;
        // The external cache is used only when the SD card is available and Android returns a
        // directory; otherwise internal cache. ".cache" is appended to the path string, so the
        // result is a sibling of that directory whose name ends in ".cache", not a folder inside
        // it.
        if (SdCardUtil.isSdAvailable() && (cacheDir != null)) {
            cacheName = cacheDir.getPath() + ".cache";
        } else {
            cacheName = context.getCacheDir().getPath() + ".cache";
        }

        return cacheName;
    }

    /**
     * DB に保存されている枠画像のリストを取得します. seq でソートされます.
     * 
     * @return 枠画像のリスト
     */
    public List<FrameImageDto> getFrameImageDtos() {
        return mFrameImageDao.selectOrderBySeq();
    }

    /**
     * キャッシュを削除します.
     */
    public void clearCache() {
        mCache.clearCache();
    }

    public interface FrameImageDownloadListener {

        void onResponse(boolean isSucceed);
    }

    /**
     * Counts finished frame requests and tells the download listener after each one, with a
     * timeout that ends the batch as a success.
     */
    private static final class FrameImageListener implements ImageLoader.ImageListener, Runnable {

        /**
         * The Handler binds to the constructing thread's looper, which is why download must be
         * called on the main thread.
         */
        private final Handler mHandler = new Handler();

        private final int mFrameSize;

        private final FrameImageDownloadListener mListener;

        private int mCounter;

        private boolean mIsFinisied;

        /* package */FrameImageListener(int frameSize, FrameImageDownloadListener listener) {
            mFrameSize = frameSize;
            mListener = listener;
            
            // 2分後にタイムアウトとして強制的に終了させる
            mHandler.postDelayed(this, DOWNLOAD_TIMEOUT);
        }

        /**
         * A failed frame still counts toward the total, so one bad URL does not stop completion.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            // エラーの場合でも枠画像の合計使用としては数える
            checkCounter();
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            DLog.d(TAG, "onResponse (url = %s, isImmediate = %b)", response.getRequestUrl(), isImmediate);
            // ImageLoader can answer first with a null bitmap while the request is still in
            // flight; only a response carrying a bitmap is counted.
            if (response.getBitmap() != null) {
                checkCounter();
            }
        }

        /**
         * Each completion notifies the listener: false until the count reaches the frame total,
         * then true. With three frames the calls are false, false, true.
         */
        private void checkCounter() {
            mCounter++;
            if (mCounter == mFrameSize) {
                onFire(true);
            } else {
                onFire(false);
            }
        }

        /**
         * After a true result, every further call, the timeout included, is ignored.
         */
        private void onFire(boolean isSucceed) {
            if (!mIsFinisied) {
                mListener.onResponse(isSucceed);
                if (isSucceed) {
                    mIsFinisied = true;
                }
            }
        }

        @Override
        public void run() {
            // If the batch is unfinished when the timeout fires, it still reports success and logs
            // how many frames had finished out of the total.
            if (!mIsFinisied) {
                onFire(true);

                GATrackerV2.trackEventEtc(String.format("Frame download timeout : %s / %s", mCounter, mFrameSize), "");
            }
        }
    }
}

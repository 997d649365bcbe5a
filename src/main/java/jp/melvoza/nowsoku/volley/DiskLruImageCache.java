/*
 * Stores Volley's bitmaps as compressed files in a DiskLruCache, using this instance's format and
 * quality. Caches live in the static CACHES map keyed by directory, so all instances on one
 * directory share one cache, and a closed one is reopened on next use. Each Volley key is hashed
 * to a 32-digit hex name first. IOExceptions are logged and treated as a miss or a skipped write,
 * so they never reach callers.
 */
package jp.melvoza.nowsoku.volley;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import jp.melvoza.nowsoku.utils.DLog;

import org.apache.commons.io.IOUtils;

/**
 * Volley の画像キャッシュをディスクに保存する. 同じディレクトリのキャッシュは全インスタンスで共有する.
 */
public class DiskLruImageCache implements ImageLoader.ImageCache {

    private static final String TAG = DiskLruImageCache.class.getSimpleName();

    private static final int APP_VERSION = 1;

    private static final Map<String, DiskLruCache> CACHES = new HashMap<String, DiskLruCache>();

    private final String mDir;

    private final int mMaxBytes;

    private final Bitmap.CompressFormat mCompressFormat;

    private final int mQuality;

    public DiskLruImageCache(String dir, int maxBytes, Bitmap.CompressFormat compressFormat, int quality) {
        mDir = dir;
        mMaxBytes = maxBytes;
        mCompressFormat = compressFormat;
        mQuality = quality;
    }

    private DiskLruCache cache() throws IOException {
        // Locking the shared map makes open-or-reuse atomic across threads and instances.
        synchronized (CACHES) {
            DiskLruCache cache = CACHES.get(mDir);
            if (cache == null || cache.isClosed()) {
                // Opened with this instance's maxBytes and one value per entry; later instances on
                // the same directory reuse it, and their own size is ignored.
                cache = DiskLruCache.open(new File(mDir), APP_VERSION, 1, mMaxBytes);
                CACHES.put(mDir, cache);
            }
            return cache;
        }
    }

    /**
     * Volley のキーはファイル名に使えないため、ハッシュにする.
     */
    private static String toFileKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %032x pads with leading zeros, so every name
            // is exactly 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Bitmap getBitmap(String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cache().get(toFileKey(key));
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            // Decoded before the finally block closes the snapshot and its stream; a file that
            // fails to decode gives null, the same as a miss.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            DLog.critical(TAG, "getBitmap : %s", e);
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        OutputStream out = null;
        try {
            DiskLruCache cache = cache();
            editor = cache.edit(toFileKey(key));
            // edit returns null while another edit of this key is open, and the write is then
            // skipped.
            if (editor == null) {
                return;
            }
            out = editor.newOutputStream(0);
            boolean written = bitmap.compress(mCompressFormat, mQuality, out);
            // Closed before commit so that every byte is in the entry file.
            out.close();
            if (written) {
                editor.commit();
                // Flushing writes the journal so the new entry is recorded on disk.
                cache.flush();
            } else {
                // A failed compress discards the partial file.
                editor.abort();
            }
        } catch (IOException e) {
            DLog.critical(TAG, "putBitmap : %s", e);
            IOUtils.closeQuietly(out);
            // Closing the stream and aborting release the entry, so later edits of this key are
            // not blocked.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignore) {
                    // NOP
                }
            }
        }
    }

    /**
     * キーのファイルがキャッシュにあるかどうか.
     */
    public boolean hasCacheFile(String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cache().get(toFileKey(key));
            // Only existence is checked; the snapshot is closed without reading it.
            return snapshot != null;
        } catch (IOException e) {
            DLog.critical(TAG, "hasCacheFile : %s", e);
            return false;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    /**
     * キャッシュを全て削除する.
     */
    public void clearCache() {
        try {
            // delete closes the cache and removes its directory; the next call reopens it through
            // the closed check in cache().
            cache().delete();
        } catch (IOException e) {
            DLog.critical(TAG, "clearCache : %s", e);
        }
    }
}

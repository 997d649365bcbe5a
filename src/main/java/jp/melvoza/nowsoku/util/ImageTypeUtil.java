/*
 * Identifies an image format from the first eight bytes of a stream without consuming them. Those
 * bytes are packed into one long and tested against constant bit patterns. Callers get a Format
 * value, or null when the format is not recognised or the read fails.
 */
package jp.melvoza.nowsoku.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 画像ファイルタイプ判定ユーティリティクラス。
 *
 */
public final class ImageTypeUtil {

    /**
     * 判定結果。
     *
     */
    public enum Format {
        /** JPEG **/
        JPEG(ImageTypeUtil.JPEG),
        /** GIF **/
        GIF(ImageTypeUtil.GIF),
        /** PNG **/
        PNG(ImageTypeUtil.PNG),
        /** 判定不能 **/
        UNKNOWN(ImageTypeUtil.UNKNOWN);

        /** コンストラクタでセット **/
        private final String mName;

        /**
         * @param name フォーマットの名前
         */
        private Format(String name) {
            // toString returns this short name, so JPEG prints as "jpg" rather than its enum
            // constant name.
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /** JPEG 形式 */
    public static final String JPEG = "jpg";

    /** GIF 形式 */
    public static final String GIF = "gif";

    /** PNG 形式 */
    public static final String PNG = "png";

    /** UNKNOWN 種別 */
    public static final String UNKNOWN = "UNKNOWN";

    /** JPEG マジックバイト */
    private static final long MAGIC_JPEG = 0xFFD8000000000000L;

    /** GIF マジックバイト */
    private static final long MAGIC_GIF = 0x4749460000000000L;

    /** PNG マジックバイト */
    private static final long MAGIC_PNG = 0x89504e47_0d0a1a0aL;

    /**
     * 出来る限りプライベートコンストラクタにする。
     */
    private ImageTypeUtil() {
    }

    /**
     * ファイルを読み込み、入力デバイスのデータがどの画像フォーマットか判定
     *
     * @param data 判定データ
     * @return 画像フォーマット (判定不能時はnull)
     */
    public static Format checkImageType(InputStream data) {

        // UNKNOWN is never returned: both an unrecognised signature and an IOException come back
        // as null.
        Format format = null;

        try {
            format = getFormat(data);
            if (format != Format.UNKNOWN) {
                return format;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * フォーマットを取得。
     * 全てを読み込むとメモリーを逼迫させるので、マジックバイトのみを読み取る
     *
     * @param is InputStream
     * @return フォーマット {jpg、png、gif、UNKNOWN}
     * @throws IOException InputStream#readに例外発生。
     */
    private static Format getFormat(InputStream is) throws IOException {
        final int len = 8;
        // Marking before the read and resetting afterwards leaves the stream at its start, so the
        // caller can decode it afterwards. A failed reset is only printed and the check goes on.
        is.mark(len);
        byte[] b = new byte[len];
        int ret = is.read(b, 0, len);

        try {
            is.reset();
        } catch (IOException e) {
            // 何もせず次へ。
            e.printStackTrace();
        }

        // A read that returns fewer than eight bytes, or -1 at end of stream, counts as UNKNOWN.
        if (ret != len) {
            return Format.UNKNOWN;
        }
        return getFormat(b);
    }

    /**
     * フォーマットを取得。
     *
     * @param signature 署名データ
     * @return フォーマット
     */
    private static Format getFormat(final byte[] signature) {

        if (signature.length < 8) {
            return Format.UNKNOWN;
        }

        long sig = 0L;

        // Packs the bytes big-endian, with byte 0 in the top eight bits. Byte 0 is not masked, but
        // its sign-extended bits are shifted out past bit 63, so only its own eight bits remain.
        sig = (long)signature[0] << 56 |
              (long)(signature[1] & 0xFF) << 48 |
              (long)(signature[2] & 0xFF) << 40 |
              (long)(signature[3] & 0xFF) << 32 |
              (long)(signature[4] & 0xFF) << 24 |
              (long)(signature[5] & 0xFF) << 16 |
              (long)(signature[6] & 0xFF) << 8 |
              (long)(signature[7] & 0xFF);

        // Each test checks that every bit set in the constant is also set in sig. The tests run in
        // the order JPEG, PNG, GIF, and the first match wins.
        if ((sig & MAGIC_JPEG) == MAGIC_JPEG) {
            return Format.JPEG;
        } else if ((sig & MAGIC_PNG) == MAGIC_PNG) {
            return Format.PNG;
        } else if ((sig & MAGIC_GIF) == MAGIC_GIF) {
            return Format.GIF;
        } else {
            return Format.UNKNOWN;
        }
    }
}

package jp.melvoza.nowsoku.util;

import android.content.Context;
import android.widget.Toast;

/**
 * トーストクラス。
 * 複数のToastを連続的に表示させないように、制御をする。
 */
public final class ToastUtil {

    /** 現在、トーストを表示可能か判定する時間値 */
    private static long sCanShowToastTime;

    /** トーストの表示する時間(長） */
    private static final long ELAPSED_TIME_LONG = 4500L;

    /** トーストの表示する時間(短） */
    private static final long ELAPSED_TIME_SHORT = 2500L;

    /**
     * private コンストラクタ。
     */
    private ToastUtil() {
    }

    /**
     * 長い時間、トースト を表示します。
     *
     * @param context コンテキスト
     * @param resId リソースID
     */
    public static void showLongToast(Context context, int resId) {
        showLongToast(context, context.getString(resId));
    }

    /**
     * 長い時間、トースト を表示します。
     *
     * @param context コンテキスト
     * @param message メッセージ
     */
    public static void showLongToast(Context context, String message) {
        // One cooldown covers both long and short toasts. A message arriving during it is dropped,
        // not queued.
        if (System.currentTimeMillis() > sCanShowToastTime) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            // The window is measured from when this toast is shown: 4.5 s after a long toast and
            // 2.5 s after a short one.
            sCanShowToastTime = System.currentTimeMillis() + ELAPSED_TIME_LONG;
        }
    }

    /**
     * 短い時間、トースト を表示します。
     *
     * @param context コンテキスト
     * @param resId リソースID
     */
    public static void showShortToast(Context context, int resId) {
        showShortToast(context, context.getString(resId));
    }

    /**
     * 短い時間、トースト を表示します。
     *
     * @param context コンテキスト
     * @param message メッセージ
     */
    public static void showShortToast(Context context, String message) {
        // The static timestamp is unsynchronised, so calls from several threads at once can each
        // pass this check.
        if (System.currentTimeMillis() > sCanShowToastTime) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            sCanShowToastTime = System.currentTimeMillis() + ELAPSED_TIME_SHORT;
        }
    }
}

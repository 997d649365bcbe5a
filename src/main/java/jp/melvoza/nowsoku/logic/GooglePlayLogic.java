package jp.melvoza.nowsoku.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Google Play 関連.
 */
public final class GooglePlayLogic {

    private GooglePlayLogic() {

    }

    /**
     * Google Play を起動します.
     * @param context
     */
    public static void show(Context context) {
        Intent intent = new Intent();
        final Uri.Builder builder = Uri.parse("market://details").buildUpon();
        builder.appendQueryParameter("id", context.getPackageName());
        intent.setData(builder.build());
        // NEW_TASK lets the activity start from a non-Activity context such as the application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

package jp.melvoza.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class VersionUtil {

    /**
     * The app's versionName, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            // A missing package gives an empty string instead of an exception.
            return "";
        }
    }
}

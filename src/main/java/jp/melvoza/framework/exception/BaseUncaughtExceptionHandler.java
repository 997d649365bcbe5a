package jp.melvoza.framework.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Handler of Uncaught Exception. <br>
 * An exception is saved to <i>FILE_NAME</i> in internal storage.
 *
 */
public class BaseUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Filename
     */
    private static final String FILE_NAME = "error.log";

    protected static final String TAG = BaseUncaughtExceptionHandler.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    private final Context mContext;

    /**
     * Constructor of {@link BaseUncaughtExceptionHandler}
     *
     * @param context
     * Context
     */
    public BaseUncaughtExceptionHandler(Context context) {
        mContext = context.getApplicationContext();
        // Captures whatever handler is the default at construction time. Build this before
        // installing it as default, or it would capture and call itself.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is saved first because the default handler normally ends the process.
        saveException(ex);
        mDefaultExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Save an exception.
     *
     * @param e
     * Throwable
     */
    private void saveException(Throwable e) {
        // A failure to open the file is swallowed so the crash still reaches the default handler.
        try {
            // MODE_PRIVATE overwrites the file, so only the most recent crash is kept.
            PrintWriter writer = new PrintWriter(mContext.openFileOutput(
                    FILE_NAME, Context.MODE_PRIVATE));
            e.printStackTrace(writer);
            writer.close();
        } catch (FileNotFoundException | NullPointerException ex) {
            // NOP
        }
    }

    /**
     * Load an exception from the file.
     * 
     * @param context
     * Context
     * @return Exception log
     */
    protected static String loadLatestException(Context context) {
        // Returns null when no log exists and an empty string for an empty file. Each line read is
        // followed by "\n".
        File errorFile = context.getFileStreamPath(FILE_NAME);
        if (!errorFile.exists()) {
            return null;
        }
        BufferedReader br = null;
        boolean onlyFirstLine = false;
        StringBuilder sb = new StringBuilder();
        // A read error keeps whatever lines were read before it.
        try {
            String line;
            br = new BufferedReader(new FileReader(errorFile));
            while ((line = br.readLine()) != null) {
                if (!onlyFirstLine) {
                    sb.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            // keep what has been read so far
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * Delete a file of the exception. <br>
     * If {@link #loadLatestException} succeeds, please call
     * {@link #deleteLatestException}.
     *
     * @param context context
     * @return boolean <code>true</code>, if deleted. <code>false</code>, otherwise
     */
    protected static boolean deleteLatestException(Context context) {
        File errorFile = context.getFileStreamPath(FILE_NAME);
        if (!errorFile.exists()) {
            return false;
        }
        // Also returns false when there was no file to delete.
        return errorFile.delete();
    }

    /**
     * Get the version name.
     * 
     * @param context
     * Context
     * @return version name. If failed, empty string.
     */
    protected static String getVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }
        // Returns an empty string if this package cannot be looked up.
        return packageInfo != null ? packageInfo.versionName : "";
    }
}

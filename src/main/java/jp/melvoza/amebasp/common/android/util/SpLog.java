/*
 * Static logging helper that sends each message to Android logcat and, when SD_ENABLE is set, also
 * appends it to a per-level text file under MelvozaSP/log/ on external storage. Each public level
 * method first compares its level with a threshold fixed at class load: DEBUG when
 * MelvozaOAuthConst.IS_DEBUG is true, INFO otherwise. It then prefixes the current thread id as
 * "[id]:" and passes the line to put, which picks the file and appends a timestamped line under a
 * shared lock. Variants taking a Throwable also pass its stack trace, so the written line gains a
 * source file and line number.
 */
package jp.melvoza.amebasp.common.android.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * MelvozaSP独自ログ
 *
 */
public class SpLog {

	/**
	 * Resolved once at class load from the external storage root; every level's file lives here,
	 * and put recreates the directory before each write if it is missing.
	 */
	private static final String LOGDIR = Environment.getExternalStorageDirectory().getPath() + "/MelvozaSP/log/";
	private static boolean SD_ENABLE = MelvozaOAuthConst.SD_ENABLE;
	/**
	 * Android level constants rise with severity (VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6),
	 * and a method logs only when LOG_LEVEL is at or below its own level; with INFO (4), d and v
	 * calls are dropped while i, w and e pass.
	 */
	private static int LOG_LEVEL = MelvozaOAuthConst.IS_DEBUG ? Log.DEBUG : Log.INFO;
    /**
     * Guards the whole open, append and close sequence in put, so lines from concurrent threads
     * are written one at a time.
     */
    private static final Object lockObj = new Object();

	public static void e(final String tag, final String msg) {
		if (SpLog.LOG_LEVEL <= Log.ERROR) {
			Log.e(tag, "[" + Thread.currentThread().getId() + "]:" + msg);
			put(Log.ERROR, tag, "[" + Thread.currentThread().getId() + "]:" + msg);
		}
	}

	public static void e(final String tag, final String msg, final Throwable e) {
		if (SpLog.LOG_LEVEL <= Log.ERROR) {
			Log.e(tag, "[" + Thread.currentThread().getId() + "]:" + msg, e);
			// The throwable must be non-null, since its stack trace is read here before put runs.
			put(Log.ERROR, tag, "[" + Thread.currentThread().getId() + "]:" + msg, e.getStackTrace());
		}
	}

	public static void w(final String tag, final String msg) {
		if (SpLog.LOG_LEVEL <= Log.WARN) {
			Log.w(tag, "[" + Thread.currentThread().getId() + "]:" + msg);
			put(Log.WARN, tag, "[" + Thread.currentThread().getId() + "]:" + msg);
		}
	}

	public static void w(final String tag, final String msg, final Throwable e) {
		if (SpLog.LOG_LEVEL <= Log.WARN) {
			Log.w(tag, "[" + Thread.currentThread().getId() + "]:" + msg, e);
			put(Log.WARN, tag, "[" + Thread.currentThread().getId() + "]:" + msg, e.getStackTrace());
		}
	}

	public static void i(final String tag, final String msg) {
		if (SpLog.LOG_LEVEL <= Log.INFO) {
			Log.i(tag, "[" + Thread.currentThread().getId() + "]:" + msg);
			put(Log.INFO, tag, "[" + Thread.currentThread().getId() + "]:" + msg);
		}
	}

	public static void i(final String tag, final String msg, final Throwable e) {
		if (SpLog.LOG_LEVEL <= Log.INFO) {
			Log.i(tag, "[" + Thread.currentThread().getId() + "]:" + msg, e);
			put(Log.INFO, tag, "[" + Thread.currentThread().getId() + "]:" + msg, e.getStackTrace());
		}
	}

	public static void d(final String tag, final String msg) {
		if (SpLog.LOG_LEVEL <= Log.DEBUG) {
			Log.d(tag, "[" + Thread.currentThread().getId() + "]:" + msg);
			put(Log.DEBUG, tag, "[" + Thread.currentThread().getId() + "]:" + msg);
		}
	}

	public static void d(final String tag, final String msg, final Throwable e) {
		if (SpLog.LOG_LEVEL <= Log.DEBUG) {
			Log.d(tag, msg, e);
			put(Log.DEBUG, tag, "[" + Thread.currentThread().getId() + "]:" + msg, e.getStackTrace());
		}
	}

	public static void v(final String tag, final String msg) {
		// Neither starting value of LOG_LEVEL is VERBOSE (2) or lower, so this check fails unless
		// the threshold is lowered.
		if (SpLog.LOG_LEVEL <= Log.VERBOSE) {
			Log.v(tag, "[" + Thread.currentThread().getId() + "]:" + msg);
			put(Log.VERBOSE, tag, "[" + Thread.currentThread().getId() + "]:" + msg);
		}
	}

	public static void v(final String tag, final String msg, final Throwable e) {
		if (SpLog.LOG_LEVEL <= Log.VERBOSE) {
			Log.v(tag, "[" + Thread.currentThread().getId() + "]:" + msg, e);
			put(Log.VERBOSE, tag, "[" + Thread.currentThread().getId() + "]:" + msg, e.getStackTrace());
		}
	}

	/**
	 * 
	 * @return ログレベル値
	 */
	public static int getLogLevel() {
		return SpLog.LOG_LEVEL;
	}

	private static void put(final int logLevel, final String tag, final String msg) {
		put(logLevel, tag, msg, null);
	}

	/**
	 * Each of the five level constants maps to its own file name, so an ERROR line goes to
	 * error.txt and a DEBUG line to debug.txt.
	 */
	private static void put(final int logLevel, final String tag, final String msg, StackTraceElement[] ste) {
		if (SD_ENABLE) {
			String fileName = LOGDIR;
			if (logLevel == Log.ERROR) {
				fileName += "error.txt";
			} else if (logLevel == Log.WARN) {
				fileName += "warn.txt";
			} else if (logLevel == Log.INFO) {
				fileName += "info.txt";
			} else if (logLevel == Log.DEBUG) {
				fileName += "debug.txt";
			} else if (logLevel == Log.VERBOSE) {
				fileName += "verbose.txt";
			}
			
			synchronized(lockObj) {
				// SDカードにログ出力
				BufferedWriter writer = null;
	
				Date now = new Date();
				String logMsg = msg;
				if(ste != null){
					logMsg = ste[1].getFileName() + ":" + ste[1].getLineNumber() + "\t" + msg;
				}
				try {
					// forceMkdir creates the directory and any missing parents and does nothing
					// when it already exists; the stream below opens in append mode, so earlier
					// lines are kept.
					FileUtils.forceMkdir(new File(LOGDIR));
					final FileOutputStream file = new FileOutputStream(fileName, true);
					writer = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));
					// The Date getters count years from 1900 and months from 0, hence the offsets;
					// no field is zero-padded and each entry ends with a bare newline.
					writer.append(
							(now.getYear() + 1900) + "/" + 
							(now.getMonth() + 1) + "-" + 
							now.getDate() + " " + 
							now.getHours() + ":" + 
							now.getMinutes() + ":" + 
							now.getSeconds() + "\t" + logMsg + "\n");
				} catch (Exception e) {
					// A failure to create the directory or write the file is only reported to
					// logcat, so file logging never throws to the caller.
					Log.d(tag, logMsg, e);
				} finally {
					// Closing the writer flushes the buffered line; closeQuietly does nothing when
					// the writer was never created.
					IOUtils.closeQuietly(writer);
				}
			}
		}
	}
}

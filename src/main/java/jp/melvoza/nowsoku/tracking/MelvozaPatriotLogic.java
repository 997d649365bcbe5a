/*
 * Sends tracking logs to the server on background AsyncTasks and keeps unsent ones in the local
 * table so they can be retried. Each log is stored first and deleted once the server answers HTTP
 * 200. A send is always followed by a pooled pass, which resends a bounded batch of recent rows
 * and purges old ones. Tasks are always created and started on the main thread, and all of them
 * share one API client and one DAO owned by the singleton.
 */
package jp.melvoza.nowsoku.tracking;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.melvoza.framework.http.HttpRequestException;
import jp.melvoza.nowsoku.logic.MelvozaNowApi;
import jp.melvoza.nowsoku.response.BaseResponse;

final class MelvozaPatriotLogic {
    static final String TAG = MelvozaPatriotLogic.class.getSimpleName();
    static final boolean DEBUG = false;

    /**
     * A single instance, so every task shares the same DAO and API client.
     */
    private static MelvozaPatriotLogic sInstance = null;

    private final Context mContext;

    private final MelvozaNowApi mMelvozaNowApi;

    private final MelvozaPatriotLogDao mPatriotLogDao;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Compared with the current thread to decide whether work must be posted to the main looper.
     */
    private Thread mUiThread = Looper.getMainLooper().getThread();

    /**
     * Passed to the DAO as minutes, so the cutoff is 604800 × 60 × 1000 = 36,288,000,000 ms before
     * now.
     */
    public static final long EXPIRED_TIME = 604800L;

    /**
     * Used as the row limit for each pooled resend pass.
     */
    public static final int RETRY_LIMIT = 10;

    private MelvozaPatriotLogic(Context context) {
        mContext = context.getApplicationContext();
        mMelvozaNowApi = MelvozaNowApi.getInstance(mContext);
        mPatriotLogDao = new MelvozaPatriotLogDao(mContext);
    }

    public static synchronized MelvozaPatriotLogic getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MelvozaPatriotLogic(context);
        }
        return sInstance;
    }

    /**
     * Hops to the main thread because AsyncTask instances are created and executed there.
     */
    public void sendLog(final String action, final String subAction, final String actionParam) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SendLogTask(mMelvozaNowApi, mPatriotLogDao).executeSafely(action, subAction,
                        actionParam);
            }
        });
    }

    public void sendPooledLogTask() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SendPooledLogTask(mMelvozaNowApi, mPatriotLogDao).executeSafely();
            }
        });
    }

    public void clearPooledLogTask() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ClearPooledLogTask(mPatriotLogDao).executeSafely();
            }
        });
    }

    /**
     * Runs the action at once when already on the main thread. Otherwise it posts the action, so
     * the caller returns before the task starts.
     */
    private void runOnUiThread(Runnable action) {
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(action);
        } else {
            action.run();
        }
    }

    /**
     * Inserts one log, tries to send it, and removes the row only on HTTP 200. Any other outcome
     * leaves the row pooled for a later pass.
     */
    private static final class SendLogTask extends AsyncTask<String, Integer, Void> {
        private final MelvozaNowApi mMelvozaNowApi;
        private final MelvozaPatriotLogDao mPatriotLogDao;

        public SendLogTask(MelvozaNowApi melvozaNowApi, MelvozaPatriotLogDao patriotLogDao) {
            mMelvozaNowApi = melvozaNowApi;
            mPatriotLogDao = patriotLogDao;
        }

        @Override
        protected Void doInBackground(String... params) {

            String action = null;
            String subAction = null;
            String actionParam = null;

            // Params are positional (action, sub-action, parameter), and missing trailing ones
            // stay null. With no params at all, nothing is stored or sent.
            if (params != null && params.length >= 1) {
                action = params[0];
                if (params.length >= 2) {
                    subAction = params[1];
                }
                if (params.length >= 3) {
                    actionParam = params[2];
                }

                // Store the log first so it can be resent later if sending fails
                long id = mPatriotLogDao.insert(new MelvozaPatriotLogEntity(action, subAction,
                        actionParam));

                try {
                    BaseResponse response = mMelvozaNowApi.tracking(action, subAction,
                            actionParam);
                    // A null response or a non-200 status keeps the stored row. An
                    // HttpRequestException is swallowed, so the row also stays.
                    if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                        mPatriotLogDao.delete(id);
                    }
                } catch (HttpRequestException e) {

                }
            }
            return null;
        }

        /**
         * Runs even when nothing was sent, so each sendLog triggers a resend pass. That pass can
         * include this log if it was not deleted.
         */
        @Override
        protected void onPostExecute(Void result) {
            new SendPooledLogTask(mMelvozaNowApi, mPatriotLogDao).execute();
        }

        /**
         * A full executor rejects the task; the stack trace is printed and the log is dropped
         * without being stored.
         */
        public void executeSafely(String... params) {
            try {
                super.execute(params);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends up to RETRY_LIMIT rows newer than the cutoff, one at a time, and then deletes rows
     * older than the cutoff.
     */
    private static final class SendPooledLogTask extends AsyncTask<Void, Integer, Void> {
        private final MelvozaNowApi mMelvozaNowApi;
        private final MelvozaPatriotLogDao mPatriotLogDao;

        public SendPooledLogTask(MelvozaNowApi melvozaNowApi, MelvozaPatriotLogDao patriotLogDao) {
            mMelvozaNowApi = melvozaNowApi;
            mPatriotLogDao = patriotLogDao;
        }

        @Override
        protected Void doInBackground(Void... params) {

            List<MelvozaPatriotLogEntity> list = mPatriotLogDao.selectUnExpired(EXPIRED_TIME,
                    RETRY_LIMIT);

            for (MelvozaPatriotLogEntity item : list) {
                try {
                    BaseResponse response = mMelvozaNowApi.tracking(item.getAction(),
                            item.getSubAction(), item.getActionParam());
                    if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                        mPatriotLogDao.delete(item);
                    }
                } catch (HttpRequestException e) {
                    // The first request exception ends the pass, and the remaining rows wait for
                    // the next pass.
                    break;
                }
            }

            // Runs whether the loop finished or broke early.
            mPatriotLogDao.deleteExpired(EXPIRED_TIME);

            return null;
        }

        public void executeSafely(Void... params) {
            try {
                super.execute(params);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every pooled log row, sent or not.
     */
    private static final class ClearPooledLogTask extends AsyncTask<Void, Integer, Void> {
        private final MelvozaPatriotLogDao mPatriotLogDao;

        public ClearPooledLogTask(MelvozaPatriotLogDao patriotLogDao) {
            mPatriotLogDao = patriotLogDao;
        }

        @Override
        protected Void doInBackground(Void... params) {

            mPatriotLogDao.deleteAll();

            return null;
        }

        public void executeSafely(Void... params) {
            try {
                super.execute(params);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

}

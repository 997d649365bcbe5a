/*
 * Wraps a background job in a progress dialog. onPreExecute shows the dialog, and doInBackground
 * runs the subclass's executeBackground, recording any Throwable instead of letting it escape.
 * onPostExecute then dismisses the dialog and calls onSuccess or onFailure depending on whether a
 * Throwable was recorded. The Throwable field carries the outcome from the worker thread to the
 * UI-thread callback. The three AsyncTask hooks are final, so subclasses act only through the
 * abstract methods.
 */
package jp.melvoza.nowsoku.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import jp.melvoza.nowsoku.logic.GATrackerV2;

/**
 * バックグランド処理を行うAsyncTaskの実装を容易にするため、ProgressDialogの表示を担当
 *
 * このクラスを継承したクラスは、
 * 必ずUIスレッドから呼び出すこと。
 */
public abstract class AbstractProgressAsyncTask extends AsyncTask<Void, Integer, Object> {

    private static final String TAG = AbstractProgressAsyncTask.class.getSimpleName();

    /**
     * Used to build the dialog and handed to subclasses through getContext.
     */
    private final Context mContext;

    private final String mTitle;

    /**
     * When false, the cancel listener shows the dialog again, so the user cannot dismiss it.
     */
    private final boolean mCancel;

    /**
     * Stays null until onPreExecute, which is why setProgress checks for null.
     */
    private ProgressDialog mDialog;

    /**
     * Written only in doInBackground. Any non-null value makes onPostExecute call onFailure,
     * whatever result was returned.
     */
    private Throwable mThrowable;

    /**
     * コンストラクタ
     * @param context    UIスレッドのContext
     * @param title      ダイアログの表示メッセージ
     * @param cancel     キャンセル可能か
     */
    public AbstractProgressAsyncTask(Context context, String title, boolean cancel) {
        mContext = context;
        mTitle = title;
        mCancel = cancel;
    }

    public AbstractProgressAsyncTask(Context context, int msgRes, boolean cancel) {
        mContext = context;
        // Resolves the string resource once, at construction, on the caller's thread.
        mTitle = context.getString(msgRes);
        mCancel = cancel;
    }

    /**
     * バックグランドで呼ばれるメソッド
     *
     * {@inheritDoc}
     */
    @Override
    protected final Object doInBackground(Void... params) {
        // Stays null when executeBackground throws, so the failure is reported only through
        // mThrowable.
        Object res = null;
        try {
            res = executeBackground();
        } catch (Throwable e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
            // Kept instead of rethrown, so the task still completes normally and onPostExecute
            // runs on the UI thread.
            mThrowable = e;
        }
        return res;
    }

    /**
     * AsyncTask#onPreExecute()
     */
    @Override
    public final void onPreExecute() {
        try {
            mDialog = new ProgressDialog(mContext);
            mDialog.setTitle("処理中");
            mDialog.setMessage(mTitle);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling a non-cancelable task simply shows the same dialog again.
                    if (!mCancel) {
                        mDialog.show();
                    }
                }
            });
            mDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
    }

    /**
     * 処理進捗をセットします。
     *
     * @param count
     *            カウント
     */
    public void setProgress(int count) {
        if (mDialog != null) {
            mDialog.setProgress(count);
        }
    }

    /**
     * Contextを取得します。
     *
     * @return Context
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * AsyncTask#onPostExecute()
     *
     * {@inheritDoc}
     */
    @Override
    public final void onPostExecute(Object object) {

    	try {
    		// A failing dismiss is caught so that onSuccess or onFailure below still runs.
    		mDialog.dismiss();
    	} catch (Exception e) {
    		e.printStackTrace();
    		GATrackerV2.trackEventHandledExcepton(e);
    	}

        if (mThrowable == null) {
            onSuccess(object);
        } else {
            onFailure(mThrowable);
        }
    }

    /**
     * 非同期で行う処理を実装します。
     *
     * @return Object
     * @throws Throwable
     */
    protected abstract Object executeBackground() throws Throwable;

    /**
     * {@link #executeBackground()}が成功した時に呼ばれます。
     * @param o 処理結果
     */
    protected abstract void onSuccess(Object o);

    /**
     * {@link #executeBackground()}が失敗した時に呼ばれます。
     *
     * @param e 例外
     */
    protected abstract void onFailure(Throwable e);
}

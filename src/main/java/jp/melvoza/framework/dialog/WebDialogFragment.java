/*
 * Shows a WebDialog that the subclass supplies through the no-argument onCreateDialog(), and makes
 * the fragment non-cancelable. The back key is handled in onKey instead: it steps back through the
 * WebView history and dismisses only when no history remains. The public navigation methods
 * delegate to the dialog and do nothing while it has not been created yet.
 */
package jp.melvoza.framework.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public abstract class WebDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    public static final String TAG = "WebDialogFragment";

    private WebDialog mWebDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mWebDialog = onCreateDialog();
        mWebDialog.setOnKeyListener(this);

        // Back presses and outside touches then no longer cancel the fragment on their own, so
        // onKey is the only path from the back key.
        setCancelable(false);

        return mWebDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP means one press, which sends both a down and an up event, goes
        // back once.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack();
                return true;
            } else {
                // Dismisses the fragment, then falls through to return false.
                dismiss();
            }
        }
        return false;
    }

    public boolean canGoBack() {
        // Returns false until onCreateDialog has run.
        return mWebDialog != null ? mWebDialog.canGoBack() : false;
    }

    public void goBack() {
        if (mWebDialog != null) {
            mWebDialog.goBack();
        }
    }

    public void stopLoading() {
        if (mWebDialog != null) {
            mWebDialog.stopLoading();
        }
    }

    public void reload() {
        if (mWebDialog != null) {
            mWebDialog.reload();
        }
    }

    /**
     * Creates the {@link WebDialog} shown by this fragment.
     *
     * @return WebDialog
     */
    public abstract WebDialog onCreateDialog();
}

/*
 * Hosts a NoticeDialog that shows the notice URL, with this fragment acting as both its key
 * listener and its link-override listener. The back key walks the WebView history and dismisses
 * the dialog once there is none left. Any link that WebLogic declines is handed to the host
 * HomeActivity as a new fragment, and the dialog then closes. On dismiss the WebView is destroyed
 * and an activity implementing OnDismissListener receives this fragment's tag.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import jp.melvoza.nowsoku.activity.HomeActivity;
import jp.melvoza.nowsoku.constant.Urls;

public class NoticeDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener,
        NoticeDialog.OnShouldOverrideUrlLoadingListener {

    private NoticeDialog mNoticeDialog;

    public static final String TAG = "NoticeDialogFragment";
    public static final boolean DEBUG = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mNoticeDialog = onCreateDialog();
        mNoticeDialog.setOnKeyListener(this);
        // Not cancelable, so back does not close the dialog directly and reaches onKey, which
        // decides between history and dismissal.
        setCancelable(false);
        return mNoticeDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is checked, so the matching key-up does not step back a second time.
        // When history exists the key is consumed, and otherwise the dialog is dismissed and false
        // is returned.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack()) {
                goBack();
                return true;
            } else {
                dismissAllowingStateLoss();
            }
        }
        return false;
    }

    public static NoticeDialogFragment newInstance() {
        return new NoticeDialogFragment();
    }

    /**
     * A public no-argument overload, separate from the framework's onCreateDialog(Bundle), that
     * builds the dialog with this fragment as the link listener.
     */
    public NoticeDialog onCreateDialog() {
        return new NoticeDialog.Builder(getActivity()).setUrl(Urls.URL_NOTICE)
                .setOnShouldOverrideUrlLoadingListener(this).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // instanceof is false for null, so the onDismiss(null) call in shouldOverrideUrlLoading
        // skips destroying the WebView here.
        if (dialog instanceof NoticeDialog) {
            NoticeDialog notice = (NoticeDialog) dialog;
            notice.destroyWebView();
        }
        Activity activity = getActivity();
        if (activity instanceof OnDismissListener) {
            ((OnDismissListener) activity).onDismiss(getTag());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Activity activity = getActivity();
        if (activity != null) {
            ((HomeActivity) activity).addNewFragment(url);
            dismissAllowingStateLoss();
            onDismiss(null);
        }
        return true;
    }

    public boolean canGoBack() {
        // Reports false before onCreateDialog has built the dialog.
        return mNoticeDialog != null ? mNoticeDialog.canGoBack() : false;
    }

    public void goBack() {
        if (mNoticeDialog != null) {
            mNoticeDialog.goBack();
        }
    }

    public void stopLoading() {
        if (mNoticeDialog != null) {
            mNoticeDialog.stopLoading();
        }
    }

    public void reload() {
        if (mNoticeDialog != null) {
            mNoticeDialog.reload();
        }
    }
}

/*
 * A ListDialog with a title and two message rows whose shared click listener starts
 * ImagePreviewActivity, passing false for the first button and true for the second. Clicks are
 * ignored when the dialog has no activity, and any other view id is only logged.
 */
package jp.melvoza.nowsoku.dialog;

import android.app.Activity;
import android.view.View;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.ImagePreviewActivity;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * 投稿写真選択ダイアログ。
 */
public class PictureSelectDialog extends ListDialog {
    private static final String TAG = PictureSelectDialog.class.getSimpleName();

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor passes it to setOnClickListener.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity != null) {
                switch (v.getId()) {
                case R.id.dialog_list_btn1:
                    // ギャラリー
                    ImagePreviewActivity.start(activity, false);
                    break;
                case R.id.dialog_list_btn2:
                    // カメラ
                    ImagePreviewActivity.start(activity, true);
                    break;
                // Any id other than the two buttons starts nothing and is only logged.
                default:
                    DLog.critical(TAG, "unknown button : %d", v.getId());
                    break;
                }
            }
        }

    };

    public PictureSelectDialog(Activity activity, int id) {
        super(activity, id);
        setTitle(R.string.dialog_select_camera_title);
        setMessage1(R.string.dialog_select_camera_folder);
        setMessage2(R.string.dialog_select_camera_camera);
        setOnClickListener(mListener);
    }
}

/*
 * Wires the custom action bar's back and notice buttons inside a given root view. The notice
 * button works in two modes. In Notice mode, refreshNotice shows or hides it by login state and
 * switches its icon, colour and new-badge when notices are pending, and a click opens the notice
 * dialog. setBtnSettingVisible moves it to Setting mode, where refreshNotice leaves it alone and a
 * click pushes the profile tab. The activity is held weakly, and methods that need it do nothing
 * once it is gone.
 */
package jp.melvoza.nowsoku.actionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.activity.HomeActivity;
import jp.melvoza.nowsoku.fragment.ProfileFragment;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.utils.DLog;

public final class ActionBar implements View.OnClickListener {
    private static final String TAG = ActionBar.class.getSimpleName();

    private enum NoticeButtonMode {
        Notice,
        Setting
    }

    /**
     * Weak, so the bar does not keep the activity alive. Every access either checks for null or
     * uses instanceof, which is false for null.
     */
    private final WeakReference<Activity> mActivity;
    /**
     * Starts in Notice; only setBtnSettingVisible changes it, and no method here sets it back.
     */
    private NoticeButtonMode mNoticeButtonMode = NoticeButtonMode.Notice;

    private final Button mBtnNotice;
    private final ImageView mImgNoticeNew;
    private final View mRoot;
    private final View mBtnBack;

    public ActionBar(Activity activity, View root) {
        mActivity = new WeakReference<Activity>(activity);
        mRoot = root;
        mBtnBack = root.findViewById(R.id.actionbar_back);
        mBtnNotice = (Button) root.findViewById(R.id.actionbar_notice);
        mImgNoticeNew = (ImageView) root.findViewById(R.id.actionbar_notice_new);
        // The new-badge starts hidden until refreshNotice finds a pending notice.
        mImgNoticeNew.setVisibility(View.GONE);

        mBtnBack.setOnClickListener(this);
        mBtnNotice.setOnClickListener(this);
    }

    public void refreshNotice() {
        DLog.d(TAG, "(ENTER)refreshNotice");

        final Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        if (NoticeButtonMode.Setting.equals(mNoticeButtonMode)) {
            // 設定編集中はなにもしない
            return;
        }

        final UserLogic userLogic = UserLogic.getInstance(activity);
        // Logged-out users get no notice button, no badge and no separator line.
        if (!userLogic.isLogin()) {
            setBtnNoticeInvisible();
            return;
        }

        // A bar that was hidden while logged out shows the button again.
        mBtnNotice.setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.actionbar_notice_line).setVisibility(View.VISIBLE);

        final Resources res = activity.getResources();
        if (userLogic.hasNotice()) {
            // 新着あり
            mBtnNotice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_actionbar_notice_active, 0, 0, 0);
            mBtnNotice.setTextColor(res.getColor(R.color.actionbar_notice_txt_active));
            mImgNoticeNew.setVisibility(View.VISIBLE);
        } else {
            // 通常アイコン
            mBtnNotice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_actionbar_notice_normal, 0, 0, 0);
            mBtnNotice.setTextColor(res.getColor(R.color.actionbar_notice_txt));
            mImgNoticeNew.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the home view with the back button and its separator line.
     */
    public void setBtnBackVisible() {
        mBtnBack.setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.actionbar_back_line).setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.actionbar_home).setVisibility(View.GONE);
    }

    public void setBtnNoticeInvisible() {
        mBtnNotice.setVisibility(View.GONE);

        mRoot.findViewById(R.id.actionbar_notice_line).setVisibility(View.GONE);
        mImgNoticeNew.setVisibility(View.GONE);
    }

    /**
     * Acts only inside HomeActivity; elsewhere neither the mode nor the button changes. The notice
     * button is reused with setting text, a fixed light grey colour and the setting icon.
     */
    public void setBtnSettingVisible() {
        final Activity activity = mActivity.get();
        if (activity instanceof HomeActivity) {
            mNoticeButtonMode = NoticeButtonMode.Setting;

            mBtnNotice.setVisibility(View.VISIBLE);

            mRoot.findViewById(R.id.actionbar_notice_line).setVisibility(View.VISIBLE);
            mImgNoticeNew.setVisibility(View.GONE);
            mBtnNotice.setText(R.string.actionbar_setting);
            mBtnNotice.setTextColor(0xffd4d4d4);

            final Drawable dLeft = activity.getResources().getDrawable(R.drawable.ic_actionbar_setting);
            mBtnNotice.setCompoundDrawablesWithIntrinsicBounds(dLeft, null, null, null);
        }
    }

    /**
     * Hides only the button; the separator line, badge and mode are left as they are.
     */
    public void setBtnSettingInvisible() {
        mBtnNotice.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id selects the handler; any other id is
        // logged as critical.
        switch (v.getId()) {
            case R.id.actionbar_back:
                onClickBtnBack();
                break;
            case R.id.actionbar_notice:
                onClickBtnNotice();
                break;
            default:
                DLog.critical(TAG, "illegal view : %d", v.getId());
        }
    }

    private void onClickBtnBack() {
        final Activity activity = mActivity.get();
        if (activity != null) {
            // Inside HomeActivity, back pops a tab instead of closing the activity.
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).popTab();
            } else {
                activity.finish();
            }
        }
    }

    private void onClickBtnNotice() {
        final Activity activity = mActivity.get();
        // Outside HomeActivity, or once the activity is gone, the click does nothing.
        if (activity instanceof HomeActivity) {
            if (NoticeButtonMode.Notice.equals(mNoticeButtonMode)) {
                ((HomeActivity) activity).showNoticeDialog();
            } else {
                ((HomeActivity) activity).pushTab(ProfileFragment.newInstance(), true);
            }
        }
    }
}

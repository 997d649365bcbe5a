/*
 * Shows the contact screen with two actions: a support mail prefilled with user and device
 * details, or the users' group web page. onCreate sets up the action bar and the click handlers,
 * then records a screen view. onClick routes each tap by view ID.
 */
package jp.melvoza.nowsoku.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.bugsense.trace.BugSenseHandler;

import java.util.Locale;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.actionbar.ActionBar;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.utils.TimeUtil;

/**
 * 問い合わせ画面
 */
public class HelpActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = HelpActivity.class.getSimpleName();

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts crash reporting before the layout is built, so errors in the rest of onCreate
        // fall inside the session.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        setContentView(R.layout.activity_help);

        // アクションバー表示
        mActionBar = new ActionBar(this, findViewById(android.R.id.content)
        );
        mActionBar.setBtnBackVisible();
        mActionBar.setBtnNoticeInvisible();

        findViewById(R.id.activity_help_mail).setOnClickListener(this);
        findViewById(R.id.activity_help_guruppo).setOnClickListener(this);

        MelvozaPatriotTracker.trackView("nowsoku://config/contact");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_help_mail:
                sendMail();
                break;
            case R.id.activity_help_guruppo:
                showGuruppo();
                break;
            default:
                // Reached only for a view that onCreate did not register.
                Log.e(TAG, "invalid view : " + v.getId());
                break;
        }
    }

    /**
     * メールを送信
     */
    private void sendMail() {
        String userId = UserLogic.getInstance(this).getLoginUserId();
        // A null login ID becomes an empty string, so the mail template gets an empty field
        // instead of null.
        if (userId == null) {
            userId = "";
        }
        String packegeName = getPackageName();

        String appVersion = null;
        try {
            // If the package lookup fails, appVersion stays null and is passed to the template as
            // it is.
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(packegeName, PackageManager.GET_META_DATA);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Time.month runs from 0 to 11, so the +1 below turns month 2 into "03". Every field is
        // zero-padded to a fixed width.
        Time now = TimeUtil.now();
        String time =
                String.format(Locale.JAPAN, "%04d/%02d/%02d %02d:%02d:%02d", now.year,
                        now.month + 1, now.monthDay, now.hour, now.minute, now.second);
        // Fills the template with, in order: user ID, device name, app version, OS release and
        // local time.
        String text =
                getString(R.string.activity_help_mail, userId, Build. DEVICE, appVersion,
                        Build.VERSION.RELEASE, time);

        // メール投稿
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:support@mail.example"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_help_mail_title))
                .putExtra(Intent.EXTRA_TEXT, text);
        // A device without a mail app keeps the screen.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

        // Records the tap after the send attempt, so it is counted even when no mail app exists.
        MelvozaPatriotTracker.trackOperate("tap_mail", "nowsoku://config/contact");
    }

    /**
     * グルっぽを表示
     */
    private void showGuruppo() {
        WebActivity.start(this, "http://group.melvoza.jp/group/FdCBxMaxb_ET/");
    }

}

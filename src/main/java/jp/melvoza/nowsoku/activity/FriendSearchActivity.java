/*
 * Lets a signed-in user look up another user's ID and open that user's page, see and cache their
 * own ID, open fixed web pages, and spread the word about the app. Button clicks go through
 * onClick to one handler each. The "tell a friend" dialog offers mail, a Twitter post or an in-app
 * post. Profile lookups run through MelvozaPlatformUserClient callbacks, which update the views,
 * the shared-preferences cache and the single progress dialog field. Login results come back
 * through onActivityResult: a successful login reloads the user's own ID, and a finished Twitter
 * login retries the post without offering login again.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.amebasp.common.android.oauth.MelvozaMaintenanceListener;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthClientActivity;
import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.user.MelvozaPlatformUserClient;
import jp.melvoza.amebasp.common.platform.user.ProfileDto;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.actionbar.ActionBar;
import jp.melvoza.nowsoku.constant.Urls;
import jp.melvoza.nowsoku.dialog.DialogUtil;
import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ShareUtil;
import jp.melvoza.nowsoku.util.ToastUtil;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * Screen for finding friends by Melvoza ID and for telling others about the app by mail, Twitter or
 * a post; request code 4 is the login screen and 2 is the Twitter login.
 */
public class FriendSearchActivity extends MelvozaOAuthClientActivity implements View.OnClickListener {

    /**
     * Log tag for the DLog calls, taken from the simple class name.
     */
    private static final String TAG = FriendSearchActivity.class.getSimpleName();

    /**
     * Search box for another user's ID. It is set in setEvent and read by searchMelvozaId.
     */
    private EditText mEdtMelvozaId;
    /**
     * The one progress dialog shown during a search. It is null when no dialog has been shown or
     * after progressDismiss clears it, and progressShow and progressDismiss both check it.
     */
    private Dialog mProgressDialog;
    /**
     * This activity itself, used for the toast in postToTwitter. It is set in onCreate before
     * setEvent.
     */
    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts crash reporting before the layout is set, so errors in the rest of the setup fall
        // inside the session.
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        setContentView(R.layout.activity_friend_search);
        ActionBar actionBar = new ActionBar(this, findViewById(android.R.id.content));
        actionBar.setBtnBackVisible();
        actionBar.setBtnNoticeInvisible();

        mActivity = this;

        // setEvent also starts the profile request for the user's own ID, so it must run after
        // setContentView.
        setEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the superclass first, then routes by request code. Codes other than
        // 2 and 4 are ignored here.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2: {
                onActivityResultTwitterLogin(resultCode);
                break;
            }
            case 4: {
                onActivityResultLogin(resultCode);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * ログイン画面からの結果
     *
     * @param resultCode
     */
    private void onActivityResultLogin(int resultCode) {
        // Only a successful login reloads the ID. Any other result leaves the cached ID on screen
        // and sends no new request.
        if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
            setMelvozaId();
        }
    }

    /**
     * Twitterログイン画面からの結果
     *
     * @param resultCode
     */
    private void onActivityResultTwitterLogin(int resultCode) {
        // Any result except cancel retries the post, including a failed login. The false argument
        // means a still-missing login shows the error toast instead of opening the login again, so
        // the two screens cannot loop.
        if (resultCode != RESULT_CANCELED) {
            postToTwitter(false);
        }
    }

    /**
     * イベントを設定する
     */
    private void setEvent() {

        findViewById(R.id.activity_friend_btn_tell_firiend).setOnClickListener(this);
        findViewById(R.id.activity_friend_btn_follow_entertainer).setOnClickListener(this);
        findViewById(R.id.activity_friend_btn_recommend).setOnClickListener(this);
        findViewById(R.id.activity_friend_btn_wanted).setOnClickListener(this);

        mEdtMelvozaId = (EditText) findViewById(R.id.activity_friend_search_edt_amebaid);
        mEdtMelvozaId.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the release of Enter, so one press starts one search. Returning
                // false lets the EditText still handle the key itself.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    searchMelvozaId();
                }
                return false;
            }
        });

        // Fills in the user's own ID as soon as the screen is built.
        setMelvozaId();

    }

    /**
     * Shows the cached Melvoza ID at once, then replaces it with the profile from the server and
     * caches that. An empty string is shown until the first success.
     */
    private void setMelvozaId() {

        // "amebaid" is the same key that onSuccess writes below. When it is missing, the default
        // is an empty string.
        String amebaid = ShareUtil.getSharedPreferences(this).getString("amebaid", "");
        final EditText edtMyId = (EditText) findViewById(R.id.activity_friend_search_myid);
        edtMyId.setText(amebaid);

        // Amebaユーザー情報
        MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
        MelvozaPlatformUserClient melvozaClient = new MelvozaPlatformUserClient(oauthManager);
        // The request runs asynchronously. The cached text set above stays until onSuccess
        // replaces it.
        melvozaClient.getLoginUserProfile(new MelvozaOAuthRequestListener<ProfileDto>() {

            @Override
            public void onSuccess(ProfileDto pro) {
                edtMyId.setText(pro.getMelvozaId());
                SharedPreferences pref = ShareUtil.getSharedPreferences(FriendSearchActivity.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("amebaid", pro.getMelvozaId());
                // commit writes before it returns, so the next setMelvozaId shows this value
                // straight away.
                editor.commit();
            }

            @Override
            public void onFailure(Throwable exception) {
                DLog.d(TAG, "onFailure(%s)", exception);
                // Only an authorization failure opens the login screen, using request code 4.
                // Other failures are only logged and keep the cached text. After a successful
                // login, onActivityResultLogin calls setMelvozaId again.
                if (exception instanceof UnauthorizedException) {
                    // 認証に失敗した場合はログインする
                    LoginActivity.start(FriendSearchActivity.this, 4);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_friend_btn_tell_firiend:
                onClickBtnTellFriend();
                break;
            case R.id.activity_friend_btn_follow_entertainer:
                onClickBtnFollowEntertainer();
                break;
            case R.id.activity_friend_btn_recommend:
                onClickBtnRecommend();
                break;
            case R.id.activity_friend_btn_wanted:
                onClickBtnWanted();
                break;
            default:
                // Reached only for a view that setEvent did not register.
                DLog.critical(TAG, "invalid view : %d", view.getId());
                break;
        }
    }

    /**
     * [友だちに教える]ボタンが押された時の処理
     */
    private void onClickBtnTellFriend() {

        showSelectDialog();

    }

    /**
     * [芸能人をフォローする]ボタンが押された時の処理
     */
    private void onClickBtnFollowEntertainer() {
        WebActivity.start(this, "http://now.melvoza.jp/now/official/");
    }

    /**
     * [あなたにおすすめな人]ボタンが押された時の処理
     */
    private void onClickBtnRecommend() {
        WebActivity.start(this, "http://now.melvoza.jp/friendList/recommend");
    }

    /**
     * [ユーザーの要望]ボタンが押された時の処理
     */
    private void onClickBtnWanted() {
        WebActivity.start(this, "http://group.melvoza.jp/group/FdCBxMaxb_ET/");
    }

    /**
     * 友達に教えるのダイアログを表示
     */
    private void showSelectDialog() {

        // The dialog is built with create() and kept in a final local so the button listener below
        // can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_friend_search, null);

        dialog.setTitle(R.string.dialog_friend_search_title);
        dialog.setView(view);

        // The positive button carries the cancel label and only dismisses the dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cancel),
                DialogUtil.getBtnDialogDismissListener());

        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the dialog is gone before a handler starts another screen
                // or, for the post option, finishes this activity.
                dialog.dismiss();

                switch (v.getId()) {
                    case R.id.dialog_friend_search_btn_mail:
                        onClickBtnMail();
                        break;
                    case R.id.dialog_friend_search_btn_twitter:
                        onClickBtnTwitter();
                        break;
                    case R.id.dialog_friend_search_btn_now:
                        onClickBtnNow();
                        break;
                    default:
                        DLog.critical(TAG, "invalid view : %d", v.getId());
                        break;
                }
            }
        };
        view.findViewById(R.id.dialog_friend_search_btn_mail).setOnClickListener(btnListener);
        view.findViewById(R.id.dialog_friend_search_btn_twitter).setOnClickListener(btnListener);
        view.findViewById(R.id.dialog_friend_search_btn_now).setOnClickListener(btnListener);

        dialog.show();

        // Records the dialog as its own screen view once it is shown. Each option handler then
        // records its tap under the same screen path.
        MelvozaPatriotTracker.trackView("nowsoku://config/search_friends/tell_friend");
    }

    /**
     * [メール]ボタンが押された時の処理
     */
    private void onClickBtnMail() {
        MelvozaPatriotTracker.trackOperate("tap_mail", "nowsoku://config/search_friends/tell_friend");

        // The login user ID may be null or empty. The profile-link paragraph below is added only
        // when it is set.
        String id = UserLogic.getInstance(this).getLoginUserId();

        StringBuilder sb = new StringBuilder();

        sb.append(getString(R.string.mail_friend_search_contents));

        // Example: with ID "abc" the body is the base text, a blank line, the "my now" label, and
        // the profile address ending in "abc".
        if (!TextUtils.isEmpty(id)) {
            sb.append("\n\n");
            sb.append(getString(R.string.mail_friend_search_contents_mynow));
            sb.append("http://profile.melvoza.jp/");
            sb.append(id);
        }

        Intent intent = new Intent();
        // ACTION_SENDTO with a bare mailto URI leaves the recipient for the user to fill in and
        // limits the handlers to mail apps.
        intent.setAction(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_friend_search_title))
                .putExtra(Intent.EXTRA_TEXT, sb.toString());
        // A device without a mail app keeps the screen.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * [Twitter]ボタンが押された時の処理
     */
    private void onClickBtnTwitter() {
        MelvozaPatriotTracker.trackOperate("tap_twitter", "nowsoku://config/search_friends/tell_friend");

        postToTwitter(true);
    }

    /**
     * [いま速。]ボタンが押された時の処理
     */
    private void onClickBtnNow() {
        MelvozaPatriotTracker.trackOperate("tap_now", "nowsoku://config/search_friends/tell_friend");

        // finish only marks the activity to close. The code below still runs and starts the post
        // screen from this context.
        finish();

        String ameid = UserLogic.getInstance(this).getLoginUserId();

        // The post text is the tell-friend message, a space, the "my now" label, then the profile
        // address followed by the login ID.
        String keyword =
                getString(R.string.post_friend_search_tell_friend)
                +
                        " "
                +
                        getString(R.string.post_friend_search_tell_friend_mynow)
                +
                        "http://profile.melvoza.jp/"
                +
                        ameid;

        PostActivity.start(this, 2, keyword);

    }

    /**
     * アメーバIDの検索
     */
    private void searchMelvozaId() {

        // The progress dialog opens before the empty check, so the empty branch has to dismiss it
        // again.
        progressShow(getString(R.string.activity_friend_search_searching));

        final String friendId = mEdtMelvozaId.getText().toString();

        // An empty box counts as not found and sends no request.
        if (TextUtils.isEmpty(friendId)) {
            progressDismiss();
            ToastUtil.showLongToast(this, R.string.activity_friend_search_not_found);
        } else {
            // Amebaユーザー情報
            MelvozaOAuthManager oauthManager = new MelvozaOAuthManagerAndroidImpl(this);
            MelvozaPlatformUserClient client = new MelvozaPlatformUserClient(oauthManager);
            // getProfiles takes a list, so the single typed ID is wrapped in a one-element list.
            List<String> friendids = new ArrayList<String>();
            friendids.add(friendId);
            client.getProfiles(friendids, new MelvozaMaintenanceListener<List<ProfileDto>>(this) {
                @Override
                public void onSuccess(List<ProfileDto> result) {
                    progressDismiss();

                    // Only the first profile is read, since only one ID was asked for.
                    ProfileDto profile = result.get(0);
                    String amebaid = profile.getMelvozaId();
                    // A returned profile with an empty ID counts as not found. Otherwise the page
                    // opened is built from the typed text, not from the returned ID.
                    if (!TextUtils.isEmpty(amebaid)) {
                        WebActivity.start(FriendSearchActivity.this, Urls.URL_MY_NOW + friendId);
                    } else {
                        ToastUtil.showLongToast(FriendSearchActivity.this,
                                R.string.activity_friend_search_not_found);
                    }
                }

                @Override
                public void onFailure(Throwable exception) {
                    // Every failure, whatever its type, is shown to the user as not found.
                    progressDismiss();
                    ToastUtil.showLongToast(FriendSearchActivity.this,
                            R.string.activity_friend_search_not_found);
                }
            });

            // キーボードを消す
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Runs right after the request is sent, not when it returns, so the keyboard hides
            // while the progress dialog is still showing.
            inputMethodManager.hideSoftInputFromWindow(mEdtMelvozaId.getWindowToken(), 0);
        }

    }

    /**
     * プログレス開始
     */
    private void progressShow(CharSequence message) {
        try {
            // Opens a new dialog only when none is showing, so repeated Enter presses do not stack
            // dialogs.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {

                // アクティビティが終了している場合は、表示しない
                if (!isFinishing()) {
                    // The last argument, false, makes the dialog non-cancelable, so the back key
                    // cannot close it. Only progressDismiss does.
                    mProgressDialog = ProgressDialog
                            .show(this, null, message, false, false);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and reported as a handled event instead of ending the
            // activity.
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
    }

    /**
     * プログレスを消す
     */
    private void progressDismiss() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                // Clearing the field lets the next progressShow create a fresh dialog.
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
    }

    /**
     * Twitterに投稿する
     *
     * @param showLogin
     */
    private void postToTwitter(boolean showLogin) {

        TwitterLogic twitterLogic = new TwitterLogic(this);
        // When already logged in, the post screen opens straight away. Otherwise showLogin decides
        // between starting the login and showing an error.
        if (twitterLogic.isLogin()) {
            String keyword = getString(R.string.post_friend_search_tell_friend);

            // Not request code 2, which onActivityResult routes to the Twitter login handler: a sent
            // post returns RESULT_OK, which would open the post screen again.
            PostActivity.start(this, 20, keyword);

        } else {
            // true comes from the dialog button. false comes from the return from the login
            // screen, where a second login prompt would only repeat.
            if (showLogin) {
                // 未ログイン時
                TwitterOauthActivity.start(this, false);
            } else {
                // ログインエラーを通知
                ToastUtil.showLongToast(mActivity, R.string.activity_friend_search_login_error);
            }
        }
    }
}

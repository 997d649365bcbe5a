/*
 * Composes one short post and sends it to the "now" target through an OAuth manager, to Twitter,
 * or to both, optionally with an article link, a reply target, quoted text and an attached image.
 * onCreate prefills the editor from intent extras and sets both toggles from the current logins.
 * The toggle handlers and setImage append or strip marker strings in the text, and onTextChanged
 * keeps the remaining-character count, the attached image and the OK button in step with those
 * markers. upload turns the toggles into a mode number and hands a PostParameter to the shared
 * PostLogic, which later reports back through onPostFinish. Activity results carry Twitter login,
 * login-then-repost and picked images back into the same fields.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.dialog.DialogUtil;
import jp.melvoza.nowsoku.dialog.PictureSelectDialog;
import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.logic.TwitterLogic;
import jp.melvoza.nowsoku.logic.UserLogic;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.util.ImageTypeUtil;
import jp.melvoza.nowsoku.util.ToastUtil;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.view.PostOriginalMessageView;
import jp.melvoza.nowsoku.view.PostScrollView;

import org.apache.commons.io.IOUtils;

/**
 * Acts as click listener for its own buttons and the picture dialog, as text watcher for the
 * editor, and as PostLogic's post listener once onResume registers it, so every one of these
 * events ends up in a method of this class.
 */
public class PostActivity extends AbstractEditTextActivity implements View.OnClickListener, TextWatcher, PostLogic.OnPostListener {
    private static final String TAG = PostActivity.class.getSimpleName();

    /**
     * Group 1 captures the three-digit number in the image file name and group 2 the alt text;
     * doReplacePostTagToSpace formats both into a string resource. Without DOTALL, a match cannot
     * run across a line break.
     */
    public static final Pattern EMOJI_TAG_PATTERN =
            Pattern.compile("<img[^<>]*?src=\"http://stat.ameba.jp/blog/ucs/img/char/char2/(\\d{3}).gif\".*?alt=\"(.*?)\".*?/>", Pattern.CASE_INSENSITIVE);

    /**
     * Milliseconds before a popup message is handled, so the soft keyboard can show or hide first.
     */
    private static final int KEYBOARD_DELAY = 100;

    private EditText mEdtMessage;
    private View mBtnOk;
    private ImageView mImgTwitter;
    private ImageView mImgNow;
    private TextView mTxtCharacterCount;
    // system message
    private View mFrmSystemMessage;
    private ProgressBar mPrgSystemRing;
    private TextView mTxtSystemMessage;

    private MelvozaOAuthManager mOAuthManager;
    private PostLogic mLogic;
    private TwitterLogic mTwitterLogic;

    /**
     * Made empty in onCreate when absent; when non-empty, upload sends no article URL.
     */
    private String mNewsUrl;

    /**
     * Stays null when the extra is absent; a non-null value makes the article marker appear while
     * Twitter is on, and upload sets it to "" once that marker is gone from the text.
     */
    private String mKijiUrl;

    // 【転記】用ID
    private String mReply;

    /**
     * Sent unchanged as the kiji id of the PostParameter; it is null when the extra is absent.
     */
    private String mKijiId;

    /**
     * setTwitter refuses to turn this off while mNowOn is false, and setNow refuses the reverse,
     * so the handlers never switch off the last target that is on.
     */
    private boolean mTwitterOn = true;

    private boolean mNowOn = true;


    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BugSense
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        MelvozaPatriotTracker.trackView("nowsoku://post");

        mLogic = PostLogic.getInstance(this);
        mTwitterLogic = new TwitterLogic(this);
        mOAuthManager = new MelvozaOAuthManagerAndroidImpl(this);

        // Any extra may be absent, which yields null here.
        String keyword = getIntent().getStringExtra("keyword");// 引用内容
        mNewsUrl = getIntent().getStringExtra("news_url");
        mKijiUrl = getIntent().getStringExtra("kijiurl");// 引用用URL
        mReply = getIntent().getStringExtra("reply");
        mKijiId = getIntent().getStringExtra("kijiid");// 転記用ID
        String original = getIntent().getStringExtra("original");
        String replyName = getIntent().getStringExtra("reply_name");
        // Built with the quoted original text; the scroll view forwards its intercepted touch
        // events to it (see below).
        PostOriginalMessageView v = new PostOriginalMessageView(this, original);
        PostScrollView postscrollview = (PostScrollView) findViewById(R.id.activity_post_frame_scroll);

        mFrmSystemMessage = findViewById(R.id.activity_post_frame_system_message);
        mPrgSystemRing = (ProgressBar) findViewById(R.id.activity_post_prg_system_ring);
        mTxtSystemMessage = (TextView) findViewById(R.id.activity_post_txt_system_message);

        // 決定ボタン
        mBtnOk = findViewById(R.id.activity_post_btn_ok);

        // SNSボタン
        mImgTwitter = (ImageView) findViewById(R.id.activity_post_btn_twitter);
        mImgNow = (ImageView) findViewById(R.id.activity_post_btn_now);

        // 文字制限表示用
        mTxtCharacterCount = (TextView) findViewById(R.id.activity_post_txt_character_count);

        // ボタンイベントを設定 init listener
        findViewById(R.id.activity_post_btn_cancel).setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        findViewById(R.id.activity_post_btn_drawing).setOnClickListener(this);
        findViewById(R.id.activity_post_btn_kaomoji).setOnClickListener(this);
        findViewById(R.id.activity_post_btn_emoji).setOnClickListener(this);

        mImgTwitter.setOnClickListener(this);
        mImgNow.setOnClickListener(this);

        // user input
        mEdtMessage = (EditText) findViewById(R.id.activity_post_edt_content);
        mEdtMessage.addTextChangedListener(this);

        postscrollview.addOnIntereceptTouchEventListener(v);

        // 【転記】元メッセージの表示切替
        v.setVisibility(!TextUtils.isEmpty(original));


        // now button selected/unselected
        mNowOn = mOAuthManager.isAvailableOAuthToken();
        // The now toggle starts on only when a usable OAuth token already exists, and the Twitter
        // toggle starts on only when Twitter is logged in, so both can start off when neither
        // login exists.
        if (mNowOn) {
            mImgNow.setBackgroundResource(R.drawable.pattern01_btn_nau_active_2x);
        } else {
            mImgNow.setBackgroundResource(R.drawable.post_now);
        }

        // twitter button selected/unselected
        mTwitterOn = mTwitterLogic.isLogin();
        if (mTwitterOn) {
            mImgTwitter.setBackgroundResource(R.drawable.pattern01_btn_twitter_active_2x);
        } else {
            mImgTwitter.setBackgroundResource(R.drawable.post_twitter);
        }

        // A missing extra and the literal text "null" are both turned into an empty string, so the
        // checks below only need to test for emptiness.
        if (mNewsUrl == null || mNewsUrl.equals("null")) {
            mNewsUrl = "";
        }

        if (keyword == null || keyword.equals("null")) {
            keyword = "";
        }

        // With a news URL the prefill wraps both parts, e.g. keyword K and URL U give 『K U』;
        // otherwise only a non-empty keyword is inserted.
        if (!TextUtils.isEmpty(mNewsUrl)) {
            mEdtMessage.setText("『" + keyword + " " + mNewsUrl + "』");
        } else {
            if (!keyword.equals("")) {
                mEdtMessage.setText(keyword);
            }
        }

        // 【転記】コメント/リプライで自動付加するアメバID「@xxx」
        setReplyName(replyName);

        // reply post check mode
        if (!TextUtils.isEmpty(mReply)) {
            // to reset special end mark <nl>
            buildContentString();
        }

        // The article marker is appended only while Twitter is on; setTwitter adds it back or
        // removes it when the toggle changes.
        if (mTwitterOn) {
            if (mKijiUrl != null) {
                String text = mEdtMessage.getText().toString();
                mEdtMessage.setText(text + "<kij src=\"http://stadf");
            }
        }

        makeEditorContentView();

        // Must come after all the setText calls so that the button state reflects the final
        // prefilled text.
        refreshBtnOkStatus();

        // カーソルを本文の末尾に移動する。
        int length = mEdtMessage.getText().toString().length();
        // The selection is set last, after every text change, so the cursor ends at the end of the
        // final text.
        mEdtMessage.setSelection(length);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int which) {
        // Reached through showDialog(0) in showSelectDialog; the dialog's two list buttons call
        // back into onClick as dialog_list_btn1 and dialog_list_btn2.
        return new PictureSelectDialog(this, which).setOnClickListener(this).getDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume, so a post still running when the screen comes back reports
        // here; the posting banner and the OK button are then rebuilt from isPosting.
        PostLogic.getInstance(this).setOnPostListener(this);

        // 投稿のステータス表示を復元する。
        showSystemMessagePosting();

        refreshBtnOkStatus();
    }

    /*
     * 各種ボタン押下時の処理
     */
    @Override
    public void onClick(View view) {
        // Ids not matched here, including any the superclass wires up, fall through to
        // super.onClick.
        switch (view.getId()) {
            case R.id.activity_post_btn_cancel:
                onClickBtnCancel();
                break;

            case R.id.activity_post_btn_ok:
                onClickBtnOk();
                break;

            case R.id.activity_post_btn_camera:
                onClickImgCacmera();
                break;

            case R.id.activity_post_btn_drawing:
                onClickImgDrawing();
                break;

            case R.id.activity_post_btn_kaomoji:
                onClickBtnKaomoji();
                break;

            case R.id.activity_post_btn_emoji:
                onClickBtnEmoji();
                break;

            case R.id.activity_post_btn_twitter:
                onClickBtnTwitter();
                break;

            case R.id.activity_post_btn_now:
                onClickBtnNow();
                break;
            case R.id.dialog_list_btn1:
                onClickDialogListBtn1();
                break;

            case R.id.dialog_list_btn2:
                onClickDialogListBtn2();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private void onClickBtnCancel() {
        finish();
    }

    private void onClickBtnOk() {
        String change = doReplacePostTagEmoji();
        // The limit is checked against PostLogic's expected length of the emoji-converted text.
        // Over 140, only a toast is shown; otherwise the post goes ahead only if an image is
        // attached or the editor is non-empty.
        int textLength = mLogic.expectMessageLengthWithTwitpicImageUrl(change);
        if (textLength > 140) {
            ToastUtil.showLongToast(this, R.string.activity_post_message_length_over);
        } else if (hasImage() || mEdtMessage.length() != 0) {
            upload();
        }
    }


    private void onClickImgCacmera() {
        // With an image already attached the user confirms first; a positive answer detaches it
        // and then opens the same chooser.
        if (hasImage()) {
            showConfirmDialog(CONFIRM_TYPE_GALLERY);
        } else {
            showSelectDialog();
        }
    }

    private void onClickImgDrawing() {
        MelvozaPatriotTracker.trackOperate("tap_painting", "nowsoku://post");
        if (hasImage()) {
            showConfirmDialog(CONFIRM_TYPE_DRAWING);
        } else {
            ImageDrawActivty.start(this, 1, null);
        }
    }

    private void onClickBtnKaomoji() {
        MelvozaPatriotTracker.trackOperate("tap_kaomoji", "nowsoku://post");
        // Pressing this while the emoji popup is open switches at once: the message is sent
        // without delay and the emoji popup is dismissed. Otherwise the keyboard is shown, hidden
        // again when isHardwarekeyboardHiddenNo is true, and the message waits KEYBOARD_DELAY.
        if (mEmojiPopupWindow.isShowing()) {
            mHandler.sendEmptyMessage(MSG_POPUP_KAOMOJI_FRAME);
            showSoftInput(mEdtContent);
            mEmojiPopupWindow.dismiss();
        } else {
            showSoftInput(mEdtContent);
            if (isHardwarekeyboardHiddenNo()) {
                hideSoftInputFromWindow(mEdtContent);
            }
            mHandler.sendEmptyMessageDelayed(MSG_POPUP_KAOMOJI_FRAME, KEYBOARD_DELAY);
        }
    }

    /**
     * Mirror of onClickBtnKaomoji with the two popups swapped.
     */
    private void onClickBtnEmoji() {
        MelvozaPatriotTracker.trackOperate("tap_emoji", "nowsoku://post");
        if (mKaomojiPopupWindow.isShowing()) {
            mHandler.sendEmptyMessage(MSG_POPUP_EMOJI_FRAME);
            showSoftInput(mEdtContent);
            mKaomojiPopupWindow.dismiss();
        } else {
            showSoftInput(mEdtContent);
            if (isHardwarekeyboardHiddenNo()) {
                hideSoftInputFromWindow(mEdtContent);
            }
            mHandler.sendEmptyMessageDelayed(MSG_POPUP_EMOJI_FRAME, KEYBOARD_DELAY);
        }
    }

    private void onClickBtnTwitter() {
        MelvozaPatriotTracker.trackOperate("tap_twitter", "nowsoku://post");
        setTwitter();
    }

    private void onClickBtnNow() {
        MelvozaPatriotTracker.trackOperate("tap_now", "nowsoku://post");
        setNow();
    }

    /**
     * Per its tracking label, button 2 opens the preview for the camera (true) and button 1 opens
     * it for the folder (false).
     */
    private void onClickDialogListBtn2() {
        MelvozaPatriotTracker.trackOperate("tap_from_camera", "nowsoku://post/picture_select");
        ImagePreviewActivity.start(this, true);
    }

    private void onClickDialogListBtn1() {
        MelvozaPatriotTracker.trackOperate("tap_from_folder", "nowsoku://post/picture_select");
        ImagePreviewActivity.start(this, false);
    }

    private void showSelectDialog() {
        MelvozaPatriotTracker.trackView("nowsoku://post/picture_select");
        // 0 arrives as which in onCreateDialog and is passed on to PictureSelectDialog.
        showDialog(0);
    }

    /*
     * ツイッター設定
     */
    private void setTwitter() {
        // Three outcomes: not logged in starts Twitter OAuth, turning Twitter off while now is off
        // is refused with a toast, and anything else flips the toggle.
        if (!mTwitterLogic.isLogin()) {
            TwitterOauthActivity.start(this, false);
        } else if (mTwitterOn && !mNowOn) {
            ToastUtil.showLongToast(this, getString(R.string.post_change));
        } else {
            mTwitterOn = !mTwitterOn ? true : false;
            if (mTwitterOn) {
                mImgTwitter.setBackgroundResource(R.drawable.pattern01_btn_twitter_active_2x);
                // Both tags go in with one setText: a text without the image tag while Twitter is
                // on detaches the image.
                String text = mEdtMessage.getText().toString();
                if (mKijiUrl != null) {
                    text += "<kij src=\"http://stadf";
                }

                // twitter有効かつ画像添付状態の場合は画像添付URLを表示
                if (hasImage()) {
                    // Added only when an image is attached, so its removal from the text can later
                    // mean the image was dropped.
                    text += "<oek src=\"http://stadt";
                }
                // setText runs only when a marker was actually added, which avoids a text change
                // event with no change in content.
                if (mKijiUrl != null || hasImage()) {
                    mEdtMessage.setText(text);
                }

                makeEditorContentView();
                // to reset special end mark <nl>
                buildContentString();
            } else {
                // mTwitterOn is already false here, so removing the image marker with setText
                // below does not make onTextChanged detach the image.
                mImgTwitter.setBackgroundResource(R.drawable.post_twitter);
                if (mKijiUrl != null) {
                    String text = mEdtMessage.getText().toString();
                    // replaceAll reads the marker as a regular expression rather than as a
                    // literal.
                    mEdtMessage.setText(text.replaceAll("<kij src=\"http://stadf", ""));
                    // to reset special end mark <nl>
                    buildContentString();
                }
                if (hasImage()) {
                    String text = mEdtMessage.getText().toString();
                    mEdtMessage.setText(text.replaceAll("<oek src=\"http://stadt", ""));
                    // to reset special end mark <nl>
                    buildContentString();
                }
            }
        }
    }

    /*
     * なう投稿オン・オフ設定
     */
    private void setNow() {
        // Without a token this logs in through a fresh OAuth manager. On success the login user id
        // is stored and now is switched on; on failure only a toast appears and the toggle stays
        // unchanged.
        if (!mOAuthManager.isAvailableOAuthToken()) {
            MelvozaOAuthManager oauth = new MelvozaOAuthManagerAndroidImpl(this);
            oauth.login(new MelvozaOAuthRequestListener<Void>() {
                @Override
                public void onFailure(Throwable e) {
                    ToastUtil.showLongToast(PostActivity.this, R.string.activity_post_login_error);
                }

                @Override
                public void onSuccess(Void response) {
                    ToastUtil.showLongToast(PostActivity.this, R.string.activity_post_login);
                    // Runs asynchronously after login and switches now on regardless of the
                    // Twitter toggle.
                    UserLogic.getInstance(PostActivity.this).setLoginUserId(oauth.getLoginUserMelvozaId());
                    mImgNow.setBackgroundResource(R.drawable.pattern01_btn_nau_active_2x);
                    mNowOn = true;
                }
            });
        } else if (!mTwitterOn && mNowOn) {
            // Refuses to turn now off while Twitter is off, so at least one target stays on.
            ToastUtil.showLongToast(this, getString(R.string.post_change));
        } else {
            if (mNowOn) {
                mNowOn = false;
                mImgNow.setBackgroundResource(R.drawable.post_now);
            } else {
                mNowOn = true;
                mImgNow.setBackgroundResource(R.drawable.pattern01_btn_nau_active_2x);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The shown request codes are 2 for Twitter login, 5 for login before a repost and 1 for
        // an image; others take the image path without attaching anything.
        DLog.d(TAG, "onActivityResult(req = %d, res = %d, data = %s)", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2:
                onActivityResultTwitterLogin();
                break;
            case 5:
                onActivityResultLoginPost(resultCode);
                break;
            default:
                Uri uri = null;
                // With no data the URI is taken from ContentImageUtility; a null URI clears the
                // stored intent data and ends the handling.
                if (data == null) {
                    uri = ContentImageUtility.getUri(this);
                } else {
                    uri = data.getData();
                }
                if (uri == null) {
                    ContentImageUtility.deleteIntentData(this);
                    break;
                }
                switch (requestCode) {
                    // Code 1 is the request code ImageDrawActivty.start(this, 1, null) uses in
                    // onClickImgDrawing.
                    case 1:
                        ContentImageUtility.deleteIntentData(this);
                        setImage(uri);
                        break;
                }
                break;
        }
    }

    private void onActivityResultTwitterLogin() {
        // Login success is judged by isLogin rather than by the result code; on success Twitter is
        // switched on and the markers are added as in setTwitter.
        if (mTwitterLogic.isLogin()) {
            mTwitterOn = true;
            mImgTwitter.setBackgroundResource(R.drawable.pattern01_btn_twitter_active_2x);
            // Both tags go in with one setText, as in setTwitter.
            String text = mEdtMessage.getText().toString();
            if (mKijiUrl != null) {
                text += "<kij src=\"http://stadf";
            }
            if (hasImage()) {
                text += "<oek src=\"http://stadt";
            }
            if (mKijiUrl != null || hasImage()) {
                mEdtMessage.setText(text);
            }
            makeEditorContentView();
            // to reset special end mark <nl>
            buildContentString();
        } else {
            ToastUtil.showLongToast(this, R.string.activity_post_login_error);
        }
    }

    private void onActivityResultLoginPost(int resultCode) {
        // Answers the login that onPostFinish requests for status 4: success retries the held
        // post, anything else discards it through destroy.
        if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
            PostLogic.getInstance(this).repost();
        } else {
            PostLogic.getInstance(this).destroy();
        }
    }

    // 投稿確認用
    private static final int CONFIRM_TYPE_GALLERY = 0;
    /**
     * Passed from the two attach buttons to showConfirmDialog so that the positive answer reopens
     * the matching picker.
     */
    private static final int CONFIRM_TYPE_DRAWING = 1;

    private void showConfirmDialog(int type) {
        MelvozaPatriotTracker.trackView("nowsoku://post/attach_confirm");
        // Captures type from the enclosing call; the dialog is dismissed after any button,
        // including unexpected ones that only get logged.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onClickConfirmPositiveButton(type);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;

                    default:
                        DLog.critical(TAG, "invalid button : %d", which);
                        break;
                }
                dialog.dismiss();
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_post_confirm_title)
                .setMessage(R.string.dialog_post_confirm_message)
                .setPositiveButton(R.string.dialog_post_confirm_yes, listener)
                .setNegativeButton(R.string.dialog_post_confirm_no, listener).create();

        dialog.show();
    }

    private void onClickConfirmPositiveButton(int type) {
        // The current image is detached before the picker opens, so a new choice replaces it
        // instead of sitting next to it.
        detachImage(true);
        if (type == CONFIRM_TYPE_GALLERY) {
            showSelectDialog();
        } else if (type == CONFIRM_TYPE_DRAWING) {
            ImageDrawActivty.start(this, false);
        }
    }

    private boolean chkurl(String s) {
        String postNowBody = mEdtContent.getText().toString();
        // The argument is compiled as a case-insensitive regular expression on every call and
        // searched anywhere in mEdtContent's text.
        final Pattern EMOJI_PATTERN = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
        Matcher matcher = EMOJI_PATTERN.matcher(postNowBody);
        if (matcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 投稿処理
     */
    private void upload() {
        // Submits the post; the activity finishes with RESULT_OK only when PostLogic accepts it.
        DLog.d(TAG, "(ENTER)upload");
        // If the user deleted the article marker, the article URL becomes "" so that no link is
        // sent.
        if (!chkurl("<kij src=\"http://stadf")) {
            mKijiUrl = "";
        }

        // With Twitter on, the image is sent only while its marker is still in the text; with
        // Twitter off, getImageUrl is sent as it is, possibly null.
        Uri tmpimage = (mTwitterOn && !chkurl("<oek src=\"http://stadt")) ? null : getImageUrl();
        mOAuthManager = new MelvozaOAuthManagerAndroidImpl(this);

        // Two texts are built from the same content: the Twitter one formats each emoji tag
        // through a string resource, while the now one uses PostLogic.replaceEmoji.
        String twitterMessage = doReplacePostTagToSpace();
        String mess = doReplacePostTagEmoji();
        try {
            int mode;
            // Mode mapping: both on gives 2, now only gives 0, Twitter only gives 1; with both
            // off, which happens when neither login existed at onCreate, it logs and returns
            // without posting.
            if (mNowOn && mTwitterOn) {
                mode = 2;
            } else if (mNowOn) {
                mode = 0;
            } else if (mTwitterOn) {
                mode = 1;
            } else {
                DLog.critical(TAG, "illegal state");
                return;
            }

            // A news post never carries the article URL: with mNewsUrl "" and mKijiUrl K, K is
            // sent; with any news URL, null is sent.
            String kiji_url = TextUtils.isEmpty(mNewsUrl) ? mKijiUrl : null;

            PostLogic.PostParameter param = new PostLogic.PostParameter();
            param.setNowMessage(mess);
            param.setImageUri(tmpimage);
            param.setOAuthManager(mOAuthManager);
            param.setMode(mode);
            param.setTwitterMessage(twitterMessage);
            param.setKijiUrl(kiji_url);
            param.setReplyId(mReply);
            param.setKijiId(mKijiId);
            // A false result keeps the screen open for another try; an exception is logged and
            // tracked and also leaves the screen open.
            boolean successful = mLogic.post(param);

            if (successful) {
                setResult(RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GATrackerV2.trackEventHandledExcepton(e);
        }
    }

    // 画像添付関連
    protected void setImage(Uri uri) {
        // Nothing happens unless ContentImageUtility reports the content as available.
        InputStream input = null;
        if (ContentImageUtility.isAvailableContents(getContentResolver(), uri)) {
            try {
                input = getContentResolver().openInputStream(uri);
                // The size comes from available() before checkImageType reads the stream; the
                // limit is 1024*1000 = 1,024,000 bytes, so an image of 1,100,000 bytes is
                // rejected.
                int size = input.available();

                ImageTypeUtil.Format type = ImageTypeUtil.checkImageType(input);
                if (type == null) {
                    ToastUtil.showLongToast(this, R.string.activity_post_image_type_error);
                } else if (size > 1024 * 1000) {
                    // An unknown type is reported before the size check, so a file that fails both
                    // shows only the type error.
                    ToastUtil.showLongToast(this, R.string.activity_post_error_image_size);
                } else {
                    // The image is attached before the marker is added, so the onTextChanged fired
                    // by setText finds the marker present and does not detach it.
                    attachImage(uri);
                    // 画像選択時、twitter有効の場合は画像添付URLを本文に追加
                    if (mTwitterOn) {
                        String text = mEdtMessage.getText().toString();
                        mEdtMessage.setText(text + "<oek src=\"http://stadt");
                        makeEditorContentView();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                GATrackerV2.trackEventHandledExcepton(e);
            } finally {
                // Runs on every path out of the try, including a failed open that leaves input
                // null.
                IOUtils.closeQuietly(input);
            }
        }
    }

    /**
     * EditTextのイベント一式
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Don't care
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        // Don't care
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // For example, an expected length of 150 shows "-10/140"; the counter does not stop the
        // user from typing more.
        String change = doReplacePostTagEmoji();
        int textLength = mLogic.expectMessageLengthWithTwitpicImageUrl(change);
        int remainCount = 140 - textLength;
        mTxtCharacterCount.setText(remainCount + "/140");

        // Deleting the image marker while Twitter is on is how the user drops the image. This
        // check also fires for the setText calls in this class, which is why they add or remove
        // markers in a fixed order.
        if (mTwitterOn && !chkurl("<oek src=\"http://stadt")) {
            // twitter有効かつ本文中に画像URLがない場合は画像選択済み状態をクリア
            detachImage(false);
        }
        // Runs on each edit, so the OK button follows the text and image state as the user types.
        refreshBtnOkStatus();
    }

    /**
     * 本文中のPostタグ・絵文字タグを変換
     */
    private String doReplacePostTagEmoji() {
        // Reads mEdtContent from the superclass rather than mEdtMessage.
        String postNowBody = mEdtContent.getText().toString();
        return mLogic.replaceEmoji(postNowBody);
    }

    /**
     * 本文中のPostタグ・絵文字タグをツイートを考慮して変換
     */
    private String doReplacePostTagToSpace() {
        String postNowBody = mEdtContent.getText().toString();
        Matcher matcher = EMOJI_TAG_PATTERN.matcher(postNowBody);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // appendReplacement treats $ and backslashes in the formatted text as group
            // references, and appendTail then keeps the text after the last match.
            matcher.appendReplacement(sb, String.format(getText(R.string.now_post_emoji_tag_kuhaku).toString(), matcher.group(1),
                    matcher.group(2)));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * 投稿完了
     */
    @Override
    public void onPostFinish(int status_code) {
        // 0 means success and 4 means a login is needed, which shows no message; any other code
        // shows the failure message and offers a retry.
        switch (status_code) {
            case 0:
                showMessagePostFinish(R.string.activity_home_message_post_success);
                break;
            case 4:
                LoginActivity.start(PostActivity.this, 5);
                break;
            default:
                showMessagePostFinish(R.string.activity_home_message_post_fail);
                showRepostDialog();
                break;
        }
    }

    private void showRepostDialog() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Retrying shows the posting banner again, which also cancels a pending
                        // hide of it.
                        PostLogic.getInstance(getApplicationContext()).repost();
                        showSystemMessagePosting();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining discards the held post through destroy.
                        PostLogic.getInstance(getApplicationContext()).destroy();
                        break;

                    default:
                        DLog.critical(TAG, "unknown button : %d", which);
                        break;
                }
            }
        };

        AlertDialog dialog = DialogUtil.build(this).setMessage(R.string.dialog_home_post_fail)
                .setPositiveButton(R.string.dialog_home_post_fail_ok, listener)
                .setNegativeButton(R.string.dialog_home_post_fail_cancel, listener).create();

        dialog.show();
    }

    private void showSystemMessagePosting() {
        if (PostLogic.getInstance(this).isPosting()) {
            // 前回の投稿結果のメッセージを消す処理は取りやめる
            mHandler.removeCallbacksAndMessages(mFrmSystemMessage);
            // Pending hide runnables are removed by the mFrmSystemMessage token, so a hide left
            // over from an earlier post cannot hide the banner of a new one.
            mFrmSystemMessage.setVisibility(View.VISIBLE);
            mPrgSystemRing.setVisibility(View.VISIBLE);
            mTxtSystemMessage.setText(R.string.activity_home_message_posting);
        } else {
            mFrmSystemMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the frame visible as showSystemMessagePosting set it; only the text and the spinner
     * change here.
     */
    private void showMessagePostFinish(int message_id) {
        DLog.d(TAG, "showMessagePostFinish(%s)", getString(message_id));
        // 投稿完了メッセージ表示
        mTxtSystemMessage.setText(message_id);
        mPrgSystemRing.setVisibility(View.INVISIBLE);
        // 2秒後にメッセージを消す
        mHandler.postAtTime(new Runnable() {
            // Scheduled 2000 ms ahead with mFrmSystemMessage as its token; after hiding the banner
            // it re-enables the OK button, since isPosting has presumably ended by then.
            @Override
            public void run() {
                mFrmSystemMessage.setVisibility(View.GONE);
                refreshBtnOkStatus();
            }
        }, mFrmSystemMessage, SystemClock.uptimeMillis() + 2 * 1000);
    }

    private void refreshBtnOkStatus() {
        // 投稿中はボタンを無効化する
        if (mLogic.isPosting()) {
            // While a post runs the button stays disabled whatever the content is.
            mBtnOk.setEnabled(false);
            return;
        }
        boolean isEnable = false;
        String contents = mEdtContent.getText().toString();
        // Enabled when an image URL exists or the content is non-empty, for example a bare image
        // post with no text.
        isEnable = getImageUrl() != null || !TextUtils.isEmpty(contents);
        mBtnOk.setEnabled(isEnable);
    }

    /**
     * Every start variant uses startActivityForResult, and the caller receives RESULT_OK only
     * after upload has been accepted.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PostActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The keyword alone prefills the editor.
     */
    public static void start(Activity activity, int requestCode, String keyword) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("keyword", keyword);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The article URL set here makes the article marker appear while Twitter is on.
     */
    public static void start(Activity activity, int requestCode, String keyword, String kijiUrl) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("kijiurl", kijiUrl);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * "reply" carries the Melvoza ID, and "kijiid" carries the target ID for a reply post.
     */
    public static void start(Activity activity, int requestCode, String melvozaId, String replyTo, String quote) {
        // The quote arrives as the keyword and is prefilled as plain text.
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("reply", melvozaId);
        intent.putExtra("kijiid", replyTo);
        intent.putExtra("keyword", quote);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The original text is shown above the editor, and the reply name goes to setReplyName in
     * onCreate.
     */
    public static void startReply(Activity activity, int requestCode, String melvozaId, String replyTo, String original, String replyName) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("reply", melvozaId);
        intent.putExtra("kijiid", replyTo);
        intent.putExtra("original", original);
        intent.putExtra("reply_name", replyName);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Title and URL prefill the editor as 『title url』, and the URL stops the article link from
     * being sent.
     */
    public static void startNews(Activity activity, int requestCode, String title, String url) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("keyword", title);
        intent.putExtra("news_url", url);
        activity.startActivityForResult(intent, requestCode);
    }
}

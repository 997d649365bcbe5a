/*
 * Base activity that runs login, logout, posting and image-picking flows through
 * startActivityForResult request codes and routes each result to hooks that subclasses override.
 * On each resume it registers itself as PostLogic's post listener and shows a status bar message
 * while a post is running. When onPostFinish reports the outcome, the bar shows the result text
 * and the handler slides it out two seconds later. For the image selector, the tag of the
 * requesting fragment is stored and kept across state save and restore. On return, that tag is
 * used to pass the picked image, as a data URI, to that AbstractWebFragment. Positive clicks on
 * the alert dialogs it shows are dispatched by their fragment tags.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.melvoza.nowsoku.dialog.AlertDialogFragment;
import jp.melvoza.nowsoku.MelvozaNowUncaughtExceptionHandler;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.dialog.BattleDialogFragment;
import jp.melvoza.nowsoku.dialog.PictureSelectDialog;
import jp.melvoza.nowsoku.dto.NetaDto;
import jp.melvoza.nowsoku.fragment.web.AbstractWebFragment;
import jp.melvoza.nowsoku.logic.MelvozaNowApi;
import jp.melvoza.nowsoku.logic.FOX;
import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.logic.GooglePlayLogic;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.logic.ProfileLogic;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.UriUtil;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;
import jp.melvoza.nowsoku.view.StatusbarView;

/**
 * Fragmentを利用するActivity用の基底クラス.
 * 
 */
public abstract class AbstractFragmentActivity extends FragmentActivity implements AlertDialogFragment.OnButtonClickListener,
		PostLogic.OnPostListener {

    /** デバッグモード. リリースモードではfalse */
    public static final boolean DEBUG = false;

	private static final String TAG = AbstractFragmentActivity.class.getSimpleName();

	/**
	 * Fragment tag of the logout confirmation; onPositiveClicked matches it to start logout().
	 */
	private static final String TAG_DIALOG_LOGOUT = "dialog_logout";

	/**
	 * Fragment tag of the review request; onPositiveClicked matches it to open GooglePlayLogic.
	 */
	private static final String TAG_DIALOG_REVIEW = "dialog_review";
	
	/**
	 * Fragment tag of the repost confirmation; onPositiveClicked matches it to call
	 * PostLogic.repost(). It is protected, so subclasses can refer to it.
	 */
	protected static final String TAG_DIALOG_REPOST_CONFIRM = "repost_confirm";
	
	/** アクティビティリクエスト：ログイン(ログインボタン) */
	private static final int REQUEST_LOGIN = 10;
	/** アクティビティリクエスト：ログアウト */
	private static final int REQUEST_LOGOUT = 11;
	
	/** アクティビティリクエスト：ログイン(投稿時) */
	private static final int REQUEST_LOGIN_POST = 12;

	/** アクティビティリクエスト：投稿画面を開く */
	private static final int REQUEST_POST = 20;

	/**
	 * Used as the dialog id in onCreateDialog and also matched as a request code in
	 * onActivityResult, so it must stay distinct from the REQUEST_ values 10, 11, 12 and 20.
	 */
	private static final int DIALOG_IMAGE_SELECTOR = 1;

	/**
	 * Tag of the fragment that asked for the image selector. It is set in
	 * nowsokuApiOpenImageSelector, survives recreation through the saved state, and is read in
	 * onActivityResultPreviewCamera; null means there is no target.
	 */
	private String mTagOpenImageSelector;

	/**
	 * Stays null until initStatusbar runs; showMessagePosting and showMessagePostFinish do nothing
	 * while it is null.
	 */
	private StatusbarView mStatusbar;
	
	/** ステータスバーの通知を消すアニメーションに使用する */
	private AbstractFragmentActivityHandler mHandler;

	/**
	 * Posted with a 2000 ms delay by showMessagePostFinish and removed by showMessagePosting when
	 * a new post is in progress.
	 */
	private static final int MSG_SHOW_MESSAGE_POST_FINISH = 2;

	/**
	 * Handler.
	 */
	private static final class AbstractFragmentActivityHandler extends 
			WeakReferenceHandler<AbstractFragmentActivity> {
		/**
		 * One instance is created per activity in onCreate; messages are dispatched to the
		 * referenced activity.
		 */
		public AbstractFragmentActivityHandler(final AbstractFragmentActivity ref) {
			super(ref);
		}

		@Override
		protected void handleMessage(final AbstractFragmentActivity ref, final Message msg) {
			// Any message id other than MSG_SHOW_MESSAGE_POST_FINISH is only logged as critical
			// and otherwise ignored.
			switch (msg.what) {
			case MSG_SHOW_MESSAGE_POST_FINISH:
				handleMsgShowMessagePostFinish(ref);
				break;
			default:
				DLog.critical(TAG, "illegal msg : %d", msg.what);
				break;
			}
		}
		
		private void handleMsgShowMessagePostFinish(final AbstractFragmentActivity ref) {
			ref.onMsgShowMessagePostFinish();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists before onResume calls showMessagePosting, which may
		// remove messages from it.
		mHandler = new AbstractFragmentActivityHandler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MelvozaNowUncaughtExceptionHandler.sendLatestException(this);
		// Registering on every resume makes the activity now in front the one that receives
		// onPostFinish. showMessagePosting then matches the bar to whether a post is still
		// running.
		PostLogic.getInstance(this).setOnPostListener(this);
		showMessagePosting();
	    FOX.sendStartSession(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		DLog.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);

		// Restoring the tag lets a camera or picker result arriving after recreation still find
		// the fragment that asked for it.
		mTagOpenImageSelector = savedInstanceState.getString("tag_open_image_selector");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("tag_open_image_selector", mTagOpenImageSelector);
		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DLog.d(TAG, "onActivityResult(req = %d, res = %d, data = %s)", requestCode, resultCode, data);
		// Result codes other than the ones checked in each branch are ignored, and unknown request
		// codes fall through with no action.
		switch (requestCode) {
		case REQUEST_LOGIN:
			if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
				// ログイン成功
				MelvozaNowApi.getInstance(this).syncCookie();
				onLoginSuccess();
			} else if (resultCode == LoginActivity.RESULT_LOGIN_FAILURE) {
				// ログイン失敗
				onLoginFailure();
			}
			break;

		case REQUEST_LOGIN_POST:
			onActivityResultLoginPost(resultCode);
			break;

		// The picture selector's result is matched here by its dialog id rather than by a REQUEST_
		// constant.
		case DIALOG_IMAGE_SELECTOR:
			onActivityResultPreviewCamera(resultCode, data);
			break;

		case REQUEST_POST:
			// Only RESULT_OK counts as a post; a cancelled post screen triggers nothing.
			if (resultCode == RESULT_OK) {
				onPostSuccess();
			}
			break;

		case REQUEST_LOGOUT:
			if (resultCode == LogoutActivity.RESULT_LOGOUT_SUCCESS) {
				MelvozaNowApi.getInstance(this).syncCookie();
				onLogoutSuccess();
			}
			break;
		}
	}

	/**
	 * 投稿時にログインが要求された場合のログイン結果の処理。
	 * 
	 * @param resultCode 結果コード(10:成功, 11:失敗)
	 */
    public void onActivityResultLoginPost(final int resultCode) {
        // This mirrors the REQUEST_LOGIN branch but calls separate hooks, so a login forced during
        // posting does not run the general onLoginSuccess or onLoginFailure handling.
        if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
            MelvozaNowApi.getInstance(this).syncCookie();
            onLoginPostSuccess();
        } else if (resultCode == LoginActivity.RESULT_LOGIN_FAILURE) {
            onLoginPostFailure();
        }
    }

	/**
	 * カメラ起動後の確認のactivityresultの処理
	 * 
	 * @param resultCode 結果コード
	 * @param data 画像のURIが格納されている
	 */
	public void onActivityResultPreviewCamera(final int resultCode, final Intent data) {
		DLog.d(TAG, "onActivityResultPreviewCamera(%d)", resultCode);
		Uri uri;
		// When the result has no intent, the URI stored by ContentImageUtility is used instead;
		// otherwise the URI comes from the returned intent.
		if (data == null) {
			uri = ContentImageUtility.getUri(this);
		} else {
			uri = data.getData(); 
		}
		// The stored intent data is cleared before the null check, so it is removed even when no
		// image URI was found.
		ContentImageUtility.deleteIntentData(this);
		if (uri == null) {
			DLog.d(TAG, "no image uri");
		} else {
			if (mTagOpenImageSelector == null) {
				DLog.critical(TAG, "no fragment tag");
			} else {
			    // If the tagged fragment no longer exists, the picked image is dropped and a
			    // critical log is written.
			    final Fragment frag = getSupportFragmentManager().findFragmentByTag(mTagOpenImageSelector);
			    if (frag == null) {
			    	DLog.critical(TAG, "no fragment : %s", mTagOpenImageSelector);
			    } else {
			        // The image is rebuilt by makeProfileUpdateImage and encoded as a data URI
			        // string. The tagged fragment must be an AbstractWebFragment, otherwise the
			        // cast throws ClassCastException.
			        Bitmap bmp = ProfileLogic.makeProfileUpdateImage(this, uri);
			        String base64Image = UriUtil.makeDataUriScheme(bmp);
			        ((AbstractWebFragment) frag).setImageFromOpenImageSelector(base64Image);
			    }
			}
		}
	}

	/**
	 * ダイアログ作成
	 * 
	 * @param id ID
	 * @return ダイアログ
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Only DIALOG_IMAGE_SELECTOR is built here; other ids go to the framework default.
		if (id == DIALOG_IMAGE_SELECTOR) {
			return new PictureSelectDialog(this, id).getDialog();
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPositiveClicked(final String tag) {
		// Tags not listed here are ignored, as are clicks on dialogs shown without a tag.
		if (TAG_DIALOG_LOGOUT.equals(tag)) {
			logout();
		} else if (TAG_DIALOG_REVIEW.equals(tag)) {
			GooglePlayLogic.show(this);
		} else if (TAG_DIALOG_REPOST_CONFIRM.equals(tag)) {
			PostLogic.getInstance(this).repost();
			// Called right after repost, so the posting bar reappears as soon as PostLogic reports
			// isPosting again.
			showMessagePosting();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNegativeClicked(final String tag) {
		// Negative clicks close the dialog with no further action for every tag.
		DLog.d(TAG, "onNegativeClicked(%s)", tag);
	}

	/**
	 * ログイン処理を開始する.
	 */
	public void login() {
		// The result comes back under REQUEST_LOGIN and leads to onLoginSuccess or onLoginFailure.
		LoginActivity.start(this, REQUEST_LOGIN);
	}	

	/**
	 * 投稿時にログインを行う。
	 */
	public void loginPost() {
		// The result comes back under REQUEST_LOGIN_POST and is handled by
		// onActivityResultLoginPost.
		LoginActivity.start(this, REQUEST_LOGIN_POST);
	}
	
	/**
	 * ログイン成功時の処理。
	 * 派生クラスはこのメソッドをオーバーライドすること。
	 */
	protected void onLoginSuccess() {
    }

	/**
	 * ログイン失敗時の処理。
	 * 派生クラスはこのメソッドをオーバーライドすること。
	 */
	protected void onLoginFailure() {
	}

	/**
	 * 投稿時のログインが成功時の処理。
	 * onLoginSuccessとは異なるので注意。
	 */
	protected void onLoginPostSuccess() {
		DLog.d(TAG, "onLoginPostSuccess");
	}
	
	/**
	 * 投稿時のログインが失敗時の処理。
	 * onLoginFailureとは異なるので注意。
	 */
	protected void onLoginPostFailure() {
		DLog.d(TAG, "onLoginPostFailure");
	}
	
	/**
	 * ログアウトダイアログを表示する.
	 */
	public void showLogoutDialog() {
		// The dialog is shown under TAG_DIALOG_LOGOUT, so its positive button leads to logout().
		new AlertDialogFragment.Builder(this)
				.setMessage(R.string.dialog_profile_logout_message)
				.setPositiveButton(R.string.dialog_profile_logout_btn_ok)
				.setNegativeButton(R.string.dialog_profile_logout_btn_cancel).create().show(
						getSupportFragmentManager(), TAG_DIALOG_LOGOUT);
	}

	/**
	 * ログアウト成功時の処理.
	 * サブクラスでオーバーライドすることでログアウト完了時の処理を実行できる。
	 */
	protected void onLogoutSuccess() {
	}

	/**
	 * ログアウト処理を開始する.
	 */
	public void logout() {
		final Intent intent = new Intent(this, LogoutActivity.class);
		// Only RESULT_LOGOUT_SUCCESS is acted on in onActivityResult; it syncs cookies, then calls
		// onLogoutSuccess.
		startActivityForResult(intent, REQUEST_LOGOUT);
	}

	/**
	 * 投稿成功後の処理ー
	 * サブクラスでオーバーライドすることで投稿成功時の処理を実行できる。
	 */
	protected void onPostSuccess() {
		DLog.d(TAG, "onPostSuccess");
		// The check uses equality, so the dialog appears only on the call that returns 5. For
		// example, counts 4 and 6 show nothing.
		final int postCount = PostLogic.getInstance(this).incrementPostCount();
		// 5回目の投稿でレビュー依頼ダイアログを表示する
		if (postCount == 5) {
			new AlertDialogFragment.Builder(this)
					.setMessage(R.string.dialog_post_review_message)
					.setPositiveButton(R.string.dialog_post_review_yes)
					.setNegativeButton(R.string.dialog_post_review_no).create().show(
							getSupportFragmentManager(), TAG_DIALOG_REVIEW);
		}
	}

	/**
	 * 投稿画面を開く.
	 */
	public void post() {
		// Every post variant uses REQUEST_POST, so onPostSuccess runs whenever the post screen
		// returns RESULT_OK.
		PostActivity.start(this, REQUEST_POST);
	}

	/**
	 * 投稿画面を開く.
	 * 
	 * @param melvozaId MelvozaID
	 * @param replyTo 返信先URL
	 * @param quote 転載文字列
	 */
    public void post(final String melvozaId, final String replyTo, final String quote) {
        DLog.d(TAG, "post(melvozaId = %s, replyTo = %s, quote = %s)", melvozaId, replyTo, quote);
        PostActivity.start(this, REQUEST_POST, melvozaId, replyTo, quote);
    }

    /**
     * ネタの投稿を行う.
     * 
     * @param netaDto ネタ
     */
    public void post(final NetaDto netaDto) {
        final int type = netaDto.getType();
        // Example: a TYPE_TOPIC item titled "Foo" opens the post screen with "[Foo]". TYPE_POPULAR
        // uses a hashtag, and TYPE_BATTLE opens a dialog instead of the post screen. An unknown
        // type opens the plain post screen and records an analytics event.
        switch (type) {
        case NetaDto.TYPE_SUMMER_CAMPAIGN:
        case NetaDto.TYPE_NOTICE:
        case NetaDto.TYPE_TOPIC:
        case NetaDto.TYPE_SEARCH:
            postWithTag(netaDto.getTitle(), netaDto.getUrl());
            break;
        case NetaDto.TYPE_POPULAR:
            postWithHashtag(netaDto.paramsQueryWord(), netaDto.getUrl());
            break;
        case NetaDto.TYPE_BATTLE:
            showBattleDialog(netaDto);
            break;
        case NetaDto.TYPE_NEWS:
        case NetaDto.TYPE_YUKAN:
            postNews(netaDto.getTitle(), netaDto.paramsNewsUrl());
            break;
        default:
            DLog.critical(TAG, "invalid type : %d", type);
            post();
            GATrackerV2.trackEventEtc("unknown neta type  : " + type, "");
            break;
        }
    }

    /**
	 * リプライ画面を開く.
	 * 
	 * @param melvozaId MelvozaID
	 * @param replyTo 返信相手のID
	 * @param original 返信元の投稿文
	 * @param replyName 返信相手の名前
	 */
	public void postReply(final String melvozaId, final String replyTo, final String original,
				final String replyName) {
		PostActivity.startReply(this, REQUEST_POST, melvozaId, replyTo, original, replyName);
	}
	
	/**
	 * ニュースをテーマにした投稿画面へ遷移する.
	 * 
	 * @param text 本文
	 * @param image 転載URL
	 */
	private void postNews(final String text, final String image) {
		PostActivity.startNews(this, REQUEST_POST, text, image);
	}

	/**
	 * 投稿時にタグを追加する.
	 * 
	 * @param title タグの文字列
	 * @param url URL
	 */
    public void postWithTag(final String title, final String url) {
        // Example: the title "News" becomes the text "[News]".
        final String tag = "[" + title + "]";
        PostActivity.start(this, REQUEST_POST, tag, url);
    }

	/**
	 * 投稿時にハッシュタグを追加する.
	 * 
	 * @param tag タグの文字列
	 * @param url URL
	 */
	public void postWithHashtag(final String tag, final String url) {
		// Example: the tag "abc" becomes "#abc " with a trailing space, leaving the cursor after
		// the hashtag.
		final String text = "#" + tag + " ";
		PostActivity.start(this, REQUEST_POST, text, url);
	}
	
	/**
	 * 対決バナーに対応するダイアログを表示する.
	 * 
	 * @param netaDto ネタ
	 */
	private void showBattleDialog(final NetaDto netaDto) {
		BattleDialogFragment.newInstance(netaDto).show(getSupportFragmentManager(), "battleDialog");
	}

	/**
	 * Ameba現在即時対決投稿を行う.
	 * 
	 * @param cut キーワードのカット済文字列
	 * @param netaDto ネタ
	 */
	public void postBattle(final String cut, final NetaDto netaDto) {
		// The battle text comes from the post_battle_title format string, filled with the cut
		// keyword and the item's URL.
		final String keyword = getString(R.string.post_battle_title, cut, netaDto.getUrl());
		PostActivity.start(this, REQUEST_POST, keyword);
	}
	
	/**
	 * OpenImageSelectorを開く.
	 * 
	 * @param uri URI
	 * @param tagFragment 戻り先フラグメント名
	 */
	public final void nowsokuApiOpenImageSelector(final Uri uri, final String tagFragment) {
		// The tag must be stored before the dialog opens, because the later result carries no
		// fragment information and relies on this field.
		mTagOpenImageSelector = tagFragment;
		showDialog(DIALOG_IMAGE_SELECTOR);
	}

	/**
	 * ステータスバーの初期化を行う。
	 * 派生クラスはonCreate等で必ずこのメソッドを呼ばなければならない。
	 */
    public final void initStatusbar() {
        // This must run after the content view is set so that R.id.statusbar can be found. The bar
        // starts hidden.
        mStatusbar = (StatusbarView) findViewById(R.id.statusbar);
        mStatusbar.setVisibility(View.GONE);
    }

	/**
	 * 投稿中メッセージの表示を行う
	 */
	private void showMessagePosting() {
		if (mStatusbar != null) {
			// Clearing the animation stops a pending slide-out from continuing over the new state.
			mStatusbar.setAnimation(null);// 関連アニメーションの終了
			if (PostLogic.getInstance(this).isPosting()) {
				// The slide-out queued by an earlier result must not hide the bar shown again.
				mHandler.removeMessages(MSG_SHOW_MESSAGE_POST_FINISH);
				mStatusbar.setVisibility(View.VISIBLE);
				mStatusbar.setText(R.string.activity_home_message_posting);
				mStatusbar.setRingVisibility(true);
			} else {
				// No post is running, so any leftover result text is hidden immediately.
				mStatusbar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * ステータスバーに通知メッセージを表示する.
	 * 
	 * @param msgResId リソースID
	 */
	private void showMessagePostFinish(final int msgResId) {
		DLog.d(TAG, "showMessagePostFinish(%s)", getString(msgResId));
		if (mStatusbar != null) {
			mStatusbar.setText(msgResId);
			mStatusbar.setRingVisibility(false);
			// The result text stays visible for 2000 ms, then the handler calls
			// onMsgShowMessagePostFinish. Visibility is not changed here; the bar is expected to
			// be already shown by showMessagePosting.
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_MESSAGE_POST_FINISH, 2000);
		}
	}

	private void onMsgShowMessagePostFinish() {
		DLog.d(TAG, "onMsgShowMessagePostFinish");
		// The bar is hidden only in onAnimationEnd, so it stays visible while it slides down.
		final Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        anim.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(final Animation animation) {
		    }

		    @Override
		    public void onAnimationRepeat(final Animation animation) {
		    }

		    @Override
		    public void onAnimationEnd(final Animation animation) {
		        mStatusbar.setVisibility(View.GONE);
		    }
		});
		mStatusbar.startAnimation(anim);
	}

	/**
	 * 投稿終了時のメッセージ表示を行う。
	 */
	@Override
	public void onPostFinish(final int result) {
	    DLog.d(TAG, "onPostFinish(%d)", result);

	    // Result 0 shows the success text. Result 4 starts a login whose outcome goes to
	    // onLoginPostSuccess or onLoginPostFailure. Every other value shows the failure text and
	    // offers a repost.
	    switch (result) {
		case 0:
			// 投稿成功
			showMessagePostFinish(R.string.activity_home_message_post_success);
			break;
		case 4:
			// ログインが必要
			loginPost();
			break;
		default:
		    // 投稿失敗
            showMessagePostFinish(R.string.activity_home_message_post_fail);
            showRepostConfirmDialog();
			break;
		}
	}
	
	/**
	 * 投稿失敗時のリポスト確認ダイアログを表示する。
	 * 表示時のIllegalStateExceptionは捕捉して送信する。
	 */
	private void showRepostConfirmDialog() {
	    // FragmentManager throws IllegalStateException when the dialog is shown after the activity
	    // state has been saved, for example when a post finishes while the activity is in the
	    // background. In that case the dialog is skipped and only the exception is tracked.
	    try {
            new AlertDialogFragment.Builder(this)
                    .setMessage(R.string.dialog_home_post_fail)
                    .setPositiveButton(R.string.dialog_home_post_fail_ok)
                    .setNegativeButton(R.string.dialog_home_post_fail_cancel).create()
                    .show(this.getSupportFragmentManager(), TAG_DIALOG_REPOST_CONFIRM);
        } catch (IllegalStateException e) {
            GATrackerV2.trackEventHandledExcepton(e);
        }
	}
}

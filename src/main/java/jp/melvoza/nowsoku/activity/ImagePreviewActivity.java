/*
 * Runs the picture-picking step of posting: it opens ImageGetActivity, asks in a two-item dialog
 * whether to crop the picture or use it as is, and hands the chosen URI back to the caller. The
 * picker result is checked and stored in mImageUri, then a handler message shows the dialog. The
 * first item leads through the system crop screen, when one exists, to ImageEffectActivity. The
 * second item returns the URI at once, and closing the dialog without a choice counts as No. A
 * flag kept by ContentImageUtility stops a second instance from reopening the picker, and
 * onActivityResult clears it.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bugsense.trace.BugSenseHandler;

import java.io.FileNotFoundException;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.dialog.ListDialog;
import jp.melvoza.nowsoku.logic.GATrackerV2;
import jp.melvoza.nowsoku.logic.ImageLogic;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.util.ShareUtil;
import jp.melvoza.nowsoku.utils.BitmapUtil;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.PackageUtil;
import jp.melvoza.nowsoku.utils.WeakReferenceHandler;

import org.apache.commons.lang3.math.NumberUtils;

public class ImagePreviewActivity extends FragmentActivity implements
		View.OnClickListener {
	private static final String TAG = ImagePreviewActivity.class.getSimpleName();

	/**
	 * Also the request code start() uses, so the caller's onActivityResult receives 1 for this
	 * screen's own result.
	 */
	private static final int REQUEST_CODE_IMAGE_GET = 1;
	/** エフェクト加工画面へ遷移 */
	private static final int REQUEST_CODE_IMAGE_EFFECT = 2;
	/**
	 * Handled exactly like REQUEST_CODE_IMAGE_GET in onActivityResult.
	 */
	private static final int REQUEST_CODE_ERROR = 3;

	/**
	 * Read in onCreate with a default of true, so a launch without this extra passes true to
	 * ImageGetActivity.start.
	 */
	private static final String EXTRA_IS_CAMERA = "isCamera";

	/**
	 * The only message code ImagePreviewHandler acts on; other codes are ignored.
	 */
	private static final int MSG_SHOW_CONFIRM = 1;

	// トリミング画像は1:1比率
	private static final int IMAGE_SIZE = 1000;

	/**
	 * The picture the flow works on. It is set from the picker result, replaced by the crop output
	 * after a successful crop and by the gallery copy in setImage, and kept across recreation.
	 */
	private Uri mImageUri;
	/**
	 * Output target created just before the crop screen opens; it is cleared as soon as the crop
	 * result arrives, whatever that result is.
	 */
	private Uri mCroppedUri;

	private ImageView mImgPreview;

	/** 画像加工確認ダイアログ */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		// Every dialog id builds the same confirm list. Item 1 (crop) and item 2 (use as is)
		// report back to onClick because this activity is the listener.
		final ListDialog listDialog = new ListDialog(this, id);
		Dialog dlg = listDialog
				.setTitle(R.string.dialog_image_preview_confirm)
				.setMessage1(R.string.dialog_image_preview_effect)
				.setMessage2(R.string.dialog_image_preview_not_effect)
				.setOnClickListener(this).getDialog();

		// Closing the dialog without any item being clicked is treated as No, so the caller gets
		// RESULT_CANCELED.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!listDialog.isItemClicked()) {
					onClickBtnNo();
				}
			}
		});

		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Please change to registration code you have received.
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		// Created before anything can post MSG_SHOW_CONFIRM through showConfirm.
		mHandler = new ImagePreviewHandler(this);

		setContentView(R.layout.activity_image_preview);
		// Hidden at once and never shown again by this code, so the user sees the picker and then
		// the dialog rather than this layout.
		findViewById(android.R.id.content).setVisibility(View.INVISIBLE);

		// True while an earlier launch is still waiting for the picker result; onActivityResult
		// clears it.
		boolean callFlg = ContentImageUtility.getCallPreviewFlg(this);

		// Default result, so every path that finishes without setting another result reports a
		// cancel.
		setResult(RESULT_CANCELED);

		mImgPreview = (ImageView) findViewById(R.id.activity_preview_camera_img_picture);
		findViewById(R.id.activity_preview_camera_btn_yes).setOnClickListener(
				this);
		findViewById(R.id.activity_preview_camera_btn_no).setOnClickListener(
				this);
		findViewById(R.id.activity_preview_camera_btn_image_effect)
				.setOnClickListener(this);

		// Only the first instance sets the flag and opens the picker; a duplicate just logs and
		// opens no picker of its own.
		if (!callFlg) {
			ContentImageUtility.saveCallPreviewFlg(this, true);
			boolean isCamera = getIntent().getBooleanExtra(EXTRA_IS_CAMERA,
					true);
			ImageGetActivity.start(this, REQUEST_CODE_IMAGE_GET, isCamera);
		} else {
			DLog.d(TAG, "duplicate activity");
		}
	}

	/**
	 * Set only in onRestoreInstanceState; once true, callCropImage skips the crop screen and goes
	 * straight to the effect screen.
	 */
	private boolean mIsActiviyKilled;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DLog.d(TAG, "onRestoreInstanceState");
		// Restores the two URIs stored by onSaveInstanceState under the same keys.
		mImageUri = (Uri) savedInstanceState.getParcelable("image_uri");
		mCroppedUri = (Uri) savedInstanceState.getParcelable("cropped_uri");
		ContentImageUtility.deleteIntentData(this);

		mIsActiviyKilled = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("image_uri", mImageUri);
		outState.putParcelable("cropped_uri", mCroppedUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.d(TAG, "onActivityResult(req = %d, res = %d, data = %s)",
				requestCode, resultCode, data);

		// Any result, even one with an unknown request code, clears the duplicate-launch flag so
		// that a later start() opens the picker again.
		ContentImageUtility.deletePreviewFlg(this);

		try {
			switch (requestCode) {
			case REQUEST_CODE_ERROR:
			case REQUEST_CODE_IMAGE_GET:
				onActivityResultImageGet(resultCode, data);
				break;
			// The request code callCropImage passes when it opens the system crop screen.
			case 2001:
				onActivityResultImageCrop(resultCode, data);
				break;
			case REQUEST_CODE_IMAGE_EFFECT:
				onActivityResultImageEffect(resultCode, data);
				break;
			default:
				DLog.critical(TAG, "invalid request code : %d", requestCode);
			}
		} catch (Exception e) {
			// Any exception while handling a result is tracked and ends the activity with the
			// result set so far, which is RESULT_CANCELED unless a handler had already set
			// another.
			e.printStackTrace();
			GATrackerV2.trackEventHandledExcepton(e);
			finish();
		}
	}

	/** 画像取得画面の結果 */
	private void onActivityResultImageGet(int resultCode, Intent data) {
		// A cancelled pick or missing data finishes with the default RESULT_CANCELED.
		if (data == null || resultCode != RESULT_OK) {
			finish();
			return;
		}

		Uri imageUri = data.getData();
		// A URI whose content is not available ends the flow the same way.
		if (!ContentImageUtility.isAvailableContents(getContentResolver(),
				imageUri)) {
			finish();
			return;
		}
		mImageUri = imageUri;
		// The dialog opens from a handler message rather than directly inside this callback.
		showConfirm();
	}

	/** クロップアクティビティの結果 */
	private void onActivityResultImageCrop(int resultCode, Intent data) {
		DLog.d(TAG, "onActivityResultImageCrop(res = %d, data = %s)",
				resultCode, data);
		// A failed or cancelled crop keeps the original mImageUri; in either case the image is
		// loaded and the flow moves on to the effect screen.
		if (resultCode == RESULT_OK) {
			mImageUri = mCroppedUri;
		}
		mCroppedUri = null;
		setImage(mImageUri);
		onClickBtnImageEffect();
	}

	/** エフェクト加工画面の結果 */
	private void onActivityResultImageEffect(int resultCode, Intent data) {
		DLog.d(TAG, "onActivityResultImageEffect(res=%d, data=%s)", resultCode,
				data);
		if (data == null || resultCode != RESULT_OK) {
			finish();
			return;
		}
		// Without a usable mImageUri the activity still finishes, but with the default
		// RESULT_CANCELED.
		if (mImageUri != null && !TextUtils.isEmpty(mImageUri.toString())) {
			ContentImageUtility.saveIntentData(this, mImageUri.toString(), true);
			Intent intent = new Intent();
			intent.setData(mImageUri);
			// Marks the result as coming from the effect screen. onClickBtnYes returns the same
			// kind of data without this extra and saves false instead of true.
			intent.putExtra("EffectOn", true);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_preview_camera_btn_no:
			onClickBtnNo();
			break;
		case R.id.activity_preview_camera_btn_image_effect:
			onClickBtnImageEffect();
			break;
		case R.id.dialog_list_btn1:
			onClickBtnCrop();
			break;
		case R.id.dialog_list_btn2:
			onClickBtnYes();
			break;
		default:
			DLog.critical(TAG, "invalid view : %d", v.getId());
		}
	}

	private void onClickBtnYes() {
		DLog.d(TAG, "onClickBtnYes");
		// With no picture stored, Yes behaves exactly like No.
		if (mImageUri == null) {
			onClickBtnNo();
			return;
		}

		MelvozaPatriotTracker.trackOperate("tap_yes",
				"nowsoku://post/picture_selected");

		// The URI is persisted with the flag false before it is returned.
		ContentImageUtility.saveIntentData(this, mImageUri.toString(), false);
		Intent intentResult = new Intent();
		intentResult.setData(mImageUri);
		setResult(RESULT_OK, intentResult);
		finish();
	}

	private void onClickBtnNo() {
		DLog.d(TAG, "onClickBtnNo");

		MelvozaPatriotTracker.trackOperate("tap_no",
				"nowsoku://post/picture_selected");

		// Persisted data is removed and the result is RESULT_CANCELED with an intent that carries
		// no data.
		ContentImageUtility.deleteIntentData(this);
		Intent intentResult = new Intent();
		intentResult.setData(null);
		setResult(RESULT_CANCELED, intentResult);
		finish();
	}

	private void onClickBtnCrop() {
		DLog.d(TAG, "onClickBtnCrop");
		callCropImage();
	}

	private void onClickBtnImageEffect() {
		DLog.d(TAG, "onClickBtnImageEffect");
		MelvozaPatriotTracker.trackOperate("tap_process",
				"nowsoku://post/picture_selected");
		ShareUtil.saveIntentData(this, mImageUri.toString(), false);

		ImageEffectActivity.start(this, REQUEST_CODE_IMAGE_EFFECT, mImageUri);
		finish();
	}

	private void callCropImage() {
		try {
			// If this or the size lookup throws FileNotFoundException, the error is only tracked:
			// no crop or effect screen opens and the activity stays where it is.
			mCroppedUri = ImageLogic.makeEmptyImageUri();

			Rect rect = ContentImageUtility.getImageSize(getContentResolver(),
					mImageUri);

			// The output side is the smaller image side, capped at IMAGE_SIZE. For example,
			// 3000x2000 gives 1000 and 640x480 gives 480, while a 0x0 rect gives 0, which falls
			// back to 1000.
			int size = NumberUtils.min(rect.width(), rect.height(), IMAGE_SIZE);
			if (size == 0) {
				size = IMAGE_SIZE;
			}

			// The extras ask for a 1:1 crop scaled to size by size and written as JPEG to
			// mCroppedUri.
			final Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setData(mImageUri);
			intent.putExtra("outputX", size);
			intent.putExtra("outputY", size);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCroppedUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

			// When cropping is skipped, the flow goes on to the effect screen with the uncropped
			// image, as after a crop.
			if (mIsActiviyKilled) {
				setImage(mImageUri);
				GATrackerV2.trackEventEtc(
						"image crop : activity was killed",
						GATrackerV2.getVersionLabel());
				onClickBtnImageEffect();
			} else if (PackageUtil.existActivity(this, intent)) {
				startActivityForResult(intent, 2001);
			} else {
				setImage(mImageUri);
				GATrackerV2.trackEventEtc("no image crop function",
						GATrackerV2.getVersionLabel());
				onClickBtnImageEffect();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GATrackerV2.trackEventHandledExcepton(e);
		}
	}

	private void setImage(Uri uri) {
		try {
			// mImageUri is set first, so if loading fails it still points at the given picture.
			mImageUri = uri;

			// プレビューエリアサイズよりかなり大きい画像を読み込むとOutOfMemoryが簡単に発生するので
			// 読み込み時点でリサイズする
			Bitmap bmp = ContentImageUtility.loadScaleBitmap(
					getContentResolver(), mImageUri);

			// 画像の向きが自動では回転されないことへの対応
			// 現在のところ「エフェクト加工」の部分で画像の正しい向きを踏まえた処理をするようにしているため
			// 画像のprimitiveな向き情報はここで一旦の対応として打ち消しておく
			int orientation = ContentImageUtility.getOrientation(
					getContentResolver(), mImageUri);
			// With no rotation, the scaled bitmap is shown and saved to the gallery, and a
			// non-null saved URI replaces mImageUri, so later steps use that copy.
			if (orientation == 0) {
				mImgPreview.setImageBitmap(bmp);

				Uri temporary = PostLogic.saveImageAndAddToGalary(this, bmp);
				if (temporary != null) {
					mImageUri = temporary;
				}
				return;
			}
			// With a rotation, a rotated copy is shown and the source bitmap is recycled;
			// mImageUri keeps the source URI.
			Bitmap rotateBmp = BitmapUtil.rotate(bmp, orientation);
			bmp.recycle();
			mImgPreview.setImageBitmap(rotateBmp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			GATrackerV2.trackEventHandledExcepton(e);
		} catch (Exception e) {
			// Other exceptions are also only tracked; the flow goes on with mImageUri as set
			// above.
			e.printStackTrace();
			GATrackerV2.trackEventHandledExcepton(e);
		}
	}

	/** Dialog表示要求 */
	private void showConfirm() {
		mHandler.sendEmptyMessage(MSG_SHOW_CONFIRM);
	}

	/** Dialog表示処理 */
	private void onMsgShowConfirm() {
		// Id 0 reaches onCreateDialog, which only forwards it to ListDialog.
		showDialog(0);
	}

	/**
	 * Passes MSG_SHOW_CONFIRM on to onMsgShowConfirm of the activity given to the constructor.
	 */
	private static final class ImagePreviewHandler extends
			WeakReferenceHandler<ImagePreviewActivity> {

		public ImagePreviewHandler(ImagePreviewActivity ref) {
			super(ref);
		}

		@Override
		protected void handleMessage(ImagePreviewActivity ref, Message msg) {
			switch (msg.what) {
			case MSG_SHOW_CONFIRM:
				ref.onMsgShowConfirm();
				break;
			}
		}
	}
	private ImagePreviewHandler mHandler;

	/**
	 * The caller's onActivityResult gets request code 1 and, on success, the picture URI as data.
	 */
	public static void start(Activity activity, boolean isCamera) {
		Intent intent = new Intent(activity, ImagePreviewActivity.class);
		intent.putExtra(EXTRA_IS_CAMERA, isCamera);
		activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_GET);
	}
}

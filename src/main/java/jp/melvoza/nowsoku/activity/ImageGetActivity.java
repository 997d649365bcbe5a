/*
 * Headless screen that gets one image from the camera or the gallery and hands it back to the
 * caller. start launches it for a result. onCreate first sets a canceled result and then opens the
 * picker. onActivityResult replaces that result with RESULT_OK and the image Uri when one is
 * obtained. For the camera, the target Uri is also stored through ContentImageUtility before
 * capture, so getCameraResult can still recover it when the activity was recreated and
 * mCameraManager is null; the stored Uri is deleted after the camera answers.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import jp.melvoza.framework.utils.CameraManager;
import jp.melvoza.framework.utils.GalleryManager;
import jp.melvoza.nowsoku.logic.ImageLogic;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * カメラまたはギャラリーから画像を取得する画面(表示なし).
 * 取得できた場合は RESULT_OK と画像のUriを返し、それ以外はキャンセルを返す.
 */
public class ImageGetActivity extends Activity {

	private static final String TAG = ImageGetActivity.class.getSimpleName();

	private static final String EXTRA_IS_CAMERA = "isCamera";

	private static final int REQUEST_CAMERA = 1;

	private static final int REQUEST_GALLERY = 2;

	private CameraManager mCameraManager;

	public static void start(Activity activity, int requestCode, boolean isCamera) {
		Intent intent = new Intent(activity, ImageGetActivity.class);
		intent.putExtra(EXTRA_IS_CAMERA, isCamera);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so every path that finishes without an image reports
		// cancellation.
		setResult(RESULT_CANCELED);
		// After a restart the camera or gallery is still open and answers this instance.
		if (savedInstanceState != null) {
			return;
		}
		// The extra defaults to true, so an Intent without it opens the camera.
		if (getIntent().getBooleanExtra(EXTRA_IS_CAMERA, true)) {
			final File file = ImageLogic.makeEmptyImageFile();
			if (file == null) {
				finish();
				return;
			}
			mCameraManager = new CameraManager(file.getPath());
			final Intent intent = mCameraManager.callCapture(this);
			// Stored before the camera starts because mCameraManager does not survive recreation
			// of this activity.
			ContentImageUtility.saveCameraUri(this, String.valueOf(mCameraManager.getCapturedImageUri()));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else {
			startActivityForResult(GalleryManager.callGallery(), REQUEST_GALLERY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DLog.d(TAG, "onActivityResult(req = %d, res = %d, data = %s)", requestCode, resultCode, data);
		Uri uri = null;
		if (requestCode == REQUEST_CAMERA) {
			uri = getCameraResult(resultCode, data);
			ContentImageUtility.deleteCameraUri(this);
		} else if (resultCode == RESULT_OK) {
			uri = GalleryManager.getUriFromGallery(data, this);
		}
		if (uri != null) {
			setResult(RESULT_OK, new Intent().setData(uri));
		}
		finish();
	}

	/**
	 * Returns the captured image Uri or null; on a non-OK result with a live manager it also
	 * cancels the capture.
	 */
	private Uri getCameraResult(int resultCode, Intent data) {
		if (mCameraManager == null) {
			// Restarted while the camera ran: only the stored Uri is left.
			final Uri saved = Uri.parse(String.valueOf(ContentImageUtility.getCameraUri(this)));
			// Needs both RESULT_OK and content that the resolver reports as available, otherwise
			// null.
			return resultCode == RESULT_OK && ContentImageUtility.isAvailableContents(getContentResolver(), saved)
					? saved : null;
		}
		if (resultCode == RESULT_OK) {
			return mCameraManager.getUriFromCapture(data, this);
		}
		mCameraManager.cancelCapture(this);
		return null;
	}
}

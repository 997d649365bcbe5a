/*
 * An Android screen that loads one image from the URI in its launching intent, lets the user
 * rotate it, apply a named filter effect and overlay a frame, then saves the result. After saving
 * it either returns the saved URI to the caller or passes it to a drawing screen. Loading,
 * rotating, filtering and saving each run in a background task that shows progress, and the
 * success callbacks redraw the main ImageView through showMainImage. The UI thread and these tasks
 * share three bitmaps: the scaled, orientation-corrected original, the edited copy, and a small
 * base used only while thumbnails are built. A single mProcessing flag blocks rotate, tab and
 * thumbnail taps while an edit runs, and frame assets may have to be downloaded after loading,
 * before the thumbnail rows are built.
 */
package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.util.List;

import jp.melvoza.imagelib.util.ImageEffectUtil;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.dialog.ListDialog;
import jp.melvoza.nowsoku.dto.FrameImageDto;
import jp.melvoza.nowsoku.logic.FrameImageLogic;
import jp.melvoza.nowsoku.logic.ImageEffectLogic;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.task.AbstractProgressAsyncTask;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.util.ProgressDialogUtil;
import jp.melvoza.nowsoku.utils.BitmapUtil;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.LegacyUtil;

/**
 * 画像を加工する画面
 * 
 */
public class ImageEffectActivity extends Activity implements View.OnClickListener {
	private static final String TAG = ImageEffectActivity.class.getSimpleName();

	private ImageView mImgMain = null;

	private HorizontalScrollView mThumbnailScrollView = null;
	private LinearLayout mThumbnailLayout = null;
	/**
	 * Row of filter thumbnails. It is null until showThumnail runs, which is why
	 * changeThumbnailView and destroyImageView check it before use.
	 */
	private LinearLayout mEffectListLayout;
	/**
	 * Row of frame thumbnails, created alongside mEffectListLayout and shown in its place while
	 * mFrameSelectMode is true.
	 */
	private LinearLayout mFrameListLayout;

	private ImageEffectUtil mImageEffectUtil;
	private FrameImageLogic mFrameImageLogic;
	private ImageEffectLogic mImageEffectLogic;

	// 画像処理のもとになるビットマップ
	private Bitmap mOriginalBmp = null;
	// サムネイルのもとになるビットマップ
	private Bitmap mThumbnailBaseBmp = null;
	// 画像処理後のビットマップ
	private Bitmap mEffectedBmp = null;

	/**
	 * Target edge in pixels, passed both to the scaled load and to resizeAndCrop when the source
	 * image is loaded.
	 */
	private static final int IMAGE_SIZE = 400;
	/**
	 * Width and height of the shared thumbnail base, so every filter and frame thumbnail starts
	 * from a 120 by 120 image.
	 */
	private static final int THUMBNAIL_WIDTH = 120;
	/**
	 * Edge of the blank spacer view appended after each thumbnail, which leaves a 10 pixel gap
	 * between items.
	 */
	private static final int PADDING_SIZE = 10;

	/**
	 * False shows the filter tab and row, true shows the frame tab and row; only the two tab
	 * handlers change it.
	 */
	private boolean mFrameSelectMode = false;

	/**
	 * Set only once the source content is found to be available, and cleared when loading fails;
	 * while it is null, the tab and rotate handlers do nothing and saving returns null.
	 */
	private Uri mImageUri;
	private ImageView mImgTabFrame;
	private ImageView mImgTabFilter;
	private RelativeLayout mTabLayout;

	/**
	 * True while a rotate, filter or frame job runs. showMainImage and the tasks' onFailure
	 * callbacks clear it again.
	 */
	private boolean mProcessing;
	/**
	 * Created while the activity is constructed, so posted runnables run on the UI thread; the
	 * background thumbnail builder uses it to add views.
	 */
	private final Handler mHandler = new Handler();
	private int mColorThumbnailBg;

	/**
	 * Filter last chosen. FilterAsyncTask and RotateBitmapAsyncTask both reapply it to
	 * mOriginalBmp.
	 */
	private String mCurrentEffectName = "";
	/**
	 * Frame last chosen. Index 0 is the no-frame entry at the head of the frame row, and
	 * showMainImage adds this frame on every redraw.
	 */
	private int mCurrentFrameIndex;
	/**
	 * Highlighted thumbnail in each row, kept so the previous one can get the plain background
	 * back when another is tapped.
	 */
	private View mCurrentThumbnailForFrame;
	private View mCurrentThumbnailForFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		MelvozaPatriotTracker.trackView("nowsoku://post/picture_processing");

		// The effect list is built from effects.json and shared with ImageEffectLogic, so
		// thumbnails and the full-size result come from the same definitions.
		mImageEffectUtil = new ImageEffectUtil(getApplicationContext(), "effects.json");
		mFrameImageLogic = new FrameImageLogic(this);
		mImageEffectLogic = new ImageEffectLogic(mImageEffectUtil);

		mColorThumbnailBg = getResources().getColor(R.color.activity_image_effect_thumbnail_bg);

		setContentView(R.layout.activity_image_effect);

		LinearLayout ll = (LinearLayout) findViewById(R.id.activity_image_effect_main_image_layout);
		mImgMain = (ImageView) findViewById(R.id.activity_image_effect_img_main);
		// Gives the main image view the layout params of its container layout.
		mImgMain.setLayoutParams(ll.getLayoutParams());
		mThumbnailScrollView = (HorizontalScrollView) findViewById(R.id.activity_image_effect_thumbnail_scrollview);
		mThumbnailLayout = (LinearLayout) findViewById(R.id.activity_image_effect_thumbnail_layout);

		mImgTabFilter = (ImageView) findViewById(R.id.activity_image_effect_img_filter_tab);
		mImgTabFrame = (ImageView) findViewById(R.id.activity_image_effect_img_frame_tag);
		mTabLayout = (RelativeLayout) findViewById(R.id.activity_image_effect_tab_layout);

		// The tabs start in filter mode because mFrameSelectMode is false; the thumbnail rows do
		// not exist yet.
		refreshThumbnailView();

		findViewById(R.id.activity_image_effect_btn_ok).setOnClickListener(this);
		findViewById(R.id.activity_image_effect_btn_cancel).setOnClickListener(this);
		findViewById(R.id.activity_image_effect_btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.activity_image_effect_btn_rotate_left).setOnClickListener(this);

		mImgTabFilter.setOnClickListener(this);
		mImgTabFrame.setOnClickListener(this);

		// 画像データ取得
		Uri uri = getIntent().getData();
		if (uri == null) {
			// URIが指定されていない場合、終了
			finish();
		} else {
			// Loading continues in SetBitmapAsyncTask. If the content is unavailable, nothing is
			// loaded and the screen stays without an image.
			setBitmapFromImageUri(uri);
		}
	}

	/**
	 * Only swaps the tab and underline drawables to match mFrameSelectMode. Row visibility is set
	 * separately by changeThumbnailView, so callers invoke both.
	 */
	private void refreshThumbnailView() {
		LinearLayout lineLayout = (LinearLayout) findViewById(R.id.activity_image_effect_line);
		if (!mFrameSelectMode) {
			mImgTabFilter.setImageResource(R.drawable.index_filter_selected2x);
			mImgTabFrame.setImageResource(R.drawable.index_frame_en);
			lineLayout.setBackgroundResource(R.drawable.index_frameline22x);
		} else {
			mImgTabFilter.setImageResource(R.drawable.index_filter2x);
			mImgTabFrame.setImageResource(R.drawable.index_frame_selected2x);
			lineLayout.setBackgroundResource(R.drawable.index_frameline2x);
		}
	}

	/**
	 * Shows exactly one of the two rows. It does nothing before showThumnail has created them, and
	 * it relies on mFrameListLayout existing whenever mEffectListLayout does.
	 */
	private void changeThumbnailView() {
		if (mEffectListLayout != null) {
			if (!mFrameSelectMode) {
				mEffectListLayout.setVisibility(View.VISIBLE);
				mFrameListLayout.setVisibility(View.GONE);
			} else {
				mEffectListLayout.setVisibility(View.GONE);
				mFrameListLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Back closes the screen without setting a result. Every key event, Back or not, is reported
	 * as handled by returning true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}

	/**
	 * Bitmaps are recycled first, then the image views drop their references, then the frame logic
	 * is released, and finally a collection hint is given.
	 */
	@Override
	public void onDestroy() {
		cleanupBitmap();
		destroyImageView();
		mFrameImageLogic.destroy();
		LegacyUtil.gc();
		super.onDestroy();
	}

	/**
	 * Dialog id 0 from onClickBtnOk arrives here. The activity keeps managed dialogs, so
	 * createDialog runs only on the first show.
	 */
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		return createDialog(id);
	}

	/**
	 * One listener serves the screen buttons, both tabs and the two list-dialog buttons;
	 * dialog_list_btn1 maps to draw and dialog_list_btn2 maps to attach.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_image_effect_btn_cancel: {
			onClickBtnCancel();
			break;
		}
		case R.id.activity_image_effect_btn_ok: {
			onClickBtnOk();
			break;
		}
		case R.id.activity_image_effect_img_filter_tab: {
			onClickTabFilter();
			break;
		}
		case R.id.activity_image_effect_btn_rotate_left: {
			onClickBtnRotateLeft();
			break;
		}
		case R.id.activity_image_effect_img_frame_tag: {
			onClickTabFrame();
			break;
		}
		case R.id.activity_image_effect_btn_rotate_right: {
			onClickBtnRotateRight();
			break;
		}
		case R.id.dialog_list_btn1: {
			onClickDialogBtnDraw();
			break;
		}
		case R.id.dialog_list_btn2: {
			onClickDialogBtnAttach();
			break;
		}
		default: {
			DLog.critical(TAG, "illegal view : %d", v.getId());
		}
		}
	}

	private void onClickBtnOk() {
		showDialog(0);
	}

	/**
	 * Clears the stored intent data and returns RESULT_CANCELED with no URI to the caller.
	 */
	private void onClickBtnCancel() {
		DLog.d(TAG, "onClickBtnCancel");
		ContentImageUtility.deleteIntentData(this);

		Intent intent = new Intent();
		intent.setData(null);
		setResult(RESULT_CANCELED, intent);

		finish();
	}

	private void onClickBtnRotateRight() {
		rotateImage(true);
	}

	private void onClickBtnRotateLeft() {
		rotateImage(false);
	}

	/**
	 * Ignored until an image URI is set, and while a job is running. It switches only when frame
	 * mode is on, so repeated taps do nothing.
	 */
	private void onClickTabFilter() {
		if (mImageUri == null || mProcessing) {
			return;
		}
		if (mFrameSelectMode) {
			mFrameSelectMode = false;
			refreshThumbnailView();
			changeThumbnailView();
		}
	}

	/**
	 * Mirror of onClickTabFilter: it switches into frame mode only from filter mode, under the
	 * same guards.
	 */
	private void onClickTabFrame() {
		if (mImageUri == null || mProcessing) {
			return;
		}
		if (!mFrameSelectMode) {
			mFrameSelectMode = true;
			refreshThumbnailView();
			changeThumbnailView();
		}
	}

	/**
	 * Unlike attach, this saves synchronously on the UI thread. It then opens the drawing screen
	 * with request code 1 and the saved URI, and closes this screen.
	 */
	private void onClickDialogBtnDraw() {
		Uri uri = saveEffectedBmp();
		// Nothing saved: the screen stays open with the error toast, as for attach.
		if (uri == null) {
			Toast.makeText(this, R.string.activity_image_effect_save_error, Toast.LENGTH_SHORT).show();
			return;
		}
		LegacyUtil.queryContent(this, uri);
		ContentImageUtility.saveIntentData(this, uri.toString(), false);

		ImageDrawActivty.start(this, 1, uri);

		finish();
	}

	/**
	 * Attach saves in the background; SaveAsyncTask.onSuccess then returns the URI with RESULT_OK.
	 */
	private void onClickDialogBtnAttach() {
		SaveAsyncTask task = new SaveAsyncTask();
		task.execute();
	}

	// ========================================================================
	// ビットマップのセット
	// ========================================================================
	private void rotateImage(boolean isRight) {
		if ((mImageUri == null) || (mProcessing)) {
			return;
		}

		int angle;
		if (isRight) {
			angle = 90;
		} else {
			angle = -90;
		}
		mProcessing = true;
		RotateBitmapAsyncTask task = new RotateBitmapAsyncTask(this, angle);
		task.execute();

		MelvozaPatriotTracker.trackOperate(isRight ? "tap_rotate_right"
				: "tap_rotate_left", "nowsoku://post/picture_processing");
	}

	/**
	 * Builds the two-option list dialog for draw and attach, with this activity as the click
	 * listener so its buttons reach onClick.
	 */
	private Dialog createDialog(int id) {
		return new ListDialog(this, id).setTitle(R.string.dialog_select_camera_title)
				.setMessage1(R.string.activity_image_effect_draw).setMessage2(R.string.activity_image_effect_attach).setOnClickListener(this).getDialog();
	}

	private void destroyImageView() {
		if (mImgMain != null) {
			mImgMain.destroyDrawingCache();
			mImgMain.setImageBitmap(null);
		}
		if (mEffectListLayout != null) {
			// Steps by 2 because each row alternates thumbnail item and spacer, in the order the
			// add methods post them. Even indices are items whose first child is the ImageView.
			for (int i = 0; i < mEffectListLayout.getChildCount(); i += 2) {
				LinearLayout thumbnailLinearLayout = (LinearLayout) mEffectListLayout.getChildAt(i);
				ImageView thumbnailImageView = (ImageView) thumbnailLinearLayout.getChildAt(0);
				thumbnailImageView.destroyDrawingCache();
				thumbnailImageView.setImageBitmap(null);
			}
		}
		if (mFrameListLayout != null) {
			// The frame row uses the same item and spacer layout as the filter row.
			for (int i = 0; i < mFrameListLayout.getChildCount(); i += 2) {
				LinearLayout thumbnailLinearLayout = (LinearLayout) mFrameListLayout.getChildAt(i);
				ImageView thumbnailImageView = (ImageView) thumbnailLinearLayout.getChildAt(0);
				thumbnailImageView.destroyDrawingCache();
				thumbnailImageView.setImageBitmap(null);
			}
		}
	}

	private void setBitmapFromImageUri(Uri uri) {
		try {
			if (ContentImageUtility.isAvailableContents(getContentResolver(), uri)) {
				// ファイルが存在する場合のみ、UIとOriginalBmpに格納する
				mImageUri = uri;
				SetBitmapAsyncTask task = new SetBitmapAsyncTask(this);
				task.execute();
			}
		} catch (Exception e) {
			// Any exception from the availability check leaves mImageUri null, so the tab and
			// rotate handlers stay inactive.
			mImageUri = null;
		}
	}

	/**
	 * Returns null without saving when no image was loaded. Otherwise it saves mEffectedBmp as
	 * last shown, frame included, and returns the URI that PostLogic gives back.
	 */
	private Uri saveEffectedBmp() {
		DLog.d(TAG, "saveEffectedBmp : image uri = %s", mImageUri);
		if (mImageUri == null) {
			return null;
		}
		return PostLogic.saveImageAndAddToGalary(getApplicationContext(), mEffectedBmp);
	}

	// ========================================================================
	// ビットマップの管理
	// ========================================================================
	private synchronized void cleanupBitmap() {
		if (mOriginalBmp != null) {
			mOriginalBmp.recycle();
			mOriginalBmp = null;
		}
		cleanupThumbnail();
		if (mEffectedBmp != null) {
			mEffectedBmp.recycle();
			mEffectedBmp = null;
		}
	}

	/**
	 * Releases the 120 pixel base. ShowThumbnailTask's success and failure paths call it, as does
	 * cleanupBitmap.
	 */
	private void cleanupThumbnail() {
		if (mThumbnailBaseBmp != null) {
			mThumbnailBaseBmp.recycle();
			mThumbnailBaseBmp = null;
		}
	}

	// ========================================================================
	// 画像加工
	// ========================================================================
	public void showMainImage() {
		try {
			mEffectedBmp = mFrameImageLogic.addFrame(mEffectedBmp, mCurrentFrameIndex);
			mImgMain.setImageBitmap(mEffectedBmp);
		} catch (Exception e) {
			Toast.makeText(this, R.string.activity_image_effect_attach_error, Toast.LENGTH_SHORT).show();
		}

		LegacyUtil.gc();
		mProcessing = false;
	}

	// ========================================================================
	// サムネイル処理
	// ========================================================================
	public void showThumnail() {
		mTabLayout.setVisibility(View.VISIBLE);
		mEffectListLayout = new LinearLayout(this);
		mFrameListLayout = new LinearLayout(this);
		mThumbnailLayout.addView(mEffectListLayout);
		mThumbnailLayout.addView(mFrameListLayout);
		changeThumbnailView();
		new ShowThumbnailTask().execute();
	}

	/**
	 * Runs on the background thread. It renders the effect at this index onto the thumbnail base
	 * in RGB_565 and posts only the view insertion to the UI thread. The click handler captures
	 * the effect name, not the index.
	 */
	private void addThumbnailToFilter(int effectIndex) {
		final String effectName = mImageEffectUtil.getEffectObjectArrayList().get(effectIndex).getEffectName();
		final LinearLayout layout = makeThumbnailItemView();
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickFilter(v, effectName);
			}
		});

		Bitmap bitmap = mImageEffectLogic.setEffect(mThumbnailBaseBmp, Bitmap.Config.RGB_565, effectName);
		ImageView image = new ImageView(this);
		image.setImageBitmap(bitmap);
		image.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(image, params);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mEffectListLayout.addView(layout);
				addSpaceToThumbnailView(mEffectListLayout);
			}
		});
	}

	/**
	 * Returns early while another job runs. Otherwise it moves the highlight to the tapped view,
	 * stores the effect name and rebuilds mEffectedBmp from the original in FilterAsyncTask.
	 */
	private void onClickFilter(View v, String effectName) {
		if (mProcessing) {
			return;
		}
		mProcessing = true;
		if (mCurrentThumbnailForFilter != null) {
			mCurrentThumbnailForFilter.setBackgroundColor(mColorThumbnailBg);
		}
		mCurrentThumbnailForFilter = v;
		mCurrentThumbnailForFilter.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_layout));
		mCurrentEffectName = effectName;

		MelvozaPatriotTracker.trackOperate("tap_filter", "nowsoku://post/picture_processing/" + effectName);
		FilterAsyncTask task = new FilterAsyncTask(this);
		task.execute();
	}

	/**
	 * Follows the filter row's pattern. The frame index is stored as the view tag and captured by
	 * the click handler, and bmp is shown as it is.
	 */
	private void addThumbnailToFrame(final int frameIndex, Bitmap bmp) {
		final LinearLayout layout = makeThumbnailItemView();
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickFrame(v, frameIndex);
			}
		});

		ImageView image = new ImageView(this);
		image.setImageBitmap(bmp);
		image.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(image, params);
		layout.setTag(frameIndex);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mFrameListLayout.addView(layout);
				addSpaceToThumbnailView(mFrameListLayout);
			}
		});
	}

	/**
	 * A frame tap also runs FilterAsyncTask: the current filter is reapplied to the original, then
	 * showMainImage adds frameIndex. Because of this, a new frame replaces the earlier one instead
	 * of stacking on it.
	 */
	private void onClickFrame(View v, int frameIndex) {
		if (mProcessing) {
			return;
		}
		mProcessing = true;
		if (mCurrentThumbnailForFrame != null) {
			mCurrentThumbnailForFrame.setBackgroundColor(mColorThumbnailBg);
		}
		mCurrentThumbnailForFrame = v;
		mCurrentThumbnailForFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_layout));
		mCurrentFrameIndex = frameIndex;

		String frameUrl = mFrameImageLogic.getFrameUrl(frameIndex);
		MelvozaPatriotTracker.trackOperate("tap_frame", "nowsoku://post/picture_processing/" + frameUrl);
		FilterAsyncTask task = new FilterAsyncTask(this);
		task.execute();
	}

	/**
	 * Square item sized to five sixths of the strip's measured height; for example, a 144 pixel
	 * strip gives 120. The later setBackgroundColor replaces the black background.
	 */
	private LinearLayout makeThumbnailItemView() {
		int layoutSize = (mThumbnailScrollView.getMeasuredHeight() * 5) / 6;
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(layoutSize, layoutSize));
		layout.setPadding(2, 2, 2, 2);
		layout.setBackgroundColor(mColorThumbnailBg);
		return layout;
	}

	/**
	 * The spacer goes after each thumbnail, which gives the item, spacer, item pattern that
	 * destroyImageView walks.
	 */
	private void addSpaceToThumbnailView(ViewGroup layout) {
		LinearLayout space = new LinearLayout(this);
		space.setLayoutParams(new LinearLayout.LayoutParams(PADDING_SIZE, PADDING_SIZE));
		layout.addView(space);
	}

	/**
	 * ImageEffectActivityを起動する。
	 * 
	 * @param activity 呼び出し元のアクティビティ
	 * @param requestCode リクエストコード
	 * @param imagePath 表示する画像へのPath
	 */
	public static void start(Activity activity, int requestCode, Uri imagePath) {
		DLog.d(TAG, "start(%s)", imagePath);

		Intent intent = new Intent(activity, ImageEffectActivity.class);
		intent.setData(imagePath);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Rebuilds the edited bitmap from the untouched original with the current effect in ARGB_8888,
	 * so each choice replaces the previous one instead of stacking on it. On success,
	 * showMainImage draws the result.
	 */
	private class FilterAsyncTask extends AbstractProgressAsyncTask {
		public FilterAsyncTask(Context context) {
			super(context, ImageEffectActivity.this.getString(R.string.activity_image_effect_attach_processing), false);
		}

		@Override
		protected Object executeBackground() throws Throwable {
			mEffectedBmp = mImageEffectLogic.setEffect(mOriginalBmp, Bitmap.Config.ARGB_8888, mCurrentEffectName);
			return null;
		}

		@Override
		protected void onSuccess(Object result) {
			showMainImage();
		}

		@Override
		protected void onFailure(Throwable e) {
			mProcessing = false;
			Toast.makeText(ImageEffectActivity.this, R.string.activity_image_effect_attach_frame_effect_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves off the UI thread. A null URI from saveEffectedBmp counts as a failed save, and the
	 * screen stays open with a toast.
	 */
	private class SaveAsyncTask extends AbstractProgressAsyncTask {
		public SaveAsyncTask() {
			super(ImageEffectActivity.this, ImageEffectActivity.this.getString(R.string.keep), false);
		}

		@Override
		protected Object executeBackground() throws Throwable {
			return saveEffectedBmp();
		}

		@Override
		protected void onSuccess(Object result) {
			DLog.d(TAG, "(ENTER)onSuccess(%s)", result);
			Uri uri = (Uri) result;
			if (uri != null) {
				LegacyUtil.queryContent(ImageEffectActivity.this, uri);
				ContentImageUtility.saveIntentData(getContext(), uri.toString(), false);

				Intent data = new Intent();
				data.setData(uri);
				ImageEffectActivity.this.setResult(RESULT_OK, data);
				DLog.d(TAG, "RESULT_OK");
				ImageEffectActivity.this.finish();
			} else {
				Toast.makeText(ImageEffectActivity.this, R.string.activity_image_effect_save_error, Toast.LENGTH_SHORT).show();
			}
			LegacyUtil.gc();
			DLog.d(TAG, "(EXIT)onSuccess");
		}

		@Override
		protected void onFailure(Throwable e) {
			DLog.d(TAG, "onFailure(%s)", e);
			Toast.makeText(ImageEffectActivity.this, R.string.activity_image_effect_save_error, Toast.LENGTH_SHORT).show();
			LegacyUtil.gc();
		}
	}

	/**
	 * Releases any earlier bitmaps, loads the source scaled toward IMAGE_SIZE, crops it, rotates
	 * it by its stored orientation, and copies it to ARGB_8888 as the first edited bitmap.
	 */
	private class SetBitmapAsyncTask extends AbstractProgressAsyncTask {
		public SetBitmapAsyncTask(ImageEffectActivity activity) {
			super(activity, ImageEffectActivity.this.getString(R.string.activity_image_effect_attach_processing), false);
		}

		@Override
		protected Object executeBackground() throws Throwable {
			cleanupBitmap();
			Bitmap localBitmap = ContentImageUtility.loadScaleBitmap(getContentResolver(), mImageUri, IMAGE_SIZE, 10000);
			mOriginalBmp = BitmapUtil.resizeAndCrop(localBitmap, IMAGE_SIZE);
			// resizeAndCrop may return its input, so only a distinct source is recycled; this
			// keeps mOriginalBmp valid.
			if (localBitmap != mOriginalBmp) {
				localBitmap.recycle();
			}

			int orientation = ContentImageUtility.getOrientation(getContentResolver(), mImageUri);
			Bitmap rotateBitmap = BitmapUtil.rotate(mOriginalBmp, orientation);
			// The same rule applies to rotate: a bitmap returned unchanged must not be recycled.
			if (rotateBitmap != mOriginalBmp) {
				mOriginalBmp.recycle();
				mOriginalBmp = rotateBitmap;
			}

			// The edited image is a separate copy, so mOriginalBmp stays the untouched source for
			// later filter, rotate and thumbnail work.
			mEffectedBmp = mOriginalBmp.copy(Bitmap.Config.ARGB_8888, true);
			return null;
		}

		@Override
		protected void onSuccess(Object result) {
			// Frames are downloaded first when needed, because building the frame row reads the
			// frame list. Otherwise the thumbnails and the image are shown straight away.
			if (mFrameImageLogic.needDownload()) {
				downloadFrames();
			} else {
				showThumnail();
				showMainImage();
			}
		}

		/**
		 * Asks with a dialog that cannot be cancelled and whose only button starts the download.
		 * The progress bar advances once per listener response, and the response marked completed
		 * closes it and shows the thumbnails and the image.
		 */
		private void downloadFrames() {
			final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ProgressDialogUtil progress = new ProgressDialogUtil();
					int progressCount = (int) mFrameImageLogic.getFrameCount();
					progress.show(ImageEffectActivity.this, ImageEffectActivity.this.getString(R.string.activity_image_effect_attach_frame_downloading), true,
							progressCount);

					mFrameImageLogic.download(new FrameImageLogic.FrameImageDownloadListener() {
						@Override
						public void onResponse(boolean completed) {
							DLog.d(TAG, "onResponse(%b)", completed);
							progress.progress();
							if (completed) {
								progress.dismiss();
								showThumnail();
								showMainImage();
							}
						}
					});
				}
			};

			AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("").setMessage(R.string.framedquest)
					.setPositiveButton(R.string.ok, clickListener).setCancelable(false).create();
			dialog.show();
		}

		@Override
		protected void onFailure(Throwable e) {
			DLog.d(TAG, "onFailure(%s)", e);
			e.printStackTrace();
			// Clearing mImageUri keeps the tabs, rotate and save inactive after a failed load.
			mImageUri = null;
			mProcessing = false;
		}
	}

	/**
	 * The rotated bitmap replaces the original, so every later filter or frame run starts from the
	 * rotated image. The current filter is then reapplied.
	 */
	private class RotateBitmapAsyncTask extends AbstractProgressAsyncTask {
		private final int mAngle;

		public RotateBitmapAsyncTask(Context context, int angle) {
			super(context, ImageEffectActivity.this.getString(R.string.activity_image_effect_attach_processing), false);
			mAngle = angle;
		}

		@Override
		protected Object executeBackground() throws Throwable {
			mOriginalBmp = BitmapUtil.rotate(mOriginalBmp, mAngle);
			mEffectedBmp = mImageEffectLogic.setEffect(mOriginalBmp, Bitmap.Config.ARGB_8888, mCurrentEffectName);
			return null;
		}

		@Override
		protected void onSuccess(Object result) {
			showMainImage();
		}

		@Override
		protected void onFailure(Throwable e) {
			mProcessing = false;
		}
	}

	/**
	 * Builds both thumbnail rows on a background thread from one 120 by 120 RGB_565 base made from
	 * the original, posting each finished view to the UI thread.
	 */
	private class ShowThumbnailTask extends AbstractProgressAsyncTask {

		public ShowThumbnailTask() {
			super(ImageEffectActivity.this.getApplicationContext(), ImageEffectActivity.this.getString(R.string.activity_image_effect_attach_processing), false);
		}

		@Override
		protected Object executeBackground() {
			try {
				List<ImageEffectUtil.EffectObject> effects = mImageEffectUtil.getEffectObjectArrayList();
				List<FrameImageDto> frames = mFrameImageLogic.getFrameImageDtos();
				Bitmap orgBmp = mOriginalBmp.copy(Bitmap.Config.RGB_565, false);
				mThumbnailBaseBmp = BitmapUtil.resize(orgBmp, THUMBNAIL_WIDTH, THUMBNAIL_WIDTH);
				orgBmp.recycle();

				// フレーム一覧の先頭は枠なし、以降 frames の各要素
				int count = Math.max(effects.size(), frames.size() + 1);
				// Walks as far as the longer list; the frame row has one more entry than frames.
				// For example, 8 effects and 4 frames give 8 steps, with frame items at i 0
				// through 4.
				for (int i = 0; i < count; i++) {
					if (i < effects.size()) {
						addThumbnailToFilter(i);
					}
					if (i == 0) {
						// Index 0 shows a plain copy of the base, because the base itself is
						// recycled in onSuccess.
						Bitmap bmp = mThumbnailBaseBmp.copy(Bitmap.Config.RGB_565, false);
						addThumbnailToFrame(0, bmp);
					} else if (i <= frames.size()) {
						// The row index i, not i - 1, becomes the frame index used on a tap and
						// later given to getFrameUrl and addFrame.
						FrameImageDto frame = frames.get(i - 1);
						Bitmap generated = mFrameImageLogic.generateThumnail(mThumbnailBaseBmp, frame.getUrl(), frame.getMark());
						addThumbnailToFrame(i, generated);
					}
				}
			}
			catch (Exception e) {
				// Shown from the activity's thread, as the thumbnails are.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ImageEffectActivity.this, R.string.activity_image_effect_attach_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onSuccess(Object result) {
			// The base is no longer needed once every thumbnail has been generated.
			cleanupThumbnail();
			LegacyUtil.gc();
		}

		@Override
		protected void onFailure(Throwable e) {
			mProcessing = false;
			cleanupThumbnail();
			LegacyUtil.gc();
		}
	}
}

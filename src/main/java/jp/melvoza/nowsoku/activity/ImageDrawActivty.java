package jp.melvoza.nowsoku.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import jp.melvoza.imagelib.grafitti.util.GrafittiUtil;
import jp.melvoza.imagelib.grafitti.util.tracking.GrafittiTracker;
import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.logic.PostLogic;
import jp.melvoza.nowsoku.task.AbstractProgressAsyncTask;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;
import jp.melvoza.nowsoku.util.ContentImageUtility;
import jp.melvoza.nowsoku.utils.BitmapUtil;
import jp.melvoza.nowsoku.utils.DLog;
import jp.melvoza.nowsoku.utils.LegacyUtil;

/**
 * 画像に落書きする画面
 * 
 * The picture comes as the intent's data; without one it is a blank white picture. OK saves the
 * drawing to the gallery and returns its URI with RESULT_OK, and also stores it with
 * ContentImageUtility.saveIntentData for a caller that is no longer there to receive the result.
 */
public class ImageDrawActivty extends Activity implements View.OnClickListener {
	private static final String TAG = ImageDrawActivty.class.getSimpleName();

	/** The posting screen attaches the picture only for this request code. */
	private static final int REQUEST_CODE_DRAW = 1;

	/** 白紙の画像の一辺 (エフェクト加工画面の画像と同じ大きさ) */
	private static final int BLANK_SIZE = 400;

	private static final int[] BUTTON_IDS = {
		R.id.activity_image_draw_img_pencil, R.id.activity_image_draw_img_line,
		R.id.activity_image_draw_img_rect, R.id.activity_image_draw_img_oval,
		R.id.activity_image_draw_img_stamp, R.id.activity_image_draw_img_eraser,
		R.id.activity_image_draw_img_undo, R.id.activity_image_draw_img_all_clear,
		R.id.activity_image_draw_img_color, R.id.activity_image_draw_img_line_size,
		R.id.activity_image_draw_img_ok,
	};

	private GrafittiUtil mGrafittiUtil;
	/** 選択中の描画ツールのボタン */
	private View mSelectedTool;

	/**
	 * ImageDrawActivtyを起動する。
	 * 
	 * @param activity 呼び出し元のアクティビティ
	 * @param requestCode リクエストコード
	 * @param imagePath 落書きする画像へのPath (nullなら白紙)
	 */
	public static void start(Activity activity, int requestCode, Uri imagePath) {
		DLog.d(TAG, "start(%s)", imagePath);

		Intent intent = new Intent(activity, ImageDrawActivty.class);
		// A null URI sets no data, which loadBitmap turns into a blank white picture.
		intent.setData(imagePath);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 白紙に落書きする画面を起動する。結果はリクエストコード1で返る。
	 * 
	 * The posting screen calls this right after it dropped its attached picture, always with
	 * false; nothing here reads the flag.
	 * 
	 * @param activity 呼び出し元のアクティビティ
	 * @param hasImage 呼び出し元が画像を持っているか
	 */
	public static void start(Activity activity, boolean hasImage) {
		start(activity, REQUEST_CODE_DRAW, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MelvozaPatriotTracker.trackView(MelvozaPatriotTracker.PAGE_ID_POST_PICTURE_DRAW);

		setContentView(R.layout.activity_image_draw);

		// If the picture cannot be loaded, the screen ends with a toast and mGrafittiUtil stays
		// null. onDestroy checks for that.
		Bitmap bitmap = loadBitmap(getIntent().getData());
		if (bitmap == null) {
			Toast.makeText(this, R.string.activity_image_draw_init_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// GrafittiUtil keeps its own copies, so the loaded bitmap is released at once.
		mGrafittiUtil = new GrafittiUtil(this, bitmap);
		bitmap.recycle();
		mGrafittiUtil.setTracker(new GrafittiTracker() {
			@Override
			public void onTrack(String category, String label) {
				// Drawing on the picture is an operation of the draw page; picking a stamp, its
				// size and its rotation are operations of the stamp page. A label is appended to
				// the page id, as the effect screen does with the filter name.
				String pageId = category.startsWith("draw_") ? MelvozaPatriotTracker.PAGE_ID_POST_PICTURE_DRAW
						: MelvozaPatriotTracker.PAGE_ID_POST_PICTURE_DRAW_STAMP;
				// For example, the label "red" gives pageId + "/red". A null label sends the page
				// ID alone.
				MelvozaPatriotTracker.trackOperate(category, label == null ? pageId : pageId + "/" + label);
			}
		});

		FrameLayout canvas = (FrameLayout) findViewById(R.id.activity_image_draw_grafitti_canvas);
		// The view takes GrafittiUtil's surface size and is centred in the canvas frame.
		canvas.addView(mGrafittiUtil.getGrafittiImageView(), new FrameLayout.LayoutParams(
				mGrafittiUtil.getGrafittiSurfaceViewWidth(), mGrafittiUtil.getGrafittiSurfaceViewHeight(), Gravity.CENTER));

		// Every ID here needs a case in onClick, or a click falls to the critical log.
		for (int id : BUTTON_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		// GrafittiUtil starts with the pencil.
		selectTool(findViewById(R.id.activity_image_draw_img_pencil), GrafittiUtil.GRAFITTI_PENCIL);
	}

	@Override
	public void onDestroy() {
		// It is null when onCreate ended early on a load failure.
		if (mGrafittiUtil != null) {
			mGrafittiUtil.destroy();
		}
		LegacyUtil.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks first, so a drawing is not lost by one touch.
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_image_draw_img_pencil:
			selectTool(v, GrafittiUtil.GRAFITTI_PENCIL);
			break;
		case R.id.activity_image_draw_img_line:
			selectTool(v, GrafittiUtil.GRAFITTI_LINE);
			break;
		case R.id.activity_image_draw_img_rect:
			selectTool(v, GrafittiUtil.GRAFITTI_RECT);
			break;
		case R.id.activity_image_draw_img_oval:
			selectTool(v, GrafittiUtil.GRAFITTI_OVAL);
			break;
		case R.id.activity_image_draw_img_eraser:
			selectTool(v, GrafittiUtil.GRAFITTI_ERASER);
			break;
		case R.id.activity_image_draw_img_stamp:
			selectTool(v, GrafittiUtil.GRAFITTI_STAMP);
			// Picking the stamp counts as a view of the stamp page and opens its settings on every
			// tap.
			MelvozaPatriotTracker.trackView(MelvozaPatriotTracker.PAGE_ID_POST_PICTURE_DRAW_STAMP);
			mGrafittiUtil.showStampSettingDialog(this);
			break;
		case R.id.activity_image_draw_img_undo:
			mGrafittiUtil.undo();
			break;
		case R.id.activity_image_draw_img_all_clear:
			showAllClearDialog();
			break;
		case R.id.activity_image_draw_img_color:
			mGrafittiUtil.showColorValueSettingDialog(this);
			break;
		case R.id.activity_image_draw_img_line_size:
			mGrafittiUtil.getlinechange(this);
			break;
		case R.id.activity_image_draw_img_ok:
			// Saving runs in the background. The result arrives in SaveAsyncTask.onSuccess or
			// onFailure.
			new SaveAsyncTask().execute();
			break;
		default:
			DLog.critical(TAG, "illegal view : %d", v.getId());
		}
	}

	/**
	 * The mode goes to GrafittiUtil first. Only one tool button is shown selected at a time. mode
	 * is one of GrafittiUtil's GRAFITTI_ constants.
	 */
	private void selectTool(View v, byte mode) {
		mGrafittiUtil.setGrafittiMode(mode);
		if (mSelectedTool != null) {
			mSelectedTool.setSelected(false);
		}
		mSelectedTool = v;
		mSelectedTool.setSelected(true);
	}

	/**
	 * 落書きする画像を読み込む。
	 * 
	 * @param uri 画像のURI (nullなら白紙)
	 * @return 画像。読み込めなかった場合はnull
	 */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			// The eraser paints white, so a blank picture is white too.
			Bitmap blank = Bitmap.createBitmap(BLANK_SIZE, BLANK_SIZE, Bitmap.Config.ARGB_8888);
			blank.eraseColor(Color.WHITE);
			return blank;
		}
		try {
			// Loaded at a bounded size, and turned upright as the preview screen does.
			Bitmap bmp = ContentImageUtility.loadScaleBitmap(getContentResolver(), uri);
			int orientation = ContentImageUtility.getOrientation(getContentResolver(), uri);
			// rotate may return the same bitmap. The source is recycled only when a new one came
			// back, or the returned bitmap would be freed too.
			Bitmap rotateBmp = BitmapUtil.rotate(bmp, orientation);
			if (rotateBmp != bmp) {
				bmp.recycle();
			}
			return rotateBmp;
		} catch (Exception e) {
			DLog.critical(TAG, "cannot load %s : %s", uri, e);
			return null;
		}
	}

	private void showAllClearDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.activity_image_draw_all_clear)
				.setPositiveButton(R.string.activity_image_draw_all_clear_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The drawing is cleared only after the user confirms.
						mGrafittiUtil.allClear();
					}
				}).setNegativeButton(R.string.activity_image_draw_all_clear_no, null).show();
	}

	private void showExitDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.activity_image_draw_exit)
				.setPositiveButton(R.string.activity_image_draw_exit_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving discards the stored URI and returns RESULT_CANCELED with no URI,
						// as the effect screen's cancel does.
						ContentImageUtility.deleteIntentData(ImageDrawActivty.this);

						Intent intent = new Intent();
						intent.setData(null);
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				}).setNegativeButton(R.string.activity_image_draw_exit_no, null).show();
	}

	/**
	 * Saves the drawing to the gallery and finishes with its URI. A failure keeps the screen and
	 * the drawing.
	 */
	private class SaveAsyncTask extends AbstractProgressAsyncTask {
		public SaveAsyncTask() {
			super(ImageDrawActivty.this, R.string.activity_image_draw_save_title, false);
		}

		@Override
		protected Object executeBackground() throws Throwable {
			// The drawn bitmap is saved off the main thread. The URI returned may be null.
			return PostLogic.saveImageAndAddToGalary(getApplicationContext(), mGrafittiUtil.getAfterGrafittiBitmap());
		}

		@Override
		protected void onSuccess(Object result) {
			Uri uri = (Uri) result;
			// A null URI means the save produced nothing. The screen stays open with the drawing.
			if (uri == null) {
				Toast.makeText(ImageDrawActivty.this, R.string.activity_image_draw_save_error, Toast.LENGTH_SHORT).show();
				return;
			}
			LegacyUtil.queryContent(ImageDrawActivty.this, uri);
			// Stored too, because the effect screen that started this one has already finished.
			ContentImageUtility.saveIntentData(getContext(), uri.toString(), false);

			Intent data = new Intent();
			data.setData(uri);
			setResult(RESULT_OK, data);
			finish();
		}

		@Override
		protected void onFailure(Throwable e) {
			// The screen stays open, so the user can press OK again.
			DLog.d(TAG, "onFailure(%s)", e);
			Toast.makeText(ImageDrawActivty.this, R.string.activity_image_draw_save_error, Toast.LENGTH_SHORT).show();
		}
	}
}

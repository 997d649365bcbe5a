/*
 * Lets a user draw over a copy of a bitmap in pencil, eraser, line, rectangle, oval and stamp
 * modes, shown on a SurfaceView scaled to fit the screen. Touches on that view are mapped to
 * bitmap pixels and turned into one DrawElement per gesture. Pencil, eraser and stamp gestures are
 * extended on a background DrawTask while the finger is down. Shapes are only previewed while
 * moving and are written to the bitmap on release. Each element goes into a history that undo
 * replays from the untouched source copy, and destroy must be called to stop the task and recycle
 * the bitmaps.
 */
package jp.melvoza.imagelib.grafitti.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.melvoza.imagelib.grafitti.R;
import jp.melvoza.imagelib.grafitti.util.elements.AllClcearElement;
import jp.melvoza.imagelib.grafitti.util.elements.DrawElement;
import jp.melvoza.imagelib.grafitti.util.elements.LineElement;
import jp.melvoza.imagelib.grafitti.util.elements.OvalElement;
import jp.melvoza.imagelib.grafitti.util.elements.PencilElement;
import jp.melvoza.imagelib.grafitti.util.elements.RectElement;
import jp.melvoza.imagelib.grafitti.util.tracking.GrafittiTracker;
import jp.melvoza.nowsoku.utils.DLog;

/**
 * Registers itself as the touch listener of its own surface view in the constructor; onTouch only
 * dispatches by action, and the dialogs it opens change the mode, colour, size and stamp settings
 * that the next touch-down reads.
 */
public class GrafittiUtil implements OnTouchListener {

	private static final String TAG = GrafittiUtil.class.getSimpleName();

	/** ペン書きモード */
	public static final byte GRAFITTI_PENCIL = 0;
	/** 線モード */
	public static final byte GRAFITTI_LINE = 1;
	/** 四角モード */
	public static final byte GRAFITTI_RECT = 2;
	/** 丸モード */
	public static final byte GRAFITTI_OVAL = 3;
	/** スタンプモード */
	public static final byte GRAFITTI_STAMP = 4;
	/** 消しゴムモード */
	public static final byte GRAFITTI_ERASER = 5;

	/**
	 * Bounds that setLineSizeLevel clamps the line size level into.
	 */
	public static final byte MIN_GRAFITTI_SIZE_LEVEL = 1;
	public static final byte MAX_GRAFITTI_SIZE_LEVEL = 10;

	/**
	 * Does nothing on click; it is set only so the surface view counts as clickable (see the
	 * constructor).
	 */
	private static final View.OnClickListener EMPTY_LISTENER = new View.OnClickListener(){ @Override public void onClick(View v) { }};

	/** 描画中かどうか */
	private final AtomicBoolean mIsDrawable;
	/**
	 * Set only by destroy and never reset, so once true every DrawTask loop, running or still
	 * queued, exits without drawing.
	 */
	private final AtomicBoolean mThreadStopper;
	/**
	 * Elements in the order they were put down, including AllClcearElement markers; undo replays
	 * the entries after the last marker onto a fresh copy of the source.
	 */
	private final ArrayList<DrawElement> mHistory;
	/** 元に戻せる履歴の最大数 */
	private final static int MAX_UNDO_LIMIT = 20;
	/**
	 * The lowest history size from which undo may still remove an entry. It starts at
	 * -MAX_UNDO_LIMIT and only ever rises, in addHistory.
	 */
	private int mUndoLimit;
	/**
	 * Application context, handed to each StampElement.
	 */
	private final Application mApp;

	/**
	 * Immutable copy of the input; the base that allClear and undo copy from.
	 */
	private Bitmap mSrcBitmap;
	/**
	 * Mutable copy that every element draws into through mCanvas; allClear and undo replace it
	 * with a fresh copy, so the object returned by getAfterGrafittiBitmap changes.
	 */
	private Bitmap mAfterGrafittiBitmap;
	/**
	 * Latest DrawTask started; the task clears it when it exits, but only if no newer task has
	 * replaced it.
	 */
	private DrawTask mThread;
	private GrafittiSurfaceView mGrafittiSurfaceView;
	/**
	 * Size the bitmap is shown at, which is also the fixed size of the surface buffer.
	 */
	private int mShowBitmapWidth;
	private int mShowBitmapHeight;

	private Canvas mCanvas;

	/**
	 * Element of the current gesture, read by DrawTask from its background thread; setting it to
	 * null ends a running task's loop.
	 */
	private DrawElement mDrawElement;

	private Paint mPaint;
	/**
	 * Bitmap pixels per shown pixel, never below 1, used to map touch points back onto the bitmap.
	 */
	private float mShowBitmapScaleWeight;
	private int mGrafittiColor;
	/**
	 * Line thickness level, kept within MIN_GRAFITTI_SIZE_LEVEL..MAX_GRAFITTI_SIZE_LEVEL by
	 * setLineSizeLevel.
	 */
	private byte mGrafittiSizeLevel;
	/**
	 * Stamp size level; selectSize sets it to 2, 4, 6, 8 or 10.
	 */
	private byte mGrafittiStampLevel;
	/**
	 * Pixels of line width per size level, derived from the bitmap's size in the constructor.
	 */
	private final float mWeightLineSize;
	private final float mWeightStampSize;
	/**　スタンプ番号 */
	private int mStampIndex;
	/**　スタンプ回転角度　*/
	private short mStampRotate;
	/**　スタンプ左右反転　*/
	private boolean mStampMirror;
	/**  スタンプ回転設定角度　*/
	private short mStampRotateSetting;
	/** スタンプサイズ */
	private float mStampSizeWeight;

	private Dialog mStampSelectDialog;
	/** スタンプのディレクトリ名一覧*/
	private ArrayList<String> mStampDirectoryNames;
	/** スタンプの名前一覧*/
	private ArrayList<String> mStampNames;
	/** 描画モード */
	private byte mGrafittiMode;
	/**
	 * Closed and cleared in destroy.
	 */
	private DataDB mDataDB;

	public GrafittiUtil(Activity activity, Bitmap srcBitmap) {

		mIsDrawable = new AtomicBoolean();
		mThreadStopper = new AtomicBoolean();
		mHistory = new ArrayList<DrawElement>();
		// Equals -MAX_UNDO_LIMIT, so addHistory's max() changes nothing until the history holds
		// more than 20 entries.
		mUndoLimit = -MAX_UNDO_LIMIT;

		mApp = (Application)activity.getApplicationContext();

		// The source copy is immutable because it is only read from; the second copy is mutable so
		// a Canvas can draw into it.
		mSrcBitmap = srcBitmap.copy(Config.ARGB_8888, false);
		mAfterGrafittiBitmap = srcBitmap.copy(Config.ARGB_8888, true);

		WindowManager wm = (WindowManager)mApp.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Example: a 2000x1000 bitmap on a 1000x800 display gives weights 2.0 and 1.25. The larger
		// one, 2.0, is kept, so the image shows at 1000x500 and fits the screen in both directions
		// with its aspect ratio kept.
		float widthWeight = (float)srcBitmap.getWidth() / display.getWidth();
		float heightWeight = (float)srcBitmap.getHeight() / display.getHeight();
		mShowBitmapScaleWeight = Math.max(widthWeight, heightWeight);

		// An image no larger than the screen in either direction is shown at its own size; it is
		// never enlarged.
		if (mShowBitmapScaleWeight <= 1) {
			mShowBitmapWidth = srcBitmap.getWidth();
			mShowBitmapHeight = srcBitmap.getHeight();
			mShowBitmapScaleWeight = 1f;
		} else {
			mShowBitmapWidth = (int)(srcBitmap.getWidth() / mShowBitmapScaleWeight);
			mShowBitmapHeight = (int)(srcBitmap.getHeight() / mShowBitmapScaleWeight);
		}

		// Must come after the shown size and mAfterGrafittiBitmap are set, because the view's
		// constructor reads both.
		mGrafittiSurfaceView = new GrafittiSurfaceView(activity.getApplicationContext());
		mGrafittiSurfaceView.setOnTouchListener(this);
		// A view whose onTouch returns false still gets the later MOVE and UP events only if its
		// own touch handling takes the DOWN event, which a clickable view does; this empty
		// listener makes it clickable.
		mGrafittiSurfaceView.setOnClickListener(EMPTY_LISTENER);

		mCanvas = new Canvas(mAfterGrafittiBitmap);
		mPaint = new Paint();

		// 初期設定
		mGrafittiColor = Color.BLACK;
		mGrafittiSizeLevel = 2;
		mGrafittiStampLevel = 2;
		// The sum is halved with integer division before scaling. For a 2000x1000 bitmap,
		// (3000/2)*0.01 = 15 px per level, so the default level 2 draws 30 px lines; the stamp
		// weight is 1500*0.015 = 22.5, so level 2 gives a 45 px stamp.
		mWeightLineSize = (float)((srcBitmap.getWidth() + srcBitmap.getHeight()) / 2 * 0.01);
		mWeightStampSize = (float)((srcBitmap.getWidth() + srcBitmap.getHeight()) / 2 * 0.015);
		mGrafittiMode = GRAFITTI_PENCIL;
		mDataDB = new DataDB(activity.getApplicationContext());


		// Builds the stamp selection dialog once here; showStampSettingDialog only shows it.
		addStampDialog(activity, null);
	}

	/**
	 * Must run before the owner is discarded. After it, the bitmaps are recycled and the canvas,
	 * paint and database are gone, so no other method may be called.
	 */
	public void destroy(){

		// Stops the DrawTask loop, and waits for the task to leave it, before the bitmaps it draws
		// into are recycled below.
		mThreadStopper.set(true);
		DrawTask task = mThread;
		if(task != null){
			try {
				// Blocks until the task's doInBackground returns. A queued task that has not
				// started yet sees the stopper set and returns at once, so this wait ends either
				// way.
				task.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mHistory.clear();

		if(mSrcBitmap != null){
			mSrcBitmap.recycle();
			mSrcBitmap = null;
		}
		if(mAfterGrafittiBitmap != null){
			mAfterGrafittiBitmap.recycle();
			mAfterGrafittiBitmap = null;
		}
		if(mCanvas != null){
			mCanvas = null;
		}
		if(mPaint != null){
			mPaint = null;
		}
		// Frees the drawing caches of every stamp thumbnail; each grid layout holds rows that are
		// LinearLayouts of ImageViews, as addStampDialog builds them.
		if(mStampSelectDialog != null){
			byte i;
			byte j;
			LinearLayout normalStampLayout = (LinearLayout)mStampSelectDialog.findViewById(R.id.ll_stampChange_normalStampLayout);
			for(i=0;i<normalStampLayout.getChildCount();i++){
				LinearLayout normalStampRow = (LinearLayout)normalStampLayout.getChildAt(i);
				for(j=0;j<normalStampRow.getChildCount();j++){
					ImageView iv = (ImageView)normalStampRow.getChildAt(j);
					iv.destroyDrawingCache();
				}
			}
			LinearLayout rollingStampLayout = (LinearLayout)mStampSelectDialog.findViewById(R.id.ll_stampChange_rollingStampLayout);
			for(i=0;i<rollingStampLayout.getChildCount();i++){
				LinearLayout rollingStampRow = (LinearLayout)rollingStampLayout.getChildAt(i);
				for(j=0;j<rollingStampRow.getChildCount();j++){
					ImageView iv = (ImageView)rollingStampRow.getChildAt(j);
					iv.destroyDrawingCache();
				}
			}
		}
		if(mDataDB != null){
			mDataDB.close();
			mDataDB = null;
		}
	}

	/**
	 * 状態表示用SurfaceViewの再描画
	 * @return 再描画に成功した場合true、失敗した場合falseが返却される。
	 */
	public boolean repaint() {
		// Returns false when the surface is not ready yet, because lockCanvas then yields null, or
		// when drawing throws.
		return mGrafittiSurfaceView.showBitmap();
	}

	/**
	 * Hook with an empty body, called with the rotated, possibly mirrored stamp image when the
	 * rotate dialog's OK is pressed.
	 */
	protected void decideStamp(Bitmap bitmap) {
	}
	/**
	 * 元画像の状態に戻し、全消去を履歴に追加する
	 */
	public boolean allClear() {
		boolean allClear = false;
		try {
			mCanvas = null;

			mAfterGrafittiBitmap = mSrcBitmap.copy(Config.ARGB_8888, true);

			// Shows the restored image before the canvas is rebuilt on the new bitmap.
			mGrafittiSurfaceView.showBitmap();
			mCanvas = new Canvas(mAfterGrafittiBitmap);

			addHistory(new AllClcearElement());

			allClear = true;
		} catch (Exception e) {
			allClear = false;
		}
		return allClear;
	}

	public void undo(){
		// Nulling the current element makes a running DrawTask leave its loop, so it stops drawing
		// onto the canvas that is replaced below.
		mDrawElement = null;
		// Example: after 25 additions mUndoLimit is 5, so undo runs while the history holds 6 or
		// more entries, allowing 20 undos down to 5. The limit never falls back, so those 5
		// entries can never be undone.
		if(mHistory.isEmpty() || mHistory.size() < mUndoLimit+1){
			return;
		}

		int i;
		// Drops the newest entry, then rebuilds the image from the untouched source, because drawn
		// pixels cannot be removed from the edited bitmap.
		mHistory.remove(mHistory.size()-1);
		mAfterGrafittiBitmap = mSrcBitmap.copy(Config.ARGB_8888, true);
		mCanvas = new Canvas(mAfterGrafittiBitmap);

		// 最後の全消去以降の履歴だけを描き直す
		int start = 0;
		// Searches from the newest entry back for the last all-clear; with no marker, start stays
		// 0 and the whole history is replayed.
		for(i=mHistory.size()-1;i>=0;i--){
			if(mHistory.get(i) instanceof AllClcearElement){
				start = i+1;
				break;
			}
		}

		// Replays the remaining entries in their original order, so later strokes still cover
		// earlier ones.
		for(i=start;i<mHistory.size();i++){
			mHistory.get(i).draw(mCanvas);
		}
		mGrafittiSurfaceView.showBitmap();
	}

	/**
	 * Builds the stamp grid, one thumbnail per drawable whose field name contains the stamp
	 * prefix. Any exception ends the build early and leaves mStampDirectoryNames as an empty list.
	 */
	private void addStampDialog(Activity act, InputStream is) {
		try{

			mStampSelectDialog = new Dialog(act);
			mStampSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mStampSelectDialog.setContentView(R.layout.stamp_change);
			LinearLayout normalStampLayout = (LinearLayout)mStampSelectDialog.findViewById(R.id.ll_stampChange_normalStampLayout);
			LinearLayout normalStampSubLayout = new LinearLayout(act);
			LinearLayout rollingStampLayout = (LinearLayout)mStampSelectDialog.findViewById(R.id.ll_stampChange_rollingStampLayout);
			LinearLayout rollingStampSubLayout = new LinearLayout(act);

			WindowManager wm = (WindowManager)act.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int numOfStamp = 0;
			// Counts the stamp drawables by reflecting over the generated R.drawable fields.
			Field[] fields = R.drawable.class.getFields();
			for (Field field : fields) {
				if (field.getName().indexOf("grafitti_stamp_") != -1) {
					numOfStamp++;
				}
			}

			Bitmap bitmap;

			for(int i=0;i<numOfStamp;i++){

				ImageView iv = new ImageView(act.getApplicationContext());
				iv.setScaleType(ScaleType.FIT_CENTER);

				byte maxDataIndex = 0;

				// Each id is taken as an offset from grafitti_stamp_001, so the stamp drawables
				// must have consecutive ids in that order.
				bitmap = BitmapFactory.decodeResource(act.getResources(),
					R.drawable.grafitti_stamp_001 + i);

				// Each thumbnail is a square with a side of one seventh of the shorter display
				// side, e.g. 1080 / 7 = 154 px.
				bitmap = BitmapUtil.resize(bitmap, Math.min(display.getWidth(), display.getHeight()) / 7,
						Math.min(display.getWidth(), display.getHeight()) / 7);
				iv.setImageBitmap(bitmap);

				StringBuilder sb = new StringBuilder();
				sb.append("{stampName:").append(i).append("}");
				iv.setTag(sb.toString());
				// Read back as the stamp index in showStampRotateDialog.
				iv.setTag(R.id.grafitti_stamp_index, Integer.toString(i));

				if(maxDataIndex == 0){
					normalStampSubLayout.addView(iv, new ViewGroup.LayoutParams(Math.min(display.getWidth(), display.getHeight()) / 7, Math.min(display.getWidth(), display.getHeight()) / 7));

					// Rows hold 6 thumbnails; a full row is attached to the grid and a new row is
					// started.
					if(normalStampSubLayout.getChildCount() == 6){
						normalStampLayout.addView(normalStampSubLayout);
						normalStampSubLayout = new LinearLayout(act);
					}
				}else{
					rollingStampSubLayout.addView(iv, new ViewGroup.LayoutParams(Math.min(display.getWidth(), display.getHeight()) / 7, Math.min(display.getWidth(), display.getHeight()) / 7));
					if(rollingStampSubLayout.getChildCount() == 6){
						rollingStampLayout.addView(rollingStampSubLayout);
						rollingStampSubLayout = new LinearLayout(act);
					}
				}

				// Tracking id is the 1-based index padded to three digits, e.g. i = 0 gives "001".
				final String stampId = String.format("%03d", i + 1);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fireOnTrack("tap_stamp", stampId);
						iv.setBackgroundColor(Color.argb(0, 0, 0, 0));
						mStampSelectDialog.dismiss();
						// The selection dialog closes, and the rotate dialog for this thumbnail
						// opens in its place.
						showStampRotateDialog(act, iv);
					}
				});
			}
			// Attaches the last row, which may hold fewer than 6 thumbnails.
			if(normalStampSubLayout.getChildCount() != 0){
				normalStampLayout.addView(normalStampSubLayout);
			}
			if(rollingStampSubLayout.getChildCount() != 0){
				rollingStampLayout.addView(rollingStampSubLayout);
			}

		}catch(Exception e){
			mStampDirectoryNames = new ArrayList<String>(0);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			break;
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		}
		return false;
	}



	/**
	 * Starts a DrawTask for the element just put down. AsyncTask runs them one after another, and
	 * a task whose element a newer touch-down has replaced finishes it and exits.
	 */
	private void createThread() {
		mThread = new DrawTask();
		mThread.execute((Void)null);
	}

	private void onTouchDown(MotionEvent event) {
		// Set before any task starts, so the task's first check sees the gesture as active.
		mIsDrawable.set(true);
		PointF point = touchPointToBitmapPointF(event);
		// Example: level 2 with a weight of 15 px gives a 30 px line.
		float fplineSize = mGrafittiSizeLevel * mWeightLineSize;

		mDrawElement = null;
		switch (mGrafittiMode) {
		case GRAFITTI_PENCIL:
			// Assigned before createThread, because the new DrawTask captures mDrawElement as its
			// own element when it is constructed.
			mDrawElement = new PencilElement(fplineSize, mGrafittiColor, point);
			createThread();
			break;
		case GRAFITTI_ERASER:
			mDrawElement = new PencilElement(fplineSize, Color.WHITE, point);
			createThread();
			break;
		case GRAFITTI_LINE:
			mDrawElement = new LineElement(fplineSize, mGrafittiColor, point);
			break;
		case GRAFITTI_RECT:
			mDrawElement = new RectElement(fplineSize, mGrafittiColor, point);
			break;
		case GRAFITTI_OVAL:
			mDrawElement = new OvalElement(fplineSize, mGrafittiColor, point);
			break;
		case GRAFITTI_STAMP:
			// Truncated to whole pixels, e.g. level 2 x 22.5 = 45.
			int fpStampSize = (int)(mGrafittiStampLevel * mWeightStampSize);
			mDrawElement = new StampElement(mApp, mStampIndex, fpStampSize, mStampSizeWeight, mStampRotate, mStampMirror, point);
			createThread();
			break;
		}
		// Only the six known modes create an element, so an element is always recorded here for
		// any mode that setGrafittiMode accepts.
		if (mDrawElement != null) {
			addHistory(mDrawElement);
		}
	}

	/**
	 * Pencil, stamp and eraser points are only queued on the element for DrawTask to draw. Shape
	 * modes draw only a preview on the surface, and nothing reaches the bitmap until release.
	 */
	private void onTouchMove(MotionEvent event) {
		if (mIsDrawable.get()) {
			PointF point = touchPointToBitmapPointF(event);
			switch (mGrafittiMode) {
			case GRAFITTI_PENCIL:
			case GRAFITTI_STAMP:
			case GRAFITTI_ERASER:
				mDrawElement.add(point);
				break;
			case GRAFITTI_LINE:
			case GRAFITTI_RECT:
			case GRAFITTI_OVAL:
				mGrafittiSurfaceView.showDrawArea(point);
				break;
			}
		}
	}

	/**
	 * Stamp mode has no case here. Its task finishes the element once mIsDrawable is cleared
	 * below.
	 */
	private void onTouchUp(MotionEvent event) {

		trackDrawOperation();

		PointF point = touchPointToBitmapPointF(event);

		switch (mGrafittiMode) {
		case GRAFITTI_PENCIL:
		case GRAFITTI_ERASER:
			mDrawElement.add(point);
			break;
		case GRAFITTI_LINE:
		case GRAFITTI_RECT:
		case GRAFITTI_OVAL:
			// Commits the finished shape into the bitmap, then shows the result.
			mDrawElement.onTouchUp(mCanvas, point);
			mGrafittiSurfaceView.showBitmap();
			break;
		}
		// Cleared only after the last point is in, so DrawTask finishes the element with it.
		mIsDrawable.set(false);
	}

	private void trackDrawOperation() {
		switch (mGrafittiMode) {
		case GRAFITTI_PENCIL:
			fireOnTrack("draw_pencil", null);
			break;
		case GRAFITTI_LINE:
			fireOnTrack("draw_line", null);
			break;
		case GRAFITTI_RECT:
			fireOnTrack("draw_rectangle", null);
			break;
		case GRAFITTI_OVAL:
			fireOnTrack("draw_circle", null);
			break;
		case GRAFITTI_STAMP:
			fireOnTrack("draw_stamp", null);
			break;
		case GRAFITTI_ERASER:
			fireOnTrack("draw_erase", null);
			break;
		}
	}

	/**
	 * Only even levels 2 to 10 map to one of the five labels; any other level leaves all five
	 * black.
	 */
	private void highlightLineSize(int level, Dialog dialog) {
		dialog.findViewById(R.id.linetext1).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext2).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext3).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext4).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext5).setBackgroundColor(Color.BLACK);
		if (level == 2) {
			dialog.findViewById(R.id.linetext1).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 4) {
			dialog.findViewById(R.id.linetext2).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 6) {
			dialog.findViewById(R.id.linetext3).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 8) {
			dialog.findViewById(R.id.linetext4).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 10) {
			dialog.findViewById(R.id.linetext5).setBackgroundColor(Color.rgb(148, 215, 230));
		}
	}

	/**
	 * Returns 0 right after showing the dialog; the chosen level is applied later by the click
	 * handlers through setLineSizeLevel.
	 */
	public int getlinechange(Activity act) {
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.line_change);
		TextView sizetext = (TextView)dialog.findViewById(R.id.linetext1);
		TextView sizetext2 = (TextView)dialog.findViewById(R.id.linetext2);
		TextView sizetext3 = (TextView)dialog.findViewById(R.id.linetext3);
		TextView sizetext4 = (TextView)dialog.findViewById(R.id.linetext4);
		TextView sizetext5 = (TextView)dialog.findViewById(R.id.linetext5);

		highlightLineSize(getGrafittiSizeLevel(), dialog);

		sizetext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLineSizeLevel(2);
				highlightLineSize(2, dialog);
				dialog.dismiss();
			}
		});

		sizetext2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLineSizeLevel(4);
				highlightLineSize(4, dialog);
				dialog.dismiss();
			}
		});

		sizetext3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLineSizeLevel(6);
				highlightLineSize(6, dialog);
				dialog.dismiss();
			}
		});

		sizetext4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLineSizeLevel(8);
				highlightLineSize(8, dialog);
				dialog.dismiss();
			}
		});

		sizetext5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLineSizeLevel(10);
				highlightLineSize(10, dialog);
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return 0;
	}

	public SurfaceView getGrafittiImageView() {
		return mGrafittiSurfaceView;
	}

	/**
	 * Returns the live edited bitmap, which allClear and undo replace and destroy recycles.
	 */
	public Bitmap getAfterGrafittiBitmap() {
		return mAfterGrafittiBitmap;
	}

	public int getGrafittiColorValue() {
		return mGrafittiColor;
	}

	public byte getGrafittiSizeLevel() {
		return mGrafittiSizeLevel;
	}

	/**
	 * mStampNames and mStampDirectoryNames are parallel lists, and the name's index picks the
	 * directory. Returns null when the name list is null or empty or no name matches.
	 */
	public String getWorkDirectoryNameByStampName(String stampName) {
		String result = null;
		if (this.mStampNames == null || this.mStampNames.size() == 0) {
			return result;
		}
		for ( int i = 0 ; i < this.mStampNames.size() ; i++ ) {
			String stampNameFromArrayList = this.mStampNames.get(i);
			if ( stampName.equals(stampNameFromArrayList) ) {
				result = this.mStampDirectoryNames.get(i);
				break;
			}
		}
		return result;
	}

	public int getGrafittiSurfaceViewWidth() {
		return mShowBitmapWidth;
	}

	public int getGrafittiSurfaceViewHeight() {
		return mShowBitmapHeight;
	}

	/**
	 * Scales view coordinates up to bitmap pixels, e.g. a weight of 2.0 maps a touch at (100, 50)
	 * to (200, 100).
	 */
	private PointF touchPointToBitmapPointF(MotionEvent me) {
		PointF point = new PointF();
		point.x = me.getX() * mShowBitmapScaleWeight;
		point.y = me.getY() * mShowBitmapScaleWeight;
		return point;
	}

	private void showStampRotateDialog(Activity act, final ImageView iv) {
		final AtomicBoolean mirror = new AtomicBoolean(false);
		// Rotation restarts at 0 on each opening; mStampRotate only changes when OK is pressed.
		mStampRotateSetting = 0;
		final Dialog dialog;

		mStampIndex = Integer.parseInt((String)iv.getTag(R.id.grafitti_stamp_index));

		BitmapDrawable bd = (BitmapDrawable)iv.getDrawable();
		final Bitmap selectBitmap = bd.getBitmap();
		// Mirrored copy of the thumbnail, so toggling mirror needs no new flip.
		final Bitmap selectMirrorBitmap = selectBitmap.copy(Config.ARGB_8888, true);

		// 左右反転した画像を作成
		for(int y=0;y<selectBitmap.getHeight();y++){
			for(int x=0;x<selectBitmap.getWidth();x++){
				// Pixel x lands at width-1-x, so for a 154 px wide image column 0 goes to column
				// 153.
				selectMirrorBitmap.setPixel(selectBitmap.getWidth() - 1 - x, y, selectBitmap.getPixel(x, y));
			}
		}

		dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.stamp_rotate);
		ImageView selectStampIv = (ImageView)dialog.findViewById(R.id.iv_stampRotate);

		selectStampIv.setImageBitmap(selectBitmap);

		// Highlights the current level without sending a tracking event; the level is saved so
		// cancel can restore it.
		selectSize(mGrafittiStampLevel, dialog, false);
		final int entryStampLevel = mGrafittiStampLevel;
		dialog.findViewById(R.id.linetext11).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSize(2, dialog);
			}
		});

		dialog.findViewById(R.id.linetext22).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSize(4, dialog);
			}
		});

		dialog.findViewById(R.id.linetext33).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSize(6, dialog);
			}
		});

		dialog.findViewById(R.id.linetext44).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSize(8, dialog);
			}
		});

		dialog.findViewById(R.id.linetext55).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectSize(10, dialog);
			}
		});

		dialog.findViewById(R.id.iv_stampRotate_rightRotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireOnTrack("tap_rotate_right", null);

				// Steps of 5 degrees, wrapped to 0 at 360, so the setting stays within -355..355
				// whichever way it turns.
				mStampRotateSetting += 5;
				if(mStampRotateSetting == 360){
					mStampRotateSetting = 0;
				}

				if ( mirror.get() ) {
					// Rotates from the unrotated image each time, so repeated taps do not stack
					// rotations on an already rotated bitmap.
					selectStampIv.setImageBitmap(BitmapUtil.rotate(selectMirrorBitmap, mStampRotateSetting));
				} else {
					selectStampIv.setImageBitmap(BitmapUtil.rotate(selectBitmap, mStampRotateSetting));
				}
			}
		});
		dialog.findViewById(R.id.iv_stampRotate_mirror).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Toggles mirroring and redraws at the current angle from the matching unrotated
				// image.
				mirror.set(!mirror.get());

				if ( mirror.get() ) {
					selectStampIv.setImageBitmap(BitmapUtil.rotate(selectMirrorBitmap, mStampRotateSetting));
				} else {
					selectStampIv.setImageBitmap(BitmapUtil.rotate(selectBitmap, mStampRotateSetting));
				}
			}
		});
		dialog.findViewById(R.id.iv_stampRotate_leftRotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fireOnTrack("tap_rotate_left", null);

				mStampRotateSetting -= 5;
				// Turning left wraps at -360 in the same way as turning right does at 360.
				if(mStampRotateSetting == -360){
					mStampRotateSetting = 0;
				}

				if ( mirror.get() ) {
					selectStampIv.setImageBitmap(BitmapUtil.rotate(selectMirrorBitmap, mStampRotateSetting));
				} else {
					selectStampIv.setImageBitmap(BitmapUtil.rotate(selectBitmap, mStampRotateSetting));
				}
			}
		});
		dialog.findViewById(R.id.bt_stampRotate_OK).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The shown image is the rotated and possibly mirrored result, which is what
				// decideStamp receives.
				BitmapDrawable bitmapDrawable = (BitmapDrawable)selectStampIv.getDrawable();
				Bitmap decideBitmap = bitmapDrawable.getBitmap();
				decideStamp(decideBitmap);
				mStampRotate = mStampRotateSetting;
				mStampMirror = mirror.get();
				// Ratio of the larger side of the shown image to that of the plain thumbnail. If a
				// 154 px thumbnail is shown as a 218 px wide rotated image, the weight is 218/154,
				// about 1.42.
				mStampSizeWeight = (float)Math.max(decideBitmap.getWidth(), decideBitmap.getHeight()) / Math.max(selectBitmap.getWidth(), selectBitmap.getHeight());
				if (!mirror.get()) selectMirrorBitmap.recycle();
				selectStampIv.destroyDrawingCache();
				dialog.findViewById(R.id.iv_stampRotate_leftRotate).destroyDrawingCache();
				dialog.findViewById(R.id.iv_stampRotate_mirror).destroyDrawingCache();
				dialog.findViewById(R.id.iv_stampRotate_rightRotate).destroyDrawingCache();
				dialog.dismiss();

			}
		});
		OnClickListener btnCancelListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// selectSize changes mGrafittiStampLevel as soon as it is tapped, so cancel puts
				// back the level held on entry. The rotation and mirror settings stay as they
				// were, since only OK copies them.
				mGrafittiStampLevel = (byte)entryStampLevel;
				if (!mirror.get()) selectMirrorBitmap.recycle();
				selectStampIv.destroyDrawingCache();
				dialog.findViewById(R.id.iv_stampRotate_leftRotate).destroyDrawingCache();
				dialog.findViewById(R.id.iv_stampRotate_mirror).destroyDrawingCache();
				dialog.findViewById(R.id.iv_stampRotate_rightRotate).destroyDrawingCache();
				dialog.dismiss();
			}
		};

		dialog.findViewById(R.id.bt_stampRotate_CANCEL).setOnClickListener(btnCancelListener);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or an outside tap runs the same cleanup as the cancel button; the listener
				// does not read its view argument, so null is passed.
				btnCancelListener.onClick(null);
			}
		});
		dialog.show();
	}

	/**
	 * Hook with an empty body, called by setLineSizeLevel with the clamped level.
	 */
	protected void decideLineSizeLevel(byte newLineSizeLevel) {
	}

	/**
	 * Hook with an empty body, called with each colour chosen in the colour dialog.
	 */
	protected void decideColorValue(int newLineColorValue) {
	}

	private void selectSize(int level, Dialog dialog) {
		selectSize(level, dialog, true);
	}

	/**
	 * Sets the stamp level right away rather than on OK, and highlights its label. Levels other
	 * than 2, 4, 6, 8 and 10 only clear the highlights.
	 */
	private void selectSize(int level, Dialog dialog, boolean isTrack) {
		if (isTrack) {
			fireOnTrack("tap_size", Integer.toString(level));
		}

		dialog.findViewById(R.id.linetext11).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext22).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext33).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext44).setBackgroundColor(Color.BLACK);
		dialog.findViewById(R.id.linetext55).setBackgroundColor(Color.BLACK);

		if (level == 2) {
			mGrafittiStampLevel = 2;
			dialog.findViewById(R.id.linetext11).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 4) {
			mGrafittiStampLevel = 4;
			dialog.findViewById(R.id.linetext22).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 6) {
			mGrafittiStampLevel = 6;
			dialog.findViewById(R.id.linetext33).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 8) {
			mGrafittiStampLevel = 8;
			dialog.findViewById(R.id.linetext44).setBackgroundColor(Color.rgb(148, 215, 230));
		} else if (level == 10) {
			mGrafittiStampLevel = 10;
			dialog.findViewById(R.id.linetext55).setBackgroundColor(Color.rgb(148, 215, 230));

		}
	}

	/**
	 * Each swatch stores its colour for later elements, calls the hook and closes the dialog.
	 * Eraser strokes are always white whatever colour is set.
	 */
	public void showColorValueSettingDialog(Activity act) {
		final Dialog dialog = new Dialog(act);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.color_changelayout);

		dialog.findViewById(R.id.red).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(255, 0, 0);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.black).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(0, 0, 0);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.blue).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(0, 0, 255);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.pink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(255, 111, 207);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.yello).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(255, 255, 0);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.aqua).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(102, 204, 255);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.sky).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(171, 255, 255);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.green).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(0, 221, 34);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.palegreen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(204, 255, 153);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.parlpink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int color = Color.rgb(251, 187, 226);
				mGrafittiColor = color;
				decideColorValue(color);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Clamps into 1..10, e.g. 12 becomes 10 and 0 becomes 1.
	 */
	public void setLineSizeLevel(int level) {
		if(level > MAX_GRAFITTI_SIZE_LEVEL){
			level = MAX_GRAFITTI_SIZE_LEVEL;
		}else if(level < MIN_GRAFITTI_SIZE_LEVEL){
			level = MIN_GRAFITTI_SIZE_LEVEL;
		}
		mGrafittiSizeLevel = (byte)level;
		decideLineSizeLevel(mGrafittiSizeLevel);
	}

	/**
	 * A value outside PENCIL..ERASER is ignored; the mode in effect is always returned, so callers
	 * can see whether the change took.
	 */
	public byte setGrafittiMode(byte modeValue) {
		if (modeValue >= GRAFITTI_PENCIL && modeValue <= GRAFITTI_ERASER) {
			mGrafittiMode = modeValue;
		}
		return mGrafittiMode;
	}

	/**
	 * Shows the dialog prepared in the constructor, if it was created.
	 */
	public void showStampSettingDialog(Activity act) {
		if (mStampSelectDialog != null) {
			mStampSelectDialog.show();
		}
	}

	/**
	 * Optional receiver of named user actions; fireOnTrack does nothing while it is null.
	 */
	private GrafittiTracker mTracker;

	public void setTracker(GrafittiTracker newTracker) {
		this.mTracker = newTracker;
	}

	private void fireOnTrack(String actionName, String embeddedParameter) {
		if (mTracker != null) {
			mTracker.onTrack(actionName, embeddedParameter);
		}
	}

	private void addHistory(DrawElement newElement){
		// Entries are never trimmed here; older ones stay so that undo and its replay can still
		// draw them.
		mHistory.add(newElement);

		// Example: the 25th entry gives 25 - 20 = 5, and because of max() the limit never drops
		// when undo later shrinks the history.
		int limit = mHistory.size() - MAX_UNDO_LIMIT;
		mUndoLimit = Math.max(mUndoLimit, limit);
	}

	/**
	 * Repeatedly extends its continuous element while the finger is down. On release, or once a
	 * newer element has replaced it, it finishes the element once and exits. A null element or
	 * destroy also ends the loop.
	 */
	private final class DrawTask extends AsyncTask<Void, Void, Void> {
		/** The element put down when this task was started. */
		private final DrawElement mElement = mDrawElement;

		@Override
		protected Void doInBackground(Void... params) {
			// Each pass reads the shared element once, so a touch-down that replaces it mid-pass
			// is seen on the next pass.
			while(!mThreadStopper.get()){

				DrawElement draw = mDrawElement;
				if(draw == null){
					break;
				}

				// While this task's element is still current and the finger is down, the element
				// draws its queued points; the null argument means no new point is passed here.
				if (draw == mElement && mIsDrawable.get()) {
					draw.onTouchMove(mCanvas, null);
					mGrafittiSurfaceView.showBitmap();
					try {
						// Sleeping for 0 ms only gives other threads a chance to run between
						// passes.
						Thread.sleep(0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					// Finishes this task's own element, not the newer one, either on release or
					// after being replaced, and then exits.
					mElement.onTouchUp(mCanvas, null);
					mGrafittiSurfaceView.showBitmap();
					break;
				}
			}
			// Clears the reference only if it still points to this task, so a newer task started
			// meanwhile stays recorded.
			if (mThread == this) {
				mThread = null;
			}
			return null;
		}
	}

	/**
	 * Shows the edited bitmap scaled down to the shown size, and draws shape previews during
	 * moves.
	 */
	private final class GrafittiSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder mHolder;
		private Rect mSrcRect;
		private Rect mDestRect;

		public GrafittiSurfaceView(Context context) {
			super(context);

			mHolder = getHolder();
			mHolder.addCallback(this);
			// The surface buffer is fixed at the shown size, so drawing is in shown pixels no
			// matter how the view is laid out.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			mHolder.setFixedSize(mShowBitmapWidth, mShowBitmapHeight);

			// Source covers the whole bitmap and destination the shown size, so each draw scales
			// the bitmap down. Every replacement bitmap is a copy of the same source, so these
			// sizes stay valid.
			mSrcRect = new Rect(0, 0, mAfterGrafittiBitmap.getWidth(), mAfterGrafittiBitmap.getHeight());
			mDestRect = new Rect(0, 0, mShowBitmapWidth, mShowBitmapHeight);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {

				// Draws the current image as soon as the surface exists, since earlier draws fail
				// before then.
				showBitmap();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		/**
		 * Called from both the UI thread and DrawTask. Returns false without drawing when
		 * lockCanvas yields null because the surface does not exist.
		 */
		private boolean showBitmap() {
			boolean isSuccess = false;
			try {
				Canvas canvas = mHolder.lockCanvas();
				if(canvas != null){
					canvas.drawBitmap(mAfterGrafittiBitmap, mSrcRect, mDestRect, mPaint);
					mHolder.unlockCanvasAndPost(canvas);
					isSuccess = true;
				}
			} catch (Exception e) {
				DLog.critical(TAG, e.toString());
				e.printStackTrace();
			}
			return isSuccess;
		}

		private void showDrawArea(PointF point) {
			Canvas canvas = mHolder.lockCanvas();
			canvas.drawBitmap(mAfterGrafittiBitmap, mSrcRect, mDestRect, mPaint);
			// Draws the shape preview on top of a fresh copy of the bitmap. Earlier previews never
			// build up. The shape is in bitmap pixels, so it is scaled down to the shown size.
			canvas.scale(1 / mShowBitmapScaleWeight, 1 / mShowBitmapScaleWeight);
			mDrawElement.onTouchMove(canvas, point);
			mHolder.unlockCanvasAndPost(canvas);
		}
	}
}

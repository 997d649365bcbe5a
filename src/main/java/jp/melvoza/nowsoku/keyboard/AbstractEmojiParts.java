/*
 * Builds an emoji keyboard popup. Subclasses supply the layout ids, the on/off tab images and the
 * code that fills the keypad, and this class inflates the popup, wires six category tabs plus the
 * keyboard and delete buttons, and tracks the selected category. createPopUpWindow(List) must run
 * before scrollFrameToTop or findViewById, since it sets mPopupView and mScrEmojiFrame. A tab tap
 * switches every tab image to off, turns the tapped one on, records the tap under the tracking
 * page id, and asks the subclass to refill the keypad through setEmojiKeypad.
 */
package jp.melvoza.nowsoku.keyboard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.List;

import jp.melvoza.nowsoku.R;
import jp.melvoza.nowsoku.tracking.MelvozaPatriotTracker;

public abstract class AbstractEmojiParts {

	/**
	 * The values run 1 to 6, and value minus one is the index into both image lists and into the
	 * tab button order.
	 */
	protected static final int CATEGORY1 = 1;
	protected static final int CATEGORY2 = 2;
	protected static final int CATEGORY3 = 3;
	protected static final int CATEGORY4 = 4;
	protected static final int CATEGORY5 = 5;
	protected static final int CATEGORY6 = 6;

	private static final String TAG = AbstractEmojiParts.class.getSimpleName();

	// 参照
	private final Activity mActivity;
	private final LayoutInflater mInflater;
	private final View.OnClickListener mBtnKeyBoardListener;
	private final View.OnClickListener mBtnKeyDeleteListener;

	// カテゴリタブ
	private ImageButton mBtnEmojiCategory1;
	private ImageButton mBtnEmojiCategory2;
	private ImageButton mBtnEmojiCategory3;
	private ImageButton mBtnEmojiCategory4;
	private ImageButton mBtnEmojiCategory5;
	private ImageButton mBtnEmojiCategory6;

	private ViewGroup mPopupView;
	private ScrollView mScrEmojiFrame;

	/**
	 * Starts at CATEGORY1, so the first setEmojiKeypad call fills the first category; the value
	 * survives later createPopUpWindow calls.
	 */
	private int mCategory = CATEGORY1;

    /**
     * Stays null until setTrackingPageId is called; it is used in the tracking label and as the
     * button tags.
     */
    private String mTrackingPageId;

	// カテゴリの切り替え
	private final View.OnClickListener mBtnCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both lists need at least six entries in tab order, or the reset loop below throws
			// IndexOutOfBoundsException.
			List<Integer> onImages = getBtnCategoryOnImage();
			List<Integer> offImages = getBtnCategoryOffImage();

			List<ImageButton> btnList = Arrays.asList(mBtnEmojiCategory1,
					mBtnEmojiCategory2, mBtnEmojiCategory3,
					mBtnEmojiCategory4, mBtnEmojiCategory5, mBtnEmojiCategory6);

			// Every tab is reset to its off image first, so only the tapped tab shows as on.
			for (int i = 0; i < btnList.size(); i++) {
				ImageButton btn = btnList.get(i);
				btn.setBackgroundResource(offImages.get(i).intValue());
			}

			if (view == mBtnEmojiCategory1) {
				mCategory = CATEGORY1;
				// Example: a tap on tab 3 sets mCategory to 3 and uses onImages.get(2).
				mBtnEmojiCategory1.setBackgroundResource(onImages.get(mCategory-1)
						.intValue());
			} else if (view == mBtnEmojiCategory2) {
				mCategory = CATEGORY2;
				mBtnEmojiCategory2.setBackgroundResource(onImages.get(mCategory-1)
						.intValue());
			} else if (view == mBtnEmojiCategory3) {
				mCategory = CATEGORY3;
				mBtnEmojiCategory3.setBackgroundResource(onImages.get(mCategory-1)
						.intValue());
			} else if (view == mBtnEmojiCategory4) {
				mCategory = CATEGORY4;
				mBtnEmojiCategory4.setBackgroundResource(onImages.get(mCategory-1)
						.intValue());
			} else if (view == mBtnEmojiCategory5) {
				mCategory = CATEGORY5;
				mBtnEmojiCategory5.setBackgroundResource(onImages.get(mCategory-1)
						.intValue());
			} else if (view == mBtnEmojiCategory6) {
				mCategory = CATEGORY6;
				mBtnEmojiCategory6.setBackgroundResource(onImages.get(mCategory-1)
						.intValue());
			}
			// The label is pageId + "/" + category, e.g. "p/4" for page id "p" on tab 4, or
			// "null/4" if no page id was set.
			MelvozaPatriotTracker.trackOperate("tap_category", mTrackingPageId + "/" + mCategory);
			// The subclass reads getCategory to decide which emoji to show.
			setEmojiKeypad();
		}

	};

	/**
	 * Only stores the activity, its inflater and the two listeners; the buttons that use the
	 * listeners are wired in createPopUpWindow.
	 */
	protected AbstractEmojiParts(Activity activity,
			View.OnClickListener btnKeyBoardListener,
			View.OnClickListener btnKeyDeleteListener) {
		mActivity = activity;
		mInflater = activity.getLayoutInflater();

		mBtnKeyBoardListener = btnKeyBoardListener;
		mBtnKeyDeleteListener = btnKeyDeleteListener;
	}

	protected abstract PopupWindow createPopUpWindow();

	/*
	 * ポップアップビューを生成する処理
	 * 
	 * @param layoutIdList 各LayoutのID
	 * 0 = ポップアップのレイアウト 1 = 絵文字フレーム(ScrollView) 2 = キーボードボタン
	 * 3〜8 = カテゴリボタン1〜6 9 = デリートボタン
	 */
	public PopupWindow createPopUpWindow(List<Integer> layoutIdList) {
		// The layout at index 0 must have a LinearLayout root, or the cast throws; it is inflated
		// without a parent.
		mPopupView = (LinearLayout) mInflater.inflate(layoutIdList.get(0),
				null);
		PopupWindow popupWindow = new PopupWindow(mActivity);
		popupWindow.setAnimationStyle(R.anim.activity_open_enter1);
		// The popup fills its parent in both directions.
		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setContentView(mPopupView);
		mScrEmojiFrame = ((ScrollView) mPopupView.findViewById(layoutIdList
				.get(1)));

		// キーボードとデリート系
		final ImageButton btnKeyboard = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(2)));
		// Ids 3–8 must follow the same order as the on/off image lists, since the tab listener
		// pairs them by position.
		mBtnEmojiCategory1 = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(3)));
		mBtnEmojiCategory2 = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(4)));
		mBtnEmojiCategory3 = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(5)));
		mBtnEmojiCategory4 = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(6)));
		mBtnEmojiCategory5 = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(7)));
		mBtnEmojiCategory6 = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(8)));

		final ImageButton btnDelete = ((ImageButton) mPopupView
				.findViewById(layoutIdList.get(9)));
		// カテゴリ用ボタンのリスナー登録
		mBtnEmojiCategory1.setOnClickListener(mBtnCategoryListener);
		mBtnEmojiCategory2.setOnClickListener(mBtnCategoryListener);
		mBtnEmojiCategory3.setOnClickListener(mBtnCategoryListener);
		mBtnEmojiCategory4.setOnClickListener(mBtnCategoryListener);
		mBtnEmojiCategory5.setOnClickListener(mBtnCategoryListener);
		mBtnEmojiCategory6.setOnClickListener(mBtnCategoryListener);
		// Fills the keypad once for the current category before the popup is shown.
		setEmojiKeypad();

		// リスナー設定
		btnKeyboard.setOnClickListener(mBtnKeyBoardListener);
        // The tags hold the page id that is current now, so setTrackingPageId must be called
        // before this method, or the shared listeners get a null tag.
        btnKeyboard.setTag(getTrackingPageId());
		btnDelete.setOnClickListener(mBtnKeyDeleteListener);
        btnDelete.setTag(getTrackingPageId());
		return popupWindow;
	}

	public void scrollFrameToTop(){
	    // ScrollView clamps the offset, so -300 ends at the top; this throws if called before
	    // createPopUpWindow.
	    mScrEmojiFrame.scrollTo(0, -300);
	}

	// 複数部品の共有のため以下を一括して設定する。
	// カテゴリ切り替えボタンのOnステータスImageList-category1
	protected abstract List<Integer> getBtnCategoryOnImage();

	// カテゴリ切り替えボタンのOffステータスImageList-category1
	protected abstract List<Integer> getBtnCategoryOffImage();

	// 現在のカテゴリの絵文字キーパッドを設定
	protected abstract void setEmojiKeypad();

    protected void setTrackingPageId(String pageId){
        mTrackingPageId = pageId;
    }

    public String getTrackingPageId(){
        return mTrackingPageId;
    }

	protected Activity getActivity(){
		return mActivity;
	}

    /**
     * Returns 1–6, CATEGORY1 until a tab is tapped.
     */
    protected int getCategory() {
        return mCategory;
    }

	/**
	 * Searches only the popup's view tree, not the activity, and works only after
	 * createPopUpWindow.
	 */
	protected View findViewById(final int id) {
		return mPopupView.findViewById(id);
	}

}
